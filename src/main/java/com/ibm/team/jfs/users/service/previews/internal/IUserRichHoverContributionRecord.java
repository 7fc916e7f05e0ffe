package com.ibm.team.jfs.users.service.previews.internal;

/**
 * A loaded contribution paired with its requested size. UserPreview raises sizes of zero or less
 * to its minimums, and UserCompactRenderingWriter adds them as they are.
 */
public interface IUserRichHoverContributionRecord {
    /**
     * Gets the contribution.
     * 
     * @return <code>IUserRichHoverContribution</code>
     */
    public IUserRichHoverContribution getContribution();

    /**
     * Height desired by the contribution.
     * 
     * @return positive int (if 0 or less then the contribution does not care
     *         what height the display area is)
     */
    public int getHeight();

    /**
     * Width desired by the contribution
     * 
     * @return positive int (if 0 or less then the contribution does not care
     *         what width the display area is)
     */
    public int getWidth();
}
