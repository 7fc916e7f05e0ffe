// Stand-in host: the request being served, and the sign-in stand-in (HTTP Basic user name, password unchecked).
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class CurrentRequest {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static void set(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /** What follows the scheme in the first Authorization header of that scheme, or null. */
    public static String authorization(String scheme) {
        HttpServletRequest request = REQUEST.get();
        if (request != null) {
            for (String header : Collections.list(request.getHeaders("Authorization"))) { //$NON-NLS-1$
                if (header.regionMatches(true, 0, scheme + ' ', 0, scheme.length() + 1))
                    return header.substring(scheme.length() + 1).trim();
            }
        }
        return null;
    }

    /** The user name of an HTTP Basic Authorization header, or null. */
    public static String userId() {
        String authorization = authorization("Basic"); //$NON-NLS-1$
        if (authorization == null)
            return null;
        try {
            String credentials = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            return colon < 0 ? credentials : credentials.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The contributor whose user id signed in, or null for none or an unknown one. */
    public static IContributorHandle contributor() {
        String userId = userId();
        return userId == null ? null : ((Contributors) AbstractService.find(IContributorService.class)).findByUserId(userId);
    }
}
