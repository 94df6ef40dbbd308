/* Stand-in for the maker's client-sync framework class com.calvodex.me.clientSync.ClientSyncManager
 * (not served by any registry): per-store queues of recent updates that browser clients pick up,
 * kept in memory. Only the members the program calls. */
package com.calvodex.me.clientSync;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ClientSyncManager {

    private static final int DEFAULT_SIZE = 100;
    private static final Map<Integer, Deque<Object[]>> STORES = new HashMap<>();
    private static final Map<Integer, Integer> SIZES = new HashMap<>();

    /** Creates the store (if it is not there yet) holding at most size updates. */
    public static synchronized void createStore(int storeId, int size) {
        STORES.putIfAbsent(storeId, new ArrayDeque<>());
        SIZES.put(storeId, size);
    }

    /**
     * Records one update for the clients of a store: who it is for, the record's key and its data.
     * An earlier update of the same key is replaced; the oldest updates go once the store is full.
     * A store that was never created is made with the default size.
     */
    public static synchronized void update(String userId, int storeId, long key, Object data) {
        Deque<Object[]> store = STORES.computeIfAbsent(storeId, id -> new ArrayDeque<>());
        store.removeIf(entry -> ((Long) entry[1]) == key && entry[0].equals(userId));
        store.addLast(new Object[]{userId, key, data});
        while (store.size() > SIZES.getOrDefault(storeId, DEFAULT_SIZE)) {
            store.removeFirst();
        }
    }
}
