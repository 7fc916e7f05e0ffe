// Stand-in for the team repository server's OAuth provider service (the server cannot be had here).
package com.ibm.team.repository.common.oauth;

public interface IOAuthProviderService {

    /** The consumer key the current request was made through, or null. */
    String getCurrentConsumer();
}
