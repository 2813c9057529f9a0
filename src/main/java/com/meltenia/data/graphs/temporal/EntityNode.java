/*
 * Base frame for a tracked entity whose history is a set of instant vertices reached through
 * outgoing "hasInstant" edges. Those edges carry "versionId" and "versionIndex", and the first,
 * last and sorted lookups order by "versionIndex". addInstant delegates creation to a subclass,
 * then stamps the edge's age as the instant count including the new one. Equality and hashing use
 * the underlying graph element, so two frames over one vertex are equal.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.Property;

import java.util.List;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.traversal.Order;
import org.apache.tinkerpop.gremlin.structure.Direction;

public abstract class EntityNode<T extends AbstractVertexFrame> extends MelteniaVertex {
    public static final String LABEL = "entityNode";

    @Override
    @Property(PROPERTY.OBJECT_LABEL)
    public abstract String getLabel();

    @Property(PROPERTY.OBJECT_LABEL)
    public abstract void setLabel(String label);

    @Property(PROPERTY.LAST_OBJECT)
    public abstract T getLastTrackedObject();

    @Property(PROPERTY.LAST_OBJECT)
    public abstract void setLastTrackedObject(T object);

    @Property(value = PROPERTY.LAST_OBJECT, operation = Property.Operation.REMOVE)
    public abstract void removeLastTrackedObject();

    @Adjacency(label = HasInstantEdge.LABEL, direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract List<InstantNode> getAllInstants();

    public long countInstants() {
        // Counts the vertices reached, so each "hasInstant" edge contributes one.
        return getRawTraversal().V(getElement()).out(HasInstantEdge.LABEL).count().next();
    }

    public long getAge() {
        return countInstants();
    }

    /**
     * The edge must match both version id and index. With no match it returns 0, for example when
     * asking for an index this entity never recorded.
     */
    public long getAgeInVersion(String versionId, long indexInBaseVersion) {
        return getRawTraversal().V(getElement())
                .outE(HasInstantEdge.LABEL)
                .has("versionId", versionId)
                .has("versionIndex", indexInBaseVersion)
                .tryNext()
                .map(e -> e.<Long>value(HasInstantEdge.PROPERTY.AGE))
                .orElse(0L);
    }

    public List<? extends InstantNode> getAllInstantsSorted() {
        return traverse(g -> g.V(getElement())
                .outE(HasInstantEdge.LABEL).order().by("versionIndex", Order.asc)
                .inV()).toList(InstantNode.class);
    }

    public Optional<? extends InstantNode> getInstantOfVersion(Version version) {
        // Takes the first edge whose versionId matches; the Optional is empty when the entity has
        // no instant in that version.
        return Optional.ofNullable(traverse(t -> t.V(getElement())
                .outE(HasInstantEdge.LABEL).has("versionId", version.getVersionId())
                .inV()).nextOrDefault(InstantNode.class, null));
    }

    public Optional<InstantNode> getLastInstant() {
        return getLastInstantEdge().map(HasInstantEdge::getInstant);
    }

    public Optional<HasInstantEdge> getFirstInstantEdge() {
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .outE(HasInstantEdge.LABEL).order().by("versionIndex", Order.asc))
                .nextOrDefault(HasInstantEdge.class, null));
    }

    public Optional<HasInstantEdge> getLastInstantEdge() {
        // Descending order puts the highest index first; with indexes 0, 1 and 2 the edge at index
        // 2 is returned.
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .outE(HasInstantEdge.LABEL)
                .order().by("versionIndex", Order.desc))
                .nextOrDefault(HasInstantEdge.class, null));
    }

    public Optional<InstantNode> getFirstInstant() {
        return getFirstInstantEdge().map(HasInstantEdge::getInstant);
    }

    public List<? extends HasInstantEdge> getInstantEdgesSorted() {
        return traverse(g -> g.V(getElement())
                .outE(HasInstantEdge.LABEL).order().by("versionIndex", Order.asc)
        ).toList(HasInstantEdge.class);
    }

    public final HasInstantEdge addInstant(T object, Version version) {
        final HasInstantEdge instant = addInstantInternal(object, version);
        // Counted after the subclass adds the edge, so the count includes the new instant: an
        // entity with two instants gets age 3 on its third.
        instant.setAge(countInstants());
        return instant;
    }

    protected abstract HasInstantEdge addInstantInternal(T object, Version version);

    protected void copyProperties(AbstractVertexFrame from, InstantNode to) {
        // Skips "ferma_type" so the instant vertex keeps its own framed-type marker instead of
        // inheriting the source's.
        from.getPropertyKeys().forEach(k -> {
            if (!k.equals("ferma_type"))
                to.setProperty(k, from.getProperty(k));
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof EntityNode) {
            return getElement().equals(((EntityNode<?>) obj).getElement());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Element-based, matching equals, so hash-based sets treat frames of one vertex as one
        // entry.
        return getElement().hashCode();
    }

    public static final class PROPERTY {
        public static final String LAST_OBJECT = "lastObject";
        public static final String OBJECT_LABEL = "objectLabel";
    }
}
