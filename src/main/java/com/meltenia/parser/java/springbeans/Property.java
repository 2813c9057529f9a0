package com.meltenia.parser.java.springbeans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One property element of a Spring bean: a name plus either a literal value or a ref to another
 * bean.
 */
public final class Property {
    @JacksonXmlProperty(isAttribute = true)
    private String name;
    @JacksonXmlProperty(isAttribute = true)
    private String value;
    @JacksonXmlProperty(isAttribute = true)
    private String ref;

    /**
     * No-argument constructor used by Jackson.
     */
    public Property() {
    }

    @Override
    public String toString() {
        return "Property[" +
                "name=" + name + ", " +
                "value=" + value + ", " +
                "ref=" + ref + ']';
    }
}
