// Stand-in for the team repository server's guard on direct content fetches (the server cannot be had here).
package com.ibm.team.repository.service.permission;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityHelper {

    /** Safe unless the Referer names another host than the request's. */
    public static boolean isSafeToAllowDirectContentFetch(HttpServletRequest request) {
        String referer = request.getHeader("Referer"); //$NON-NLS-1$
        if (referer == null)
            return true;
        try {
            return request.getServerName().equalsIgnoreCase(URI.create(referer).getHost());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static void showContentWarningDialog(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/html;charset=UTF-8"); //$NON-NLS-1$
        response.getWriter().print("<html><body><p>This content was linked from another site and is not shown.</p></body></html>"); //$NON-NLS-1$
    }
}
