package com.ibm.team.jfs.users.service.previews.internal;

import java.util.List;

/**
 * Read access to the registered rich hover contributions. Both preview writers iterate over this
 * list on every request.
 */
public interface IUserRichHoverContributionRegistryReader {
    /**
     * Gets the contributions which register on the extension point.
     * 
     * @return <code>List</code> of <code>UserRichHoverContributionRecords</code>
     */
    public List<IUserRichHoverContributionRecord> getContributions();
}
