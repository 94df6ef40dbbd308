package com.calvodex.rmp.util.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    /**
     * Removes the elements at the given indices from list. The index list is sorted ascending in
     * place, so the caller's list is reordered. Each earlier removal shifts later elements left by
     * one, so the counter offsets each index: for indices [1, 3], index 1 is removed, then index 3
     * - 1 = 2. Duplicate indices would remove an extra, unrelated element.
     */
    public static <T> void remove(List<T> list, ArrayList<Integer> sortedValues) {
        sortedValues.sort(Integer::compareTo);
        int counter = 0;
        for (int i : sortedValues) {
            list.remove(i - counter++);
        }
    }

    /**
     * Removes every listed key from map; absent keys are ignored and the order does not matter.
     */
    public static <T, U> void remove(Map<T, U> map, ArrayList<T> sortedValues) {
        for (T value : sortedValues) {
            map.remove(value);
        }
    }

    /**
     * Creates a <i>mutable</i>, empty {@code HashSet} instance with a sufficient
     * size to hold the expected number of {@code elements} without rehashing.
     * This behaves essentially the same as calling {@code new HashSet<E>(int)},
     * but can be less code when the expected size is known.
     *
     * @param expectedSize number of elements the set is expected to hold
     * @return <i>mutable</i> HashSet
     */
    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return new HashSet<E>(capacity(expectedSize));
    }

    /**
     * Creates a <i>mutable</i>, empty {@code HashMap} instance with a sufficient capacity
     * to hold the expected number of {@code elements} without rehashing.
     * This behaves essentially the same as calling {@code new HashMap<K,V>(int)},
     * but can be less code when the expected size is known.
     *
     * @param expectedSize number of entries the map is expected to hold
     * @return <i>mutable</i> HashMap
     */
    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return new HashMap<K, V>(capacity(expectedSize));
    }

    /**
     * Example: expectedSize 10 gives ceil(13.33) = 14, so ten entries stay under the 0.75 load
     * threshold.
     */
    private static int capacity(int expectedSize) {
        /*
         * The capacity is computed as `ceil(expectedSize / loadFactor)` where `loadFactor`
         * is the default 3/4.
         */
        return (int) Math.ceil(expectedSize / 0.75);
    }
}
