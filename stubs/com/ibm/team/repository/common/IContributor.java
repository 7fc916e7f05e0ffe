// Stand-in for the team repository server's contributor (user) item (the server cannot be had here).
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ItemType;

public interface IContributor extends IItem, IContributorHandle {

    IItemType ITEM_TYPE = new ItemType("Contributor", "com.ibm.team.repository", Contributor::new); //$NON-NLS-1$ //$NON-NLS-2$

    String getName();

    void setName(String name);

    String getUserId();

    void setUserId(String userId);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isArchived();

    void setArchived(boolean archived);

    /** The contributor's details item, or null when it has none. */
    IItemHandle getDetails();
}
