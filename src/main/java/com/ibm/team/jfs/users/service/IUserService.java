package com.ibm.team.jfs.users.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * REST service for users; UserService implements it on top of AccountService.
 */
public interface IUserService extends ITeamRestService {
	
	/* See ITeamRestService for available operations. */
	
}
