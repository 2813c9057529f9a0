/*
 * Mutable record of one parsed element: its full and simple names, its path relative to a project
 * root, its real file path, an arbitrary parser-produced object, an optional source location and a
 * lazily created list of dependency locations. Equality and hashing use only the full name and
 * real path, so tuples that differ in anything else collapse into one entry in sets.
 */
package com.meltenia.parser;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.SourceLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ElementTuple {

    private String elementFullName;
    private String elementSimpleName;
    private Path elementRelativePath;
    private Path elementRealPath;
    /**
     * Typed as Object, so callers must cast it back to whatever type their parser stored.
     */
    private Object parsedObject;
    private SourceLocation sourceLocation;
    /**
     * Stays null until the getter first runs or the setter assigns it.
     */
    private List<DependencyLocation> dependencyLocations;

    /**
     * This constructor leaves sourceLocation and dependencyLocations null.
     */
    public ElementTuple(String elementFullName, String elementSimpleName, Path relativePath, Path realPath, Object parsedObject) {
        this.elementFullName = elementFullName;
        this.elementSimpleName = elementSimpleName;
        this.elementRelativePath = relativePath;
        this.elementRealPath = realPath;
        this.parsedObject = parsedObject;
    }

    public ElementTuple(String elementFullName, String elementSimpleName, Path elementRelativePath, Path elementRealPath, Object parsedObject, SourceLocation sourceLocation) {
        this(elementFullName, elementSimpleName, elementRelativePath, elementRealPath, parsedObject);
        this.sourceLocation = sourceLocation;
    }

    public String getElementFullName() {
        return elementFullName;
    }

    public Path getElementRelativePath() {
        return elementRelativePath;
    }

    public Object getParsedObject() {
        return parsedObject;
    }

    public String getElementSimpleName() {
        return elementSimpleName;
    }

    public void setElementSimpleName(String elementSimpleName) {
        this.elementSimpleName = elementSimpleName;
    }

    /**
     * The full name is part of equals and hashCode, so changing it while the tuple sits in a
     * hash-based set leaves it filed under its old hash.
     */
    public void setElementFullName(String elementFullName) {
        this.elementFullName = elementFullName;
    }

    public void setElementRelativePath(Path elementRelativePath) {
        this.elementRelativePath = elementRelativePath;
    }

    public void setParsedObject(Object parsedObject) {
        this.parsedObject = parsedObject;
    }

    public Path getElementRealPath() {
        return elementRealPath;
    }

    /**
     * The real path is part of equals and hashCode, with the same hash-set caveat as the full
     * name.
     */
    public void setElementRealPath(Path elementRealPath) {
        this.elementRealPath = elementRealPath;
    }

    /**
     * Creates and stores an empty ArrayList on first call and returns that same list afterwards,
     * so adding to the returned list changes this tuple.
     */
    public List<DependencyLocation> getDependencyLocations() {
        if (this.dependencyLocations == null) {
            this.dependencyLocations = new ArrayList<>();
        }
        return dependencyLocations;
    }

    /**
     * Passing null is allowed; the next getter call replaces it with a fresh empty list.
     */
    public void setDependencyLocations(List<DependencyLocation> dependencyLocations) {
        this.dependencyLocations = dependencyLocations;
    }

    public void setSourceLocation(SourceLocation sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ElementTuple that = (ElementTuple) o;
        // Only the full name and real path are compared: two tuples named "Unit.java" with null
        // real paths are equal even if their relative paths differ.
        return Objects.equals(elementFullName, that.elementFullName) &&
                Objects.equals(elementRealPath, that.elementRealPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elementFullName, elementRealPath);
    }

    @Override
    public String toString() {
        // Leaves out the real path, parsed object and source location, so two distinct tuples can
        // print alike.
        return "ElementTuple{" +
                "elementFullName='" + elementFullName + '\'' +
                ", elementSimpleName='" + elementSimpleName + '\'' +
                ", elementRelativePath=" + elementRelativePath +
                ", dependencyLocations=" + dependencyLocations +
                '}';
    }
}
