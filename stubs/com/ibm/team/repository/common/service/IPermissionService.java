// Stand-in for the team repository server's permission service (the server cannot be had here).
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

public interface IPermissionService {

    /** Passes when the authenticated user is in the group. */
    void assertPermission(String group) throws PermissionDeniedException;
}
