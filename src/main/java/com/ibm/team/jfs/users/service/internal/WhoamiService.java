/*
 * Answers GET and HEAD requests with the authenticated user's identity as plain text. DELETE, POST
 * and PUT are refused. doGetOrHead checks that a public URL is configured, fetches the full
 * contributor item for the authenticated handle, and replies 401 if there is none. Otherwise it
 * sets a text/plain content type and, for GET only, writes the contributor's URI. A
 * JfsHttpException is mapped to its own status, and any other repository failure is logged and
 * reported as 500.
 */
package com.ibm.team.jfs.users.service.internal;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.users.service.IWhoamiService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WhoamiService extends TeamRawService implements IWhoamiService {

    public WhoamiService() {
    }

    protected void doGetOrHead(HttpServletRequest request, HttpServletResponse response, String baseUrl)
            throws IOException {
        try {
            HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));

            IContributorHandle contributorHandle = getAuthenticatedContributor();
            IContributor contributor = getContributorFor(contributorHandle);

            // When the handle resolves to no item, the reply is 401 rather than an empty body.
            if (contributor == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                Http.setContentTypeAndCharset(response, ContentTypes.CT_TEXT_PLAIN);
                // Only GET writes the URI; HEAD gets the same content type and an empty body.
                if (HttpConstants.HttpMethod.valueOf(request.getMethod()) == HttpConstants.HttpMethod.GET) {
                    IContributorService contributorService = getService(IContributorService.class);
                    String uri = contributorService.getURIForContributor(contributor);
                    response.getOutputStream().print(uri);
                }
                // The flush runs for both GET and HEAD, so headers are committed either way.
                response.getOutputStream().flush();
            }
        } catch (JfsHttpException e) {
            // The exception's own status code and message are passed straight to the client.
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (TeamRepositoryException e) {
            // The cause is logged with a localized server message; the client receives only a bare
            // 500.
            getLog().error(Messages.getServerString("WhoamiService.error.user-not-found"), e); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected IContributor getContributorFor(IContributorHandle contributorHandle) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService =
            getService(IRepositoryItemService.class);
        // COMPLETE fetches the full item so that getURIForContributor has all the data it needs.
        // The cast assumes the handle refers to a contributor.
        return (IContributor)repositoryItemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
    }

    /**
     * @return the configured public URI of the JazzTeamServer
     */
    private String getJazzTeamServerURL() {
        return getService(IServerDescriptionService.class).getJazzTeamServerURI();
    }

    /**
     * @return the public repository URL
     */
    protected String getRepoURL() {
        String result = getPublicRepositoryURL();
        // Adds a trailing slash when one is missing: "x/repo" becomes "x/repo/", and a value that
        // already ends with a slash is returned unchanged.
        if (!result.endsWith("/")) { //$NON-NLS-1$
            result += '/';
        }
        return result;
    }

    /**
     * DELETE, POST and PUT all answer 405 Method Not Allowed, so this resource can only be read.
     */
    public void perform_DELETE(String baseUri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_GET(String baseUri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGetOrHead(request, response, getRepoURL());
    }

    public void perform_HEAD(String baseUri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGetOrHead(request, response, getJazzTeamServerURL());
    }

    public void perform_POST(String baseUri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_PUT(String baseUri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

}
