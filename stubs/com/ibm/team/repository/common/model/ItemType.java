// Stand-in for the team repository server's item type registry (the server cannot be had here).
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * An item type, registered under its name and namespace when it is made.
 */
public class ItemType implements IItemType {

    private static final Map<String, IItemType> REGISTRY = new ConcurrentHashMap<String, IItemType>();

    private final String name;
    private final Supplier<IItem> factory;

    public ItemType(String name, String namespaceURI, Supplier<IItem> factory) {
        this.name = name;
        this.factory = factory;
        REGISTRY.put(namespaceURI + '#' + name, this);
    }

    public static IItemType find(String name, String namespaceURI) {
        return REGISTRY.get(namespaceURI + '#' + name);
    }

    public String getName() {
        return name;
    }

    public IItem createItem() {
        return factory.get();
    }
}
