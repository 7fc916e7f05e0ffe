// Stand-in for the team repository server's item implementation base (the server cannot be had here).
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;
import java.util.Date;

/**
 * An item state. A new item gets its item id when created; each save gives a new state id, the save
 * time and the previous state as predecessor.
 */
public abstract class Item implements IItem, Cloneable {

    private final IItemType itemType;
    private UUID itemId = UUID.generate();
    private UUID stateId;
    private Timestamp modified;
    private IAuditableHandle predecessor;
    private boolean workingCopy = true;

    protected Item(IItemType itemType) {
        this.itemType = itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getStateId() {
        return stateId;
    }

    public IItemType getItemType() {
        return itemType;
    }

    public boolean hasFullState() {
        return true;
    }

    public Date modified() {
        return modified;
    }

    public IAuditableHandle getPredecessorState() {
        return predecessor;
    }

    public boolean isWorkingCopy() {
        return workingCopy;
    }

    public IItem getWorkingCopy() {
        return copy(true);
    }

    /** A copy of this state, read-only unless it is to be a working copy. */
    public Item copy(boolean asWorkingCopy) {
        try {
            Item copy = (Item) clone();
            copy.workingCopy = asWorkingCopy;
            copy.copyFields();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next saved state of this item, following the given one. */
    public Item nextState(IAuditableHandle previous, Timestamp saved) {
        Item state = copy(false);
        state.stateId = UUID.generate();
        state.modified = saved;
        state.predecessor = previous;
        return state;
    }

    /** Lets a subclass copy its mutable fields, so copies share none. */
    protected void copyFields() {
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Item))
            return false;
        Item item = (Item) other;
        return itemId.equals(item.itemId) && (stateId == null ? item.stateId == null : stateId.equals(item.stateId));
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }
}
