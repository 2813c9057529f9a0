/*
 * Adds to an insertion-ordered set a method that removes and returns its oldest element, or an
 * empty Optional when the set is empty.
 */
package com.meltenia.utils.collections;

import java.util.LinkedHashSet;
import java.util.Optional;

public class LIFOLinkedHashSet<E> extends LinkedHashSet<E> {
    public Optional<E> pullEldestElement() {
        if (!isEmpty()) {
            E next = iterator().next();
            remove(next);
            return Optional.ofNullable(next);
        }
        return Optional.empty();
    }
}
