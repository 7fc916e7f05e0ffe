// Stand-in host: the team repository server's permissions; a group's members are the user ids of its setting.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.service.IPermissionService;

public class Permissions implements IPermissionService {

    public void assertPermission(String group) throws PermissionDeniedException {
        if (CurrentRequest.contributor() == null || !Settings.list(Settings.GROUP + group).contains(CurrentRequest.userId()))
            throw new PermissionDeniedException("Not a member of " + group); //$NON-NLS-1$
    }
}
