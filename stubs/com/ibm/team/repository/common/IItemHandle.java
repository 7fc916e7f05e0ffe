// Stand-in for the team repository server's item handle (the server cannot be had here).
package com.ibm.team.repository.common;

/**
 * Names an item, and one state of it.
 */
public interface IItemHandle {

    UUID getItemId();

    UUID getStateId();

    IItemType getItemType();

    boolean hasFullState();
}
