/*
 * HashMap capped at maxSize that evicts the least-read key before an insertion when full.
 * frequencies groups keys into buckets by read count, and each bucket keeps insertion order, so
 * eviction takes the oldest key of the lowest bucket. put places a key in bucket 0. Reads of a
 * present key, and computeIfAbsent on any key, move the key one bucket up. remove takes the key
 * out of its bucket.
 */
package com.meltenia.utils.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An HashMap with a LUFO/LFU cache eviction policy: least usage first out (least frequently used).
 *
 * @param <K> the key
 * @param <V> the value
 */
public class LUFOMap<K, V> extends HashMap<K, V> {

    /**
     * Read count mapped to the keys having that count; kept sorted so the lowest count is the
     * first entry.
     */
    private final TreeMap<Integer, LIFOLinkedHashSet<K>> frequencies;
    private final int maxSize;

    private final Function<Integer, LIFOLinkedHashSet<K>> setSupplier = k -> new LIFOLinkedHashSet<>();

    public LUFOMap(int size) {
        // A load factor of 1 with capacity above maxSize keeps the table from resizing while it
        // holds at most maxSize entries.
        super(size + 2, 1f);
        this.frequencies = new TreeMap<>();
        this.maxSize = size;
    }

    @Override
    public V put(K key, V value) {
        this.putNewFreqKey(key);
        return super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Only new keys are put into bucket 0, so an existing key keeps its read count.
        if (!this.containsKey(key)) {
            this.putNewFreqKey(key);
        }
        return super.putIfAbsent(key, value);
    }

    private void putNewFreqKey(K key) {
        removeLeastAccessedElementIfNeeded();
        removeKeyFromFrequencies(key);
        frequencies.computeIfAbsent(0, setSupplier).add(key);
    }

    private void removeKeyFromFrequencies(K key) {
        if (containsKey(key)) {
            // Found by scanning buckets from the highest count down.
            int accessFrequency = getAccessFrequency(key);
            frequencies.get(accessFrequency).remove(key);
        }
    }

    @Override
    public V get(Object key) {
        if (this.containsKey(key)) {
            incrementAccessCount(key);
        }
        return super.get(key);
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        if (this.containsKey(key)) {
            incrementAccessCount(key);
        }
        return super.getOrDefault(key, defaultValue);
    }

    private void incrementAccessCount(Object key) {
        // Only a key about to be added evicts when the map is full.
        if (!this.containsKey(key)) {
            removeLeastAccessedElementIfNeeded();
        }
        // For a key absent from the map this yields 0, so computeIfAbsent on a new key places it
        // in bucket 1, whereas put places it in bucket 0.
        int accessFrequency = getAccessFrequency((K) key);
        removeKeyFromFrequency(key, accessFrequency);
        // For example, a key in bucket 2 moves to bucket 3, and bucket 2 is dropped if it becomes
        // empty.
        frequencies.computeIfAbsent(accessFrequency + 1, setSupplier).add((K) key);
    }

    private void removeLeastAccessedElementIfNeeded() {
        // For example, when full with buckets {0:[a], 2:[b, c]}, key a is evicted and bucket 0 is
        // removed.
        if (size() >= maxSize) {
            Map.Entry<Integer, LIFOLinkedHashSet<K>> frequency = frequencies.firstEntry();
            // The overridden remove finds no bucket for the already-pulled key and then deletes
            // the entry from the map.
            frequency.getValue().pullEldestElement().ifPresent(this::remove);
            if (frequency.getValue().isEmpty()) {
                frequencies.remove(frequency.getKey());
            }
        }
    }

    private void removeKeyFromFrequency(Object key, int accessFrequency) {
        LIFOLinkedHashSet<K> freqs = frequencies.get(accessFrequency);
        if (freqs != null) {
            freqs.remove(key);
            if (freqs.isEmpty()) {
                frequencies.remove(accessFrequency);
            }
        }
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        incrementAccessCount(key);
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        if (this.containsKey(key)) {
            incrementAccessCount(key);
        }
        return super.computeIfPresent(key, remappingFunction);
    }

    @Override
    public void clear() {
        frequencies.clear();
        super.clear();
    }

    @Override
    public V remove(Object key) {
        // A key absent from the map reports frequency 0, so only bucket 0 is touched and nothing
        // changes there.
        int accessFrequency = getAccessFrequency((K) key);
        removeKeyFromFrequency(key, accessFrequency);
        return super.remove(key);
    }

    /**
     * Returns 0 both for absent keys and for keys that were put but never read.
     */
    public int getAccessFrequency(K key) {
        if (containsKey(key)) {
            for (Map.Entry<Integer, LIFOLinkedHashSet<K>> e : this.frequencies.descendingMap().entrySet()) {
                if (e.getValue().contains(key)) {
                    return e.getKey();
                }
            }
        }
        return 0;
    }

    /**
     * n limits the number of buckets, not keys, so every key sharing a top count is included. For
     * example, n = 1 with bucket 5 holding a and b returns both.
     */
    public Map<K, Integer> getTopAccessedKeys(int n) {
        NavigableMap<Integer, LIFOLinkedHashSet<K>> descendingMap = this.frequencies.descendingMap();
        Map<K, Integer> tam = new LinkedHashMap<>();
        for (Map.Entry<Integer, LIFOLinkedHashSet<K>> e : descendingMap.entrySet()) {
            if (n-- <= 0) {
                break;
            }
            e.getValue().forEach(k -> tam.put(k, e.getKey()));
        }
        return tam;
    }

    public NavigableMap<Integer, LIFOLinkedHashSet<K>> getFrequencies() {
        // A read-only view ordered from the highest count down; the bucket sets inside it are the
        // live ones.
        return Collections.unmodifiableNavigableMap(frequencies.descendingMap());
    }

}
