// Stand-in host: the team repository server's items, states and queries, kept in memory.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ItemQuery;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each save makes a new state of the item; fetches and queries answer read-only copies.
 */
public class ItemStore implements IRepositoryItemService, IServerQueryService {

    private final Map<UUID, Item> current = new LinkedHashMap<UUID, Item>();
    private final Map<UUID, Item> states = new HashMap<UUID, Item>();

    private static IItem copy(Item state) {
        return state == null ? null : state.copy(false);
    }

    /**
     * The profile is ignored, so each fetch answers a full copy of the current state rather than
     * only the properties the profile names.
     */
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
        // A save never checks that the item was derived from the current state, so a working copy
        // made before another save still succeeds.
        Item state = ((Item) item).nextState(previous == null ? null : previous.copy(false), new Timestamp(System.currentTimeMillis()));
        current.put(state.getItemId(), state);
        states.put(state.getStateId(), state);
        return state.copy(false);
    }

    public synchronized void deleteItem(IItemHandle handle) {
        // Deleting removes only the current entry; earlier states stay in the states map and can
        // still be fetched through fetchState.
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

    public IItemQueryResult queryItems(IItemQuery query, Object[] parameters) {
        ItemQuery itemQuery = (ItemQuery) query;
        Iterator<IItem> matches = itemQuery.run(current(itemQuery.getModel().getItemType()), parameters).iterator();
        return new IItemQueryResult() {
            public boolean hasNext() {
                return matches.hasNext();
            }

            public IItemHandle nextHandle() {
                return matches.next();
            }

            public IItemHandle[] toHandleArray() {
                List<IItemHandle> handles = new ArrayList<IItemHandle>();
                matches.forEachRemaining(handles::add);
                return handles.toArray(new IItemHandle[handles.size()]);
            }

            public void close() {
            }
        };
    }

    public IDataQueryResult queryData(IDataQuery query, Object[] parameters) {
        ItemQuery itemQuery = (ItemQuery) query;
        Iterator<Object[]> rows = itemQuery.rows(current(itemQuery.getModel().getItemType()), parameters).iterator();
        return new IDataQueryResult() {
            public boolean hasNext() {
                return rows.hasNext();
            }

            public IDataRow nextDataRow() {
                Object[] row = rows.next();
                return new IDataRow() {
                    public String getString(int index) {
                        return row[index] == null ? null : row[index].toString();
                    }

                    public boolean getBoolean(int index) {
                        return Boolean.TRUE.equals(row[index]);
                    }

                    public int getInt(int index) {
                        return ((Number) row[index]).intValue();
                    }
                };
            }

            public void close() {
            }
        };
    }
}
