/*
 * An abstract edge frame stamped with a version stored as three properties: id, index and date.
 * getVersion rebuilds a Version from them once and caches it, setVersion writes the properties and
 * drops the cache, and ordering, equality and hashing all go through that Version.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.annotations.Property;

public abstract class VersionedEdge extends MelteniaEdge implements Comparable<VersionedEdge>{

    private Version cachedVersion;

    @Property(PROPERTY.VERSION_ID)
    abstract public String getVersionId();

    @Property(PROPERTY.VERSION_INDEX)
    abstract public long getVersionIndex();

    @Property(PROPERTY.VERSION_DATE)
    abstract public String getVersionDate();

    public Version getVersion() {
        // Built on first read from the three stored properties; setVersion drops it so the next
        // read reflects the new values.
        if (cachedVersion == null) {
            // This code should work under the assumption
            // that version information cannot change
            cachedVersion = new Version();
            cachedVersion.setVersionId(getVersionId());
            cachedVersion.setVersionIndex(getVersionIndex());
            cachedVersion.setVersionDate(getVersionDate());
        }
        return cachedVersion;
    }

    public void setVersion(Version version) {
        // Drop cached version
        cachedVersion = null;
        // Set version properties
        setProperty(PROPERTY.VERSION_ID, version.getVersionId());
        setProperty(PROPERTY.VERSION_INDEX, version.getVersionIndex());
        setProperty(PROPERTY.VERSION_DATE, version.getVersionDate());
    }

    @Override
    public int compareTo(VersionedEdge versionedEdge) {
        // Sorting edges therefore orders them by Version's ordering and ignores the other edge
        // data.
        return getVersion().compareTo(versionedEdge.getVersion());
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both an equal version and MelteniaEdge equality, and hashCode combines the
        // same two parts to stay consistent with it.
        if (!(o instanceof VersionedEdge that)) {
            return false;
        }
        return getVersion().equals(that.getVersion()) && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getVersion().hashCode();
        return result;
    }

    /**
     * These key names are shared by the property annotations, by setVersion and by TemporalGraph
     * traversals that filter hasInstant edges on VERSION_ID.
     */
    public static class PROPERTY {

        public static final String VERSION_INDEX = "versionIndex";
        public static final String VERSION_ID = "versionId";
        public static final String VERSION_DATE = "versionDate";
    }

}
