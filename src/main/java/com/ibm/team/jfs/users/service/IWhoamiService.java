/*
 * Marker type for a team REST service that adds nothing beyond ITeamRestService.
 */
package com.ibm.team.jfs.users.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IWhoamiService extends ITeamRestService {

}
