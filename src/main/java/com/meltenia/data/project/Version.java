package com.meltenia.data.project;

import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.nio.file.Path;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.joda.time.LocalDateTime;

/**
 * Represents a version of a software project.
 */
@Entity(name = "version")
@Table(name = "versions")
public class Version extends ProjectArtefact implements Comparable<Version> {
    @Column(name = "version_id", nullable = false)
    private String versionId;

    @Column(name = "version_index", nullable = false)
    private long versionIndex;

    /**
     * Stored as text, and getVersionDateTime parses it as an ISO local date-time.
     */
    @Column(name = "version_date", nullable = false)
    private String versionDate;
    @Column(name = "successfully_analysed", nullable = false)
    private boolean successfullyAnalysed = false;

    @Column(name = "version_tag", nullable = true)
    private String versionTag;
    @Transient
    private IVersionControlSystem versionControlSystem;
    /**
     * Transient fields are not persisted, so they are empty after loading.
     */
    @Transient
    private Path[] rawSourceCodePaths = new Path[0];

    @Transient
    private DependencyGraph dependencyGraph = new DependencyGraph();

    /**
     * Constructor for the Version entity.
     *
     * @param versionId    The unique identifier of the version.
     * @param versionIndex The index of the version in the analysis sequence.
     * @param versionDate  The date of the version.
     */
    public Version(String versionId, Long versionIndex, String versionDate) {
        this();
        this.versionId = versionId;
        // Unboxing a null versionIndex throws NullPointerException.
        this.versionIndex = versionIndex;
        this.versionDate = versionDate;
    }

    /**
     * Default constructor for the Version entity.
     */
    public Version() {
        super();
    }

    /**
     * Constructor for the Version entity.
     *
     * @param versionId    The unique identifier of the version.
     * @param versionIndex The index of the version in the analysis sequence.
     */
    public Version(String versionId, long versionIndex) {
        // The date defaults to the current local time in ISO form, which getVersionDateTime can
        // parse back.
        this(versionId, Long.valueOf(versionIndex), LocalDateTime.now().toString());
    }

    /**
     * Gets the version ID.
     *
     * @return The version ID.
     */
    public String getVersionId() {
        return versionId;
    }

    public String getShortenedVersionId() {
        // Keeps the first 8 characters, or the whole id if it is shorter; for example "abc" stays
        // "abc". A null id throws.
        return getVersionId().substring(0, Math.min(8, getVersionId().length()));
    }

    /**
     * Sets the version ID.
     *
     * @param versionId The version ID to set.
     */
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * Gets the version index.
     *
     * @return The version index.
     */
    public long getVersionIndex() {
        return versionIndex;
    }

    /**
     * Sets the version index.
     *
     * @param versionIndex The version index to set.
     */
    public void setVersionIndex(long versionIndex) {
        this.versionIndex = versionIndex;
    }

    /**
     * Gets the version date.
     *
     * @return The version date.
     */
    public String getVersionDate() {
        return versionDate;
    }

    /**
     * Sets the version date.
     *
     * @param versionDate The version date to set.
     */
    public void setVersionDate(String versionDate) {
        this.versionDate = versionDate;
    }

    /**
     * Gets the version control system.
     *
     * @return The version control system.
     */
    public IVersionControlSystem getVersionControlSystem() {
        return versionControlSystem;
    }

    /**
     * Sets the version control system.
     *
     * @param versionControlSystem The version control system to set.
     */
    public void setVersionControlSystem(IVersionControlSystem versionControlSystem) {
        this.versionControlSystem = versionControlSystem;
    }

    /**
     * Gets the dependency graph.
     *
     * @return The dependency graph.
     */
    public DependencyGraph getDependencyGraph() {
        return dependencyGraph;
    }

    /**
     * Sets the dependency graph.
     *
     * @param dependencyGraph The dependency graph to set.
     */
    public void setDependencyGraph(DependencyGraph dependencyGraph) {
        this.dependencyGraph = dependencyGraph;
    }

    /**
     * Gets the raw source code paths.
     *
     * @return The raw source code paths.
     */
    public Path[] getRawSourceCodePaths() {
        return rawSourceCodePaths;
    }

    /**
     * Sets the raw source code paths.
     *
     * @param rawSourceCodePaths The raw source code paths to set.
     */
    public void setRawSourceCodePaths(Path[] rawSourceCodePaths) {
        this.rawSourceCodePaths = rawSourceCodePaths;
    }

    public boolean getIsSuccessfullyAnalysed() {
        return successfullyAnalysed;
    }

    public void setSuccessfullyAnalysed(boolean successfullyAnalysed) {
        this.successfullyAnalysed = successfullyAnalysed;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public void setVersionTag(String versionTag) {
        this.versionTag = versionTag;
    }

    @Override
    public MelteniaGraph getMelteniaGraph() {
        return getDependencyGraph();
    }


    @Override
    public int compareTo(Version version) {
        // Orders by versionIndex only, while equals also needs matching ids. Sorted sets therefore
        // treat versions with the same index as duplicates.
        return Long.compare(this.versionIndex, version.versionIndex);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which stays consistent with equals since equal versions share an id.
        // Throws NullPointerException on a null id.
        return getVersionId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Version)) {
            return false;
        }
        Version other = (Version) obj;
        // A null id is never equal to anything, not even the same instance.
        if (other.versionId == null || this.versionId == null) {
            return false;
        }
        return other.versionId.equals(this.versionId) && other.versionIndex == this.versionIndex;
    }

    @Override
    public String toString() {
        return String.format("Version(%d, %d, %s, %s)", getId(), this.versionIndex, getShortenedVersionId(), this.versionDate);
    }

    public String toVersionString() {
        if (this.versionTag != null && !this.versionTag.isEmpty()) {
            // For example, index 3, id "1a2b3c4d5e" and tag "v1.0" give "3-1a2b3c4d (v1.0)".
            return String.format("%d-%s (%s)", this.versionIndex, getShortenedVersionId(), this.versionTag);
        } else {
            return String.format("%d-%s", this.versionIndex, getShortenedVersionId());
        }
    }

    public LocalDateTime getVersionDateTime() {
        // A missing date falls back to the current time, so repeated calls return different
        // values.
        return this.versionDate != null && !this.versionDate.isEmpty() ? LocalDateTime.parse(this.versionDate) : LocalDateTime.now();
    }
}
