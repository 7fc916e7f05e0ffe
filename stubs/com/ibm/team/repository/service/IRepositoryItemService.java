// Stand-in for the team repository server's item service (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {

    /** The profile that fetches every property of an item. */
    String[] COMPLETE = {};

    /** The current state of the item, or null for a null, unknown or deleted item. */
    IItem fetchItem(IItemHandle handle, String[] profile) throws TeamRepositoryException;

    IItem[] fetchItems(IItemHandle[] handles, String[] profile) throws TeamRepositoryException;

    /** The exact state the handle names, or null. */
    IItem fetchState(IItemHandle handle, String[] profile) throws TeamRepositoryException;

    /** Saves a new state of the item and answers it. */
    IItem saveItem(IItem item) throws TeamRepositoryException;

    void deleteItem(IItemHandle handle) throws TeamRepositoryException;
}
