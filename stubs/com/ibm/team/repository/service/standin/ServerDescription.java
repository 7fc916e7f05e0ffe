// Stand-in host: the team repository server's description, from the settings.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.service.IServerDescriptionService;

public class ServerDescription implements IServerDescriptionService {

    public String getPublicUriRoot() {
        return Settings.publicUriRoot();
    }

    public String getJazzTeamServerURI() {
        return getPublicUriRoot();
    }

    public boolean isThisApplication() {
        return Boolean.getBoolean(Settings.IS_APPLICATION);
    }
}
