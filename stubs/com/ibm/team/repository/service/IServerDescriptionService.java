// Stand-in for the team repository server's description service (the server cannot be had here).
package com.ibm.team.repository.service;

public interface IServerDescriptionService {

    /** The public URI root, such as http://host:port/jazz; null or empty when not set. */
    String getPublicUriRoot();

    String getJazzTeamServerURI();

    boolean isThisApplication();
}
