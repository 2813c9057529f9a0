/*
 * Base Ferma vertex frame that adds tolerant property access and a simple list encoding. Lookups
 * check the vertex's property keys first, so an absent key yields an empty Optional, a default or
 * null instead of a failing read, and removal is guarded the same way. Lists are stored as one
 * string property with elements joined by ";": subclasses write with encodeList or
 * addToEncodedProperty and read back with tryGetEncodedProperty, passing a per-element decoder.
 */
package com.meltenia.data.graphs;

import com.meltenia.utils.collections.KeyValuePair;
import com.syncleus.ferma.AbstractVertexFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class MelteniaVertex extends AbstractVertexFrame {
    private static final String LIST_ENCODING_SEP_CHAR = ";";

    @Override
    public Long getId() {
        // The cast assumes the graph uses Long vertex ids; any other id type throws
        // ClassCastException here.
        return (Long) super.getId();
    }

    /**
     * T is unchecked, so a stored value of another type fails only where the caller uses it, not
     * inside this method.
     */
    public <T> Optional<T> tryGetProperty(String key) {
        if (getPropertyKeys().contains(key))
            return Optional.of(getProperty(key));
        return Optional.empty();
    }
    public String getLabel() {
        return getElement().label();
    }

    public <T> T getProperty(String name, T defaultValue) {
        return getPropertyKeys().contains(name) ? super.getProperty(name) : defaultValue;
    }

    /**
     * Any stored type is turned into text with toString; an absent key gives null rather than an
     * empty string.
     */
    public String property(String key) {
        return tryGetProperty(key).map(Object::toString).orElse(null);
    }

    public void removeProperty(String key) {
        if (getElement().keys().contains(key))
            getElement().property(key).remove();
    }
    public void removeProperties(Set<String> keys) {
        for (var k : keys)
            removeProperty(k);
    }

    /**
     * Elements are joined without escaping, so encoder output must not contain ";" if
     * tryGetEncodedProperty is to give back the same number of elements.
     */
    protected final<S> String encodeList(Collection<S> l, Function<S,String> encoder) {
        return l.stream().map(encoder).collect(Collectors.joining(LIST_ENCODING_SEP_CHAR));
    }
    /**
     * With "a;b" stored, adding "c" stores "a;b;c"; with nothing stored, it stores just "c", so no
     * leading separator appears.
     */
    protected final void addToEncodedProperty(String property, String value) {
        Optional<String> encodedList = tryGetProperty(property);
        if(encodedList.isEmpty())
            setProperty(property, value);
        else {
            var newList = encodedList.get().concat(LIST_ENCODING_SEP_CHAR).concat(value);
            setProperty(property, newList);
        }

    }
    protected final<S> Optional<List<S>> tryGetEncodedProperty(String property, Function<String,S> decoder) {
        // Empty when the property is absent. "12;15" with Long::parseLong decodes to [12, 15], and
        // "" (an empty list encoded) to [].
        return this.<String>tryGetProperty(property).map(l -> Arrays.stream(l.split(LIST_ENCODING_SEP_CHAR)).filter(e -> !e.isEmpty()).map(decoder).collect(Collectors.toList()));
    }


    /**
     * Every property except "ferma_type" becomes a string pair through toString on its value.
     */
    public List<KeyValuePair> getProperties(){
        List<KeyValuePair> keyValue = new ArrayList<>();
        for (var k : this.getPropertyKeys()){
            if (!k.equals("ferma_type")) {
                keyValue.add(new KeyValuePair(k,"" + this.getProperty(k).toString()));
            }
        }
        return keyValue;

    }
}
