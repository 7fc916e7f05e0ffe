// Stand-in host: the team repository server's OAuth provider; the consumer is the oauth_consumer_key of an
// "Authorization: OAuth ..." header.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.oauth.IOAuthProviderService;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthProvider implements IOAuthProviderService {

    private static final Pattern CONSUMER_KEY = Pattern.compile("oauth_consumer_key=\"([^\"]*)\""); //$NON-NLS-1$

    public String getCurrentConsumer() {
        String parameters = CurrentRequest.authorization("OAuth"); //$NON-NLS-1$
        Matcher matcher = CONSUMER_KEY.matcher(parameters == null ? "" : parameters); //$NON-NLS-1$
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : null;
    }
}
