// Stand-in for the team repository server's item types and their registry (the server cannot be had here).
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ItemType;

public interface IItemType {

    String getName();

    IItem createItem();

    interface IRegistry {

        IRegistry INSTANCE = ItemType::find;

        /** The registered type of that name and namespace, or null. */
        IItemType getItemType(String name, String namespaceURI);
    }
}
