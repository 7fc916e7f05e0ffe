// Stand-in host: the team repository server's items and states, kept in memory.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each save makes a new state of the item; fetches answer read-only copies.
 */
public class ItemStore implements IRepositoryItemService {

    private final Map<UUID, Item> current = new LinkedHashMap<UUID, Item>();
    private final Map<UUID, Item> states = new HashMap<UUID, Item>();

    private static IItem copy(Item state) {
        return state == null ? null : state.copy(false);
    }

    public synchronized IItem fetchItem(IItemHandle handle, String[] profile) {
        return handle == null ? null : copy(current.get(handle.getItemId()));
    }

    public synchronized IItem[] fetchItems(IItemHandle[] handles, String[] profile) {
        IItem[] items = new IItem[handles.length];
        for (int i = 0; i < handles.length; i++)
            items[i] = fetchItem(handles[i], profile);
        return items;
    }

    public synchronized IItem fetchState(IItemHandle handle, String[] profile) {
        return handle == null || handle.getStateId() == null ? null : copy(states.get(handle.getStateId()));
    }

    public synchronized IItem saveItem(IItem item) {
        Item previous = current.get(item.getItemId());
        Item state = ((Item) item).nextState(previous == null ? null : previous.copy(false), new Timestamp(System.currentTimeMillis()));
        current.put(state.getItemId(), state);
        states.put(state.getStateId(), state);
        return state.copy(false);
    }

    public synchronized void deleteItem(IItemHandle handle) {
        current.remove(handle.getItemId());
    }

    /** Copies of the current states of the items of a type. */
    public synchronized List<IItem> current(IItemType type) {
        List<IItem> items = new ArrayList<IItem>();
        for (Item state : current.values()) {
            if (state.getItemType() == type)
                items.add(state.copy(false));
        }
        return items;
    }
}
