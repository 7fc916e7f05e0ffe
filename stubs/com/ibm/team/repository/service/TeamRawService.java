// Stand-in for the team repository server's base of raw HTTP services (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.standin.CurrentRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TeamRawService extends AbstractService {

    /** The contributor the current request signed in as, or null. */
    public IContributorHandle getAuthenticatedContributor() {
        return CurrentRequest.contributor();
    }

    public Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /** The public URI root with a trailing slash. */
    public String getPublicRepositoryURL() {
        return getService(IServerDescriptionService.class).getPublicUriRoot() + "/"; //$NON-NLS-1$
    }

    public String getRepositoryContextRoot() {
        return "/jazz/"; //$NON-NLS-1$
    }
}
