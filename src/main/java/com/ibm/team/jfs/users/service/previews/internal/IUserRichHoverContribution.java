package com.ibm.team.jfs.users.service.previews.internal;

/**
 * A source of extra content for the user preview. It returns a URL per user, or null when there is
 * nothing to show.
 */
public interface IUserRichHoverContribution {
    /**
     * Gets the url from which the contribution to the user preview will be
     * loaded.
     * 
     * @param userId
     * @param serverAndContextURL
     * @return <code>String</code> url or <code>null</code> if the contribution
     *         can't be generated for the specified parameters.
     */
    public String getUrl(String userId, String serverAndContextURL);
}
