/*
 * Frames one snapshot of an entity in a version, holding the object id it had in that version and
 * a similarity score. Its version is read from the incoming "hasInstant" edge, and instants order
 * by that version.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.annotations.Property;

public abstract class InstantNode extends MelteniaVertex implements Comparable<InstantNode> {

    public static final String LABEL = "instantNode";

    @Property(value = PROPERTY.OBJECT_ID_IN_VERSION, operation = Property.Operation.SET)
    public abstract void setObjectIdInVersion(Object objectIdInVersion);

    @Property(value = PROPERTY.OBJECT_ID_IN_VERSION, operation = Property.Operation.GET)
    public abstract Object getObjectIdInVersion();

    @Property(value = PROPERTY.SIMILARITY_SCORE, operation = Property.Operation.SET)
    public abstract void setSimilarityScore(double similarityScore);

    @Property(value = PROPERTY.SIMILARITY_SCORE, operation = Property.Operation.GET)
    public abstract double getSimilarityScore();

    public HasInstantEdge getInstantEdge() {
        // Reads the first incoming "hasInstant" edge and expects one to exist, so an instant
        // detached from its entity cannot report a version.
        return getGraph().traverse(g -> g.V(getElement()).inE(HasInstantEdge.LABEL)).next(HasInstantEdge.class);
    }

    public Version getVersion() {
        return getInstantEdge().getVersion();
    }

    @Override
    public int compareTo(InstantNode o) {
        // Each comparison runs two edge traversals, one for each side's version.
        return getVersion().compareTo(o.getVersion());
    }

    public static final class PROPERTY {
        public static final String SIMILARITY_SCORE = "similarityScore";
        public static final String OBJECT_ID_IN_VERSION = "objectIdInVersion";
    }
}
