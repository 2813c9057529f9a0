/*
 * Tracks one component across versions. Each addInstantInternal call creates an instant vertex,
 * links it through a versioned "hasInstant" edge, and stamps the component's name, path, construct
 * type, id and other properties onto it. It then records the component as the last tracked object.
 * The affects-edge queries read incoming smell edges, optionally narrowed to one smell, and the
 * sorted variants rely on the edge type's natural ordering.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.Incidence;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;

@SuppressWarnings("ALL")
public abstract class ComponentEntityNode extends EntityNode<Component> {


    @Override
    protected HasInstantEdge addInstantInternal(Component comp, Version version) {
        // A new instant vertex is created on every call with no check for an existing instant of
        // this version, so two calls for one version give two instants.
        final InstantNode instant = getGraph().addFramedVertex(InstantNode.class,
                org.apache.tinkerpop.gremlin.structure.T.label, InstantNode.LABEL);
        final HasInstantEdge hasInstantEdge =
                addFramedEdge(HasInstantEdge.LABEL, instant, HasInstantEdge.class);
        hasInstantEdge.setVersion(version);

        instant.setProperty("name", comp.getName());
        instant.setProperty("filePathReal", comp.getRealFilePath());
        instant.setProperty("constructType", comp.getConstructType().getName());
        instant.setObjectIdInVersion(comp.getId());
        // Runs after the explicit setProperty calls, so a component property with the same key,
        // such as "name" or "constructType", overwrites the value just written.
        copyProperties(comp, instant);
        setLastTrackedObject(comp);
        return hasInstantEdge;
    }

    @Incidence(label = "affects", direction = Direction.IN, operation = Incidence.Operation.GET)
    public abstract Set<TemporalAffectsEdge> getAffectsEdges();

    public Set<? extends TemporalAffectsEdge> getAffectsEdges(SmellEntityNode smellEntityNode) {
        return traverse(g -> g.V(getElement())
                .inE("affects").where(__.outV().is(smellEntityNode.getElement())))
                .toSet(TemporalAffectsEdge.class);
    }

    public SortedSet<TemporalAffectsEdge> getAffectsEdgesSorted() {
        // The TreeSet uses TemporalAffectsEdge's natural ordering, so edges that compare as equal
        // collapse into one entry.
        return new TreeSet<>(getAffectsEdges());
    }

    public SortedSet<TemporalAffectsEdge> getAffectsEdgesSorted(SmellEntityNode smellEntityNode) {
        return new TreeSet<>(getAffectsEdges(smellEntityNode));
    }

    @Adjacency(label = "affects", direction = Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<SmellEntityNode> getAffectingSmells();

    public boolean isAffectedBySmells(Version version) {
        // True when any incoming "affects" edge has a versionId property equal to this version's
        // id.
        return getRawTraversal().V(getElement())
                .inE("affects").has("versionId", version.getVersionId())
                .hasNext();
    }

}
