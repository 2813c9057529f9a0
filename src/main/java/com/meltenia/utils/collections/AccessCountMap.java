/*
 * HashMap that counts reads per key in a separate map. get, getOrDefault and computeIfAbsent each
 * add one to the key's count, whether or not the key is present. put and remove leave the counts
 * untouched. getTopAccessedSubmap returns the most-read keys with their counts, highest first.
 */
package com.meltenia.utils.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A hash map-like map that maps entries and counts their access count.
 * Can be used to keep track of hot entries accessed in a map.
 *
 * @param <K> the key of the map.
 * @param <V> the value of the entry.
 */
public class AccessCountMap<K, V> extends HashMap<K, V> {

    /**
     * Not cleared by remove or clear, so counts outlive the entries they describe.
     */
    private Map<K, Integer> accessCount = new HashMap<>();

    public AccessCountMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public AccessCountMap(int initialCapacity) {
        super(initialCapacity);
    }

    public AccessCountMap() {
        super();
    }

    public AccessCountMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    @Override
    public V get(Object key) {
        incrementKey(key);
        return super.get(key);
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        incrementKey(key);
        return super.getOrDefault(key, defaultValue);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        incrementKey(key);
        return super.computeIfAbsent(key, mappingFunction);
    }

    public int getAccessCount(K key) {
        return accessCount.getOrDefault(key, 0);
    }

    public Map<K, Integer> getTopAccessedSubmap(int size) {
        return sortByValue(accessCount, size);
    }

    private void incrementKey(Object key) {
        // merge starts an unseen key at 1 and adds 1 on each later read; the unchecked cast lets
        // keys of any type be counted.
        accessCount.merge((K) key, 1, Integer::sum);
    }

    /**
     * Sorts ascending and reverses to get the highest values first, keeping at most size entries.
     * For example, {a=3, b=5, c=1} with size 2 gives {b=5, a=3}. A size of 0 or less gives an
     * empty map.
     */
    public static <T, H extends Comparable<? super H>>
    Map<T, H> sortByValue(Map<T, H> map, int size)
    {
        ArrayList<Map.Entry<T, H> > list = new ArrayList<>(map.entrySet());
        list.sort(Map.Entry.comparingByValue());
        Collections.reverse(list);
        LinkedHashMap<T, H> result = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<T, H> entry : list) {
            if (i >= size) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
            ++i;
        }
        return result;
    }
}
