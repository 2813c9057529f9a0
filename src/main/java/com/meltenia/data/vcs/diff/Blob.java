/*
 * Identifies one changed file in a diff by its new path, old path and change type. Equality and
 * hashing use only the new path, so blobs for the same new path act as one key in a map regardless
 * of type or old path.
 */
package com.meltenia.data.vcs.diff;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public class Blob {
    private ChangeType changeType;
    private Path newName;
    private Path oldName;

    public Blob(final ChangeType changeType, final Path newName, final Path oldName) {
        this.changeType = changeType;
        this.setNewName(newName);
        this.setOldName(oldName);
    }

    public Blob(final ChangeType changeType, final String newName, final String oldName) {
        this(changeType, Paths.get(newName), Paths.get(oldName));
    }

    /**
     * Leaves all fields null; DiffFile.toBlob fills them through the setters.
     */
    public Blob() {
    }

    public ChangeType getChangeType() {
        return this.changeType;
    }

    public void setChangeType(final ChangeType changeType) {
        this.changeType = changeType;
    }

    public Path getNewName() {
        return this.newName;
    }

    public void setNewName(final Path newName) {
        this.newName = newName;
    }

    public Path getOldName() {
        return this.oldName;
    }

    public void setOldName(final Path oldName) {
        this.oldName = oldName;
    }

    /**
     * True only when both paths are set and differ, e.g. old a/B.java and new a/C.java.
     */
    public boolean wasRenamed() {
        if (this.oldName == null || this.newName == null) return false;
        return !this.oldName.equals(this.newName);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        final Blob blob = (Blob) o;
        return Objects.equals(this.newName, blob.newName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.newName);
    }

    @Override
    public String toString() {
        return "Blob{" +
                "newName='" + this.newName + '\'' +
                ", oldName='" + this.oldName + '\'' +
                '}';
    }
}
