/*
 * A value type pairing a document URI with a Range. Equality and hash codes cover both fields, so
 * equal locations collapse in sets and maps.
 */
package com.meltenia.lsp.model;

import java.util.Objects;

/**
 * A {@link Range} inside the document with the given URI.
 */
public class Location {

    private final String uri;
    private final Range range;

    public Location(String uri, Range range) {
        this.uri = uri;
        this.range = range;
    }

    public String getUri() {
        return uri;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Location that = (Location) o;
        return Objects.equals(uri, that.uri) && Objects.equals(range, that.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, range);
    }

    @Override
    public String toString() {
        // The URI and the range's text are joined with no separator.
        return uri + range;
    }
}
