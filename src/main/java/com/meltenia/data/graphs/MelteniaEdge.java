/*
 * Base frame for graph edges, adding typed endpoint access, optional property reads and a way to
 * store a list as one string property. Lists are joined with ";", appended to one value at a time,
 * and split again on read. Equality and hashing go by label and endpoint vertices, not by id, so
 * two separate edges with the same label between the same vertices count as equal.
 */
package com.meltenia.data.graphs;

import com.syncleus.ferma.AbstractEdgeFrame;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class MelteniaEdge extends AbstractEdgeFrame {

    /**
     * Any encoded value must not contain this character, or decoding splits it into extra
     * elements.
     */
    private static final String LIST_ENCODING_SEP_CHAR = ";";

    @Override
    public Long getId() {
        // The cast assumes Long ids, which MelteniaGraph sets up for its own TinkerGraph. A delegate
        // graph with other id types throws ClassCastException here.
        return (Long) super.getId();
    }

    /**
     * Each call runs a new traversal and frames the endpoint as a MelteniaVertex.
     */
    public MelteniaVertex inVertex() {
        return traverse(t -> t.inV()).next(MelteniaVertex.class);
    }

    public MelteniaVertex outVertex() {
        return traverse(t -> t.outV()).next(MelteniaVertex.class);
    }

    /**
     * Checks the key first, so an absent property gives an empty Optional instead of an error. The
     * cast to T is unchecked, so a wrong type fails only where the caller uses the value.
     */
    public <T> Optional<T> tryGetProperty(String key) {
        if (getPropertyKeys().contains(key)) {
            return Optional.of(getProperty(key));
        }
        return Optional.empty();
    }

    public String getLabel() {
        return getElement().label();
    }

    /**
     * An existing key returns its stored value even if its type differs from defaultValue's; the
     * default is used only when the key is absent.
     */
    public <T> T getProperty(String name, T defaultValue) {
        return getPropertyKeys().contains(name) ?
                (T) super.getProperty(name) :
                defaultValue;
    }

    /**
     * Gives the property's toString form, or null when the key is absent.
     */
    public String property(String key) {
        return tryGetProperty(key).map(Object::toString).orElse(null);
    }

    /**
     * Checking the keys first makes removing an absent key a no-op.
     */
    public void removeProperty(String key) {
        if (getElement().keys().contains(key)) {
            getElement().property(key).remove();
        }
    }

    public void removeProperties(Set<String> keys) {
        for (var k : keys) {
            this.removeProperty(k);
        }
    }

    /**
     * Example: [1, 2, 3] with Object::toString encodes to "1;2;3".
     */
    protected final <S> String encodeList(List<S> l, Function<S, String> encoder) {
        return l.stream().map(encoder).collect(Collectors.joining(LIST_ENCODING_SEP_CHAR));
    }

    /**
     * Example: with no property, adding "a" stores "a"; adding "b" next gives "a;b".
     */
    protected final void addToEncodedProperty(String property, String value) {
        Optional<String> encodedList = tryGetProperty(property);
        if (encodedList.isEmpty()) {
            setProperty(property, value);
        } else {
            // concatenate given value to existent encoded list
            String newList = encodedList.get().concat(LIST_ENCODING_SEP_CHAR).concat(value);
            setProperty(property, newList);
        }
    }

    /**
     * Empty when the property is absent. Otherwise, for example, "a;b" is split into "a" and "b",
     * and the decoder runs on each part in order.
     */
    protected final <S> Optional<List<S>> tryGetEncodedProperty(String property, Function<String, S> decoder) {
        return this.<String>tryGetProperty(property)
                .map(l -> Arrays.stream(l.split(LIST_ENCODING_SEP_CHAR))
                        .map(decoder)
                        .collect(Collectors.toList()));
    }

    @Override
    public int hashCode() {
        // Hashes what equals compares. Each call traverses to both endpoints, so hashing costs
        // two traversals.
        return outVertex().getElement().hashCode() + inVertex().getElement().hashCode()
                + getLabel().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Ids are not compared, so distinct edges with the same label and endpoints are equal, and
        // duplicates collapse in hash sets.
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof MelteniaEdge other)) {
            return false;
        }
        return  this.getLabel().equals(other.getLabel())
                && this.outVertex().getElement().equals(other.outVertex().getElement())
                && this.inVertex().getElement().equals(other.inVertex().getElement());
    }
}
