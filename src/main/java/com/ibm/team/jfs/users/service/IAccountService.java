/*
 * Marker contract for the account REST service, adding nothing beyond ITeamRestService.
 */
package com.ibm.team.jfs.users.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IAccountService extends ITeamRestService {
}
