/*
 * Models a hub-like dependency smell as a graph vertex whose affects edge points at one central
 * component. newInstance hands an Initializer to the graph's addSmell, and its initalize step
 * links the centre's incoming and outgoing dependencies to the smell with isHLin and isHLout edges
 * and stores the threshold and count. The other methods read those edges back and traverse the
 * dependency graph from them.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 Class for modeling Hublike modularization.
 */

@GraphElement
public abstract class HLSmell extends ArchitecturalSmell{

    public static final String FULL_TYPE_NAME = "Hublike Dependency";
    public static final String SMELL_TYPE = "hubLikeDep";

    public static HLSmell newInstance(DependencyGraph graph, Component centre){
        // Records zero as both the dependency count and the threshold.
        return newInstance(graph, centre, 0, 0);
    }

    public static HLSmell newInstance(DependencyGraph graph, Component centre, long totalDependencies, long threshold){
        // Delegates to the graph's addSmell with an Initializer whose initalize method adds the
        // hub edges and both properties.
        return graph.addSmell(new Initializer(centre, totalDependencies, threshold));
    }

    @Override
    public String getFullTypeName() {
        return FULL_TYPE_NAME;
    }

    /**
     * Components linked by isHLin edges, which the Initializer draws from the centre's incoming
     * dependencies.
     */
    @Adjacency(label = HLEdges.LABEL.HLIN, direction = Direction.OUT)
    public abstract Set<? extends Component> getInDependencies();

    @Adjacency(label = HLEdges.LABEL.HLOUT, direction = Direction.OUT)
    public abstract Set<? extends Component> getOutDependencies();

    @Property(value = PROPERTY.THRESHOLD_VALUE, operation = Property.Operation.SET)
    public abstract void setThresholdValueUsed(long value);
    @Property(value = PROPERTY.THRESHOLD_VALUE, operation = Property.Operation.GET)
    public abstract long getThresholdValueUsed();

    @Property(value = PROPERTY.DEPENDENCIES_COUNT, operation = Property.Operation.SET)
    public abstract void setTotalDependenciesCount(long count);
    @Property(value = PROPERTY.DEPENDENCIES_COUNT, operation = Property.Operation.GET)
    public abstract long getTotalDependenciesCount();

    public Set<? extends Unit> getUnitsDependedUponByAfferentPackages(){
        // Only container smells are traversed; any other affected type yields an empty set.
        if(getAffectedType() != AffectedType.CONTAINER) return Set.of();

        var centre = getCentre().getElement();
        var ids = getInDependencies().stream().map(Component::getId).collect(Collectors.toSet());

        // Walks from each afferent component to its units and keeps the units whose
        // unitIsAfferentOf edge points at the centre. It then follows their dependsOn edges and
        // keeps targets belonging to the centre, giving the centre's units that afferent units
        // use.
        return traverse(g -> g.V(ids).in("belongsTo")
                .where( (__.out("unitIsAfferentOf").is(centre)))
                .out("dependsOn").where( (__.out("belongsTo").is(centre)))
        ).toSet(Unit.class);
    }

    public Set<? extends Unit> getUnitsDependingUponEfferentPackages(){
        if(getAffectedType() != AffectedType.CONTAINER) return Set.of();

        var centre = getCentre().getElement();
        var efferentVertices = getOutDependencies().stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());

        // Starts at the centre's own units and keeps a unit only when it is afferent of an
        // efferent component and also depends on some unit belonging to one; both where filters
        // must pass.
        return traverse(g -> g.V(centre)
                .in("belongsTo")
                .where(__.out("unitIsAfferentOf").is(P.within(efferentVertices)))
                .where(__.out("dependsOn")
                        .out("belongsTo").is(P.within(efferentVertices)))
        ).toSet(Unit.class);
    }

    @Override
    public <T> T accept(ArchitecturalSmellVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<? extends DependencyEdge> getSmellDependencyEdges() {
        var in = getInDependencies().stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());
        var out = getOutDependencies().stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());

        // Takes every containerIsAfferentOf or dependsOn edge touching the centre in either
        // direction and keeps it if either endpoint is an in- or out-dependency.
        return traverse( g ->
                g.V(getElement()).out("affects")
                        .bothE("containerIsAfferentOf", "dependsOn")
                        .where(__.bothV().is(P.within(in).or(P.within(out))))

        ).toList(DependencyEdge.class);
    }

    @Adjacency(label = "affects", direction = Direction.OUT)
    public abstract Component getCentre();

    @Override
    public Set<? extends Component> getAffectedComponents() {
        // A set merges the superclass's components with both dependency sets; a centre with 3
        // incoming and 2 outgoing dependencies adds at most 5 entries.
        var affected = new HashSet<Component>();
        affected.addAll(super.getAffectedComponents());

        affected.addAll(getInDependencies());
        affected.addAll(getOutDependencies());
        return affected;
    }

    public static final class PROPERTY {
        public static final String THRESHOLD_VALUE = "ThresholdValueUsed";
        public static final String DEPENDENCIES_COUNT = "TotalDependenciesCount";
        public static final String AFFERENT_AFFECTED_RATIO = "AfferentAffectedRatio";
        public static final String EFFERENT_AFFECTED_RATIO = "EfferentAffectedRatio";
        public static final String AFFECTED_CLASSES_RATIO = "AffectedClassesRatio";
        public static final String CENTRAL_COMPONENT = "CentralComponent";
    }

    public static final class Initializer extends ArchitecturalSmell.ArchSmellInitializer<HLSmell> {

        private Component centre;

        private long totalDependencies;

        private long thresholdValue;

        public Initializer(Component affectedElement, long totalDependencies, long thresholdValue) {
            // List.of throws on a null component, so a null centre fails here, before addSmell is
            // reached.
            super(SMELL_TYPE, List.of(affectedElement));
            centre = affectedElement;
            this.totalDependencies = totalDependencies;
            this.thresholdValue = thresholdValue;
        }

        public Class<HLSmell> getInitializationType() {
                return HLSmell.class;
            }

            @Override
            public void initalize(HLSmell smell) {
                super.initalize(smell);
                // Adds one isHLin edge per incoming dependency and one isHLout edge per outgoing
                // one, as they stand at this moment.
                centre.getIncomingDependencies().forEach(d -> smell.addFramedEdge(HLEdges.LABEL.HLIN, d, HLEdges.class));
                centre.getOutgoingDependencies().forEach(d -> smell.addFramedEdge(HLEdges.LABEL.HLOUT, d, HLEdges.class));
                smell.setThresholdValueUsed(thresholdValue);
                smell.setTotalDependenciesCount(totalDependencies);
            }
    }

    @Override
    public String toString() {
        // size counts getAffectedComponents, so it includes the dependency components as well as
        // the superclass's ones.
        return "Smell(id=%d, type=%s, affects=%s, centre=%s, size=%d)".formatted(getId(), getType(),
                getAffectedType(), getCentre().getName(), getAffectedComponents().size());
    }
}
