package com.ibm.team.jfs.mail.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Defines the HTTP REST API for "mailer"
 *
 */
public interface IMailerRestService extends ITeamRestService {
}
