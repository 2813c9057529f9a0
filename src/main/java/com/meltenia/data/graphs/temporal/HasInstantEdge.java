/*
 * Frames the versioned edge from an entity to one of its instants. It exposes both end vertices
 * and an "Age" property, which EntityNode.addInstant sets to the entity's instant count at the
 * time the edge is added.
 */
package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;
import com.syncleus.ferma.annotations.Property;

public abstract class HasInstantEdge extends VersionedEdge {
    public static final String LABEL = "hasInstant";

    @InVertex
    public abstract InstantNode getInstant();

    @OutVertex
    public abstract EntityNode<?> getEntity();

    @Property(value = PROPERTY.AGE, operation = Property.Operation.SET)
    public abstract void setAge(long age);

    @Property(value = PROPERTY.AGE, operation = Property.Operation.GET)
    public abstract long getAge();

    public static final class PROPERTY {
        public static final String AGE = "Age";
    }


}
