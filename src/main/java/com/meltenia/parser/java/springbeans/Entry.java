/*
 * Represents one entry of a map in a beans XML file: a key attribute and a value-ref attribute
 * naming another bean, bound by Jackson through the no-argument constructor and setters.
 */
package com.meltenia.parser.java.springbeans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Objects;

public final class Entry {
    @JacksonXmlProperty(isAttribute = true)
    private String key;
    /**
     * Read from the value-ref attribute, so it holds the name of a referenced bean rather than a
     * literal value.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "value-ref")
    private String valueRef;

    public Entry() {
    }

    public Entry(String key, String valueRef) {
        this.key = key;
        this.valueRef = valueRef;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValueRef() {
        return valueRef;
    }

    public void setValueRef(String valueRef) {
        this.valueRef = valueRef;
    }

    /**
     * Both fields take part through Objects.equals, so null keys or refs compare equal to null,
     * matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Entry that = (Entry) obj;
        return Objects.equals(this.key, that.key) &&
                Objects.equals(this.valueRef, that.valueRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, valueRef);
    }

    @Override
    public String toString() {
        return "Entry[" +
                "key=" + key + ", " +
                "valueRef=" + valueRef + ']';
    }
}
