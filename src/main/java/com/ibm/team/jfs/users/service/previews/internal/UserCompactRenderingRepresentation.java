package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.repository.common.IContributor;

import org.eclipse.osgi.util.NLS;

/**
 * Represent an RDF XML description of a user.
 * 
 */
public class UserCompactRenderingRepresentation {
    /**
     * Path relative to the context root to the user icon.
     */
    private static final String USER_IMAGE_PATH = "/web/com.ibm.team.repository.web/ui/internal/admin/users/images/userIcon.png"; //$NON-NLS-1$
    private static final String ARCHIVED_USER_IMAGE_PATH = "/web/com.ibm.team.repository.web/graphics/icons/arch-user_obj.gif"; //$NON-NLS-1$
    /**
     * Fragment to append to the URI of the FOAF profile resource to get the
     * URI of the small preview.
     */
    private static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
    /**
     * Fragment to append to the URI of the FOAF profile resource to get the
     * URI of the large preview.
     */
    private static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$
    /**
     * The user for this representation.
     */
    private IContributor fUser;
    /**
     * The prefix used for absolute urls.
     */
    private String fPrefix;
    /**
     * The URI of the FOAF profile representation of this user.
     */
    private String fUri;

    public UserCompactRenderingRepresentation(IContributor user, String uri, String urlRoot) {
        fUser = user;
        fUri = uri;
        // Remove the ending slash.
        if (urlRoot.endsWith("/")) { //$NON-NLS-1$
            fPrefix = urlRoot.substring(0, urlRoot.length() - 1);
        }
        else {
            fPrefix = urlRoot;
        }
    }

    public String getAbout() {
        return fUri;
    }

    public String getIcon() {
        // Archived users get a separate icon.
        if (fUser.isArchived()) {
            return fPrefix + ARCHIVED_USER_IMAGE_PATH;
        }
        return fPrefix + USER_IMAGE_PATH;
    }

    public String getLargePreview() {
        // The preview URI is the profile URI plus one path segment, for example ".../u" becomes
        // ".../u/largePreview".
        return fUri + "/" + LARGE_PREVIEW; //$NON-NLS-1$
    }

    public String getSmallPreview() {
        return fUri + "/" + SMALL_PREVIEW; //$NON-NLS-1$
    }

    public String getTitle() {
        // An archived user's name is bound into the localized "archived" message.
        if (fUser.isArchived()) {
            return NLS.bind(Messages.getClientString("UserCompactRenderingRepresentation.archived"), fUser.getName()); //$NON-NLS-1$
        }
        return fUser.getName();
    }
}
