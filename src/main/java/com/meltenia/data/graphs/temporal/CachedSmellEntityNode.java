/*
 * Memoises smell-entity queries. Each override asks one shared concurrent cache for a fixed key
 * and runs the superclass traversal only on first use. Cached values stay until clearCache is
 * called. Callers must therefore clear the cache after instants or affected components change, or
 * counts, first/last instants and affected sets will be stale. toCached re-frames an existing
 * vertex as this subclass.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.utils.collections.ConcurrentObjectsCache;

import java.util.Optional;
import java.util.Set;

public abstract class CachedSmellEntityNode extends SmellEntityNode {
    private final ConcurrentObjectsCache cache = new ConcurrentObjectsCache();

    public static CachedSmellEntityNode toCached(SmellEntityNode smellEntityNode) {
        // Re-frames the same vertex rather than creating one. The cache is an instance field, so
        // each resulting frame object starts with an empty cache.
        return smellEntityNode.traverse(g -> g.V(smellEntityNode.getElement())).next(CachedSmellEntityNode.class);
    }

    @Override
    public long countInstants() {
        // All overrides share one cache, so every method needs a distinct key; the cast unboxes
        // the stored Long.
        return (long) cache.getOrCompute("cachedCountInstants", super::countInstants);
    }

    @Override
    public Set<? extends ComponentEntityNode> getAffectedComponents() {
        return (Set<? extends ComponentEntityNode>) cache.getOrCompute("cachedAffectedComponents", super::getAffectedComponents);
    }

    @Override
    public String getSmellType() {
        return (String) cache.getOrCompute("cachedSmellType", super::getSmellType);
    }

    @Override
    public String getAffectedComponentType() {
        return (String) cache.getOrCompute("cachedAffectedComponentType", super::getAffectedComponentType);
    }

    @Override
    public Optional<InstantNode> getFirstInstant() {
        return (Optional<InstantNode>) cache.getOrCompute("cachedFirstInstant", super::getFirstInstant);
    }

    @Override
    public Optional<InstantNode> getLastInstant() {
        return (Optional<InstantNode>) cache.getOrCompute("cachedLastInstant", super::getLastInstant);
    }

    @Override
    public Optional<HasInstantEdge> getFirstInstantEdge() {
        return (Optional<HasInstantEdge>) cache.getOrCompute("cachedFirstInstantEdge", super::getFirstInstantEdge);
    }

    @Override
    public Optional<HasInstantEdge> getLastInstantEdge() {
        return (Optional<HasInstantEdge>) cache.getOrCompute("cachedLastInstantEdge", super::getLastInstantEdge);
    }

    public void clearCache() {
        cache.clearCache();
    }
}
