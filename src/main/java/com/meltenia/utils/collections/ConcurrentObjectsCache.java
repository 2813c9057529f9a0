package com.meltenia.utils.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Provide thread-safe access to retrieve or compute objects, and then used by the compute component in a multi-thread
 * computation.
 */
public class ConcurrentObjectsCache {
    private volatile Map<String, Object> cache;

    public ConcurrentObjectsCache() {
        clearCache();
    }

    public void clearCache() {
        // Replaces the map rather than clearing it. Calls already inside computeIfAbsent finish on
        // the old map.
        cache = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public <S> S getOrCompute(String key, Supplier<S> supplier) {
        // The supplier runs at most once per key while the key is present. A null result stores
        // nothing. The cast to S is unchecked.
        return (S) cache.computeIfAbsent(key, k -> supplier.get());
    }

    public void removeKey(String key) {
        cache.remove(key);
    }
}
