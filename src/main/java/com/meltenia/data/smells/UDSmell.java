package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Class for modeling Unstable Dependency modularization.
 *
 */
@GraphElement
public abstract class UDSmell extends ArchitecturalSmell{

    public static final String FULL_TYPE_NAME = "Unstable Dependency";
    public static final String SMELL_TYPE = "unstableDep";

    public static UDSmell newInstance(DependencyGraph graph, Container affected, Container ... badDependencies){
        // The varargs array is copied with List.of, which throws NullPointerException if any
        // element is null.
        return newInstance(graph, affected, List.of(badDependencies));
    }

    /**
     * Constructor for creating an {@link UDSmell}
     *
     * @param graph The graph instance to which this smell belongs
     * @param affected The container which affects From
     * @param badDependencies The list of containers which creates a bad dependencies
     */
    public static UDSmell newInstance(DependencyGraph graph, Container affected, Collection<Container> badDependencies){
        // Both thresholds are recorded as 0.
        return graph.addSmell(new Initializer(affected, 0, 0, badDependencies));
    }

    public static UDSmell newInstance(DependencyGraph graph, Container affected, double instabilityGapThreshold, double strengthThreshold ,Collection<Container> badDependencies){
        return graph.addSmell(new Initializer(affected, instabilityGapThreshold, strengthThreshold, badDependencies));
    }

    @Override
    public String getFullTypeName() {
        return FULL_TYPE_NAME;
    }

    @Override
    public <T> T accept(ArchitecturalSmellVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<? extends DependencyEdge> getSmellDependencyEdges() {
        // Starts from every affected container and keeps its outgoing containerIsAfferentOf edges.
        // Only edges whose target is a bad dependency of this smell are kept.
        return traverse(g ->
                g.V(getElement()).out("affects").outE()
                        .where(__.hasLabel("containerIsAfferentOf"))
                        .where(__.inV().in(UDEdges.LABEL.BADDEP).is(getElement())))
                .toList(DependencyEdge.class);
    }

    @Adjacency(label = UDEdges.LABEL.BADDEP, direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract Set<Container> getBadDependencies();

    @Override
    public Set<? extends Component> getAffectedComponents() {
        // Bad dependencies are not affected elements of the base smell; they are only badDep
        // edges. They are merged in here, and the set removes duplicates.
        var affected = new HashSet<Component>();
        affected.addAll(super.getAffectedComponents());

        affected.addAll(getBadDependencies());
        return affected;
    }

    /**
     * Provides the set of dependencies which cause the smell.
     *
     * @return a list of {@link DependencyEdge} which cause the smell.
     */
    public List<? extends DependencyEdge> getBadDependenciesEdges(){
        Container centre = getCentre();
        Set<Vertex> badDependencies = getBadDependencies().stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());
        // Like getSmellDependencyEdges, but starts only from the centre.
        return centre.traverse(t -> t.V(centre.getElement()).outE("containerIsAfferentOf")
                .where(__.inV().is(P.within(badDependencies))))
                .toList(DependencyEdge.class);
    }

    /**
     * The component which has a unstable dependency
     */
    @Adjacency(label = "affects", direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract Container getCentre();

    @Property(PROPERTY.STRENGTH)
    public abstract Double getStrength();

    @Property(PROPERTY.INSTABILITY_GAP)
    public abstract Double getInstabilityGap();

    @Property(PROPERTY.INSTABILITY_GAP_THRESHOLD)
    public abstract Double getInstabilityGapThreshold();

    @Property(PROPERTY.STRENGTH_THRESHOLD)
    public abstract Double getStrengthThreshold();

    public int getNumberOfLessStableElements(){
        // Every bad dependency is less stable than the centre: 3 bad dependencies give 3.
        return getBadDependencies().size();
    }

    public static final class PROPERTY{
        public static final String INSTABILITY_GAP = "InstabilityGap";
        public static final String STRENGTH = "Strength";
        public static final String INSTABILITY_GAP_THRESHOLD = "InstabilityGapThreshold";
        public static final String STRENGTH_THRESHOLD = "StrengthThreshold";

    }

    public static final class Initializer extends ArchitecturalSmell.ArchSmellInitializer<UDSmell>{

        private Collection<Container> badDependencies;
        private double instabilityThreshold;
        private double strengthThreshold;

        /**
         * Constructor for initializing a new {@link UDSmell}
         *
         * @param affectedElement The container which seems unstable
         * @param instabilityGapThreshold The instability difference between the less stable
         * and the affected Element
         * @param strengthThreshold The strength of the container
         * @param badDependencies The list of containers which creates a bad dependencies
         */
        public Initializer(Container affectedElement, double instabilityGapThreshold, double strengthThreshold,
                           Collection<Container> badDependencies) {
            // Only the centre is the affected element. The bad dependencies are attached
            // separately in initalize.
            super(SMELL_TYPE, List.of(affectedElement));
            this.badDependencies = badDependencies;
            this.instabilityThreshold = instabilityGapThreshold;
            this.strengthThreshold = strengthThreshold;
        }

        public Class<UDSmell> getInitializationType() {
            return UDSmell.class;
        }

        @Override
        public void initalize(UDSmell udSmell) {
            super.initalize(udSmell);
            // One badDep edge is created per element of the collection.
            badDependencies.forEach(b -> udSmell.addFramedEdge(UDEdges.LABEL.BADDEP, b, UDEdges.class));
            // Stored under the same names read by getInstabilityGapThreshold and
            // getStrengthThreshold.
            udSmell.setProperty(PROPERTY.INSTABILITY_GAP_THRESHOLD, instabilityThreshold);
            udSmell.setProperty(PROPERTY.STRENGTH_THRESHOLD, strengthThreshold);

        }
    }

    @Override
    public String toString() {
        return "Smell(id=%d, type=%s, centre=%s, size=%d)".formatted(getId(), getType(), getCentre().getName(),
                getAffectedComponents().size());
    }

}
