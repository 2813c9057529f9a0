/*
 * Holds one bean entry read from a Spring-style beans XML file: id, class name, optional parent
 * id, abstract flag and one nested property. Jackson binds these from XML attributes and elements
 * through the annotations, the no-argument constructor and the setters. The dependency-injection
 * post-processor later attaches the graph Unit whose name equals the id and uses the parent id to
 * link units, then clears the unit again. The optional getters turn missing values into empty
 * Optionals instead of null.
 */
package com.meltenia.parser.java.springbeans;

import com.meltenia.data.graphs.depend.Unit;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Objects;
import java.util.Optional;

import spoon.reflect.declaration.CtType;

public final class Bean {
    @JacksonXmlProperty(isAttribute = true)
    private String id;
    @JacksonXmlProperty(isAttribute = true, localName = "class")
    private String classQualifiedName;
    @JacksonXmlProperty(isAttribute = true)
    private String parent;
    /**
     * Stays false when the abstract attribute is absent.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "abstract")
    private boolean isAbstract = false;
    @JacksonXmlProperty(localName = "property")
    private Property property;
    /**
     * Empty until the post-processor finds a graph unit named after this bean's id, and reset to
     * null after the run.
     */
    private Unit unit;
    private CtType<?> ctType;

    public Bean() {
    }

    public Bean(String id, String classQualifiedName, String parent, boolean isAbstract, Property property) {
        this.id = id;
        this.classQualifiedName = classQualifiedName;
        this.parent = parent;
        this.isAbstract = isAbstract;
        this.property = property;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassQualifiedName() {
        return classQualifiedName;
    }

    public void setClassQualifiedName(String classQualifiedName) {
        this.classQualifiedName = classQualifiedName;
    }

    /**
     * Empty when no parent attribute was given; the post-processor uses the id to look up the
     * parent bean.
     */
    public Optional<String> getParent() {
        return Optional.ofNullable(parent);
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    public Optional<Property> getProperty() {
        return Optional.ofNullable(property);
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Bean that = (Bean) obj;
        // Equality and hashCode use only id, class name and parent, so two beans that differ only
        // in abstract flag, property, unit or type are equal.
        return Objects.equals(this.id, that.id) &&
                Objects.equals(this.classQualifiedName, that.classQualifiedName) &&
                Objects.equals(this.parent, that.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, classQualifiedName, parent);
    }

    @Override
    public String toString() {
        return "Bean{" +
                "id='" + id + '\'' +
                ", classQualifiedName='" + classQualifiedName + '\'' +
                ", parent='" + parent + '\'' +
                ", isAbstract=" + isAbstract +
                ", properties=" + property +
                '}';
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Optional<Unit> getUnit() {
        return Optional.ofNullable(unit);
    }

    public void setCtType(CtType<?> ctType) {
        this.ctType = ctType;
    }

    public CtType<?> getCtType() {
        return ctType;
    }
}
