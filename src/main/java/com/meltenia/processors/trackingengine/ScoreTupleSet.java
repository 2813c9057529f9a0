package com.meltenia.processors.trackingengine;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Extends the functionality of a {@link LinkedHashSet<ScoreTuple>} such that it is (almost) impossible to
 * add twice the same element. There exists only one ScoreTuple defined by a source and its associated match.
 */
public class ScoreTupleSet<T> extends LinkedHashSet<ScoreTuple<? extends T>> {
    /**
     * Predecessors already paired. Each predecessor, and through next each successor, appears in
     * at most one tuple.
     */
    private final Set<T> current = new HashSet<>();
    private final Set<T> next = new HashSet<>();

    public ScoreTupleSet(Collection<? extends ScoreTuple<T>> c) {
        this();
        addAll(c);
    }

    public ScoreTupleSet() {
    }

    @Override
    public boolean add(ScoreTuple<? extends T> triple) {
        // A tuple is rejected if either side is already used, so the pairing stays one-to-one and
        // the first tuple added for a side wins.
        if (!current.contains(triple.predecessor) && !next.contains(triple.successor)) {
            current.add(triple.predecessor);
            next.add(triple.successor);
            return super.add(triple);
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends ScoreTuple<? extends T>> c) {
        boolean isChanged = false;
        for (ScoreTuple<? extends T> t : c) {
            isChanged |= add(t);
        }
        return isChanged;
    }

    @Override
    public void clear() {
        // Both side sets must be emptied together with the tuples, or later adds would be rejected
        // for tuples no longer held.
        current.clear();
        next.clear();
        super.clear();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (ScoreTuple<? extends T> t : this) {
            b.append(t.toString()).append("\n");
        }
        return b.toString();
    }
}
