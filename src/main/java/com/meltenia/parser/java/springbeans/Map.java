/*
 * Models a map element of a beans XML file: an optional merge attribute and the list of its entry
 * children. Its simple name is the same as java.util.Map, so code using both needs a qualified
 * name for one of them.
 */
package com.meltenia.parser.java.springbeans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.Objects;

public final class Map {
    @JacksonXmlProperty(isAttribute = true)
    private String merge;
    /**
     * Unwrapped, so repeated entry elements directly under map collect into this list; it stays
     * null when there are none.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Entry> entry;

    public Map() {
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show here.
     */
    public Map(String merge, List<Entry> entries) {
        this.merge = merge;
        this.entry = entries;
    }

    public String getMerge() {
        return merge;
    }

    public List<Entry> getEntry() {
        return entry;
    }

    public void setMerge(String merge) {
        this.merge = merge;
    }

    public void setEntry(List<Entry> entry) {
        this.entry = entry;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Map that = (Map) obj;
        // Entries compare through List.equals, element by element and in order.
        return Objects.equals(this.merge, that.merge) &&
                Objects.equals(this.entry, that.entry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(merge, entry);
    }

    @Override
    public String toString() {
        return "Map[" +
                "merge=" + merge + ", " +
                "entries=" + entry + ']';
    }
}
