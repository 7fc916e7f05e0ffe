/*
 * Holds one contribution together with the preferred height and width taken from its descriptor
 * when the record was built. The values are set only in the constructor and are read through
 * getters, so a record does not follow later changes to the descriptor.
 */
package com.ibm.team.jfs.users.service.previews.internal;

public class UserRichHoverContributionRecord implements IUserRichHoverContributionRecord {


	public UserRichHoverContributionRecord(IUserRichHoverContribution contribution, int height, int width) {
		fContribution = contribution;
		fHeight = height;
		fWidth = width;
	}


	/*
	 * @see com.ibm.team.jfs.users.service.previews.internal.IUserRichHoverContributionRecord#getContribution()
	 */
	public IUserRichHoverContribution getContribution() {
		return fContribution;
	}

	/*
	 * @see com.ibm.team.jfs.users.service.previews.internal.IUserRichHoverContributionRecord#getHeight()
	 */
    public int getHeight() {
        return fHeight;
    }

	/*
	 * @see com.ibm.team.jfs.users.service.previews.internal.IUserRichHoverContributionRecord#getWidth()
	 */
    public int getWidth() {
        return fWidth;
    }

	/* internal */
    private int fWidth;
	private int fHeight;
	private IUserRichHoverContribution fContribution;
}
