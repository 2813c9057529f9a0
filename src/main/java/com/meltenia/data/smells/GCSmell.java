/*
 * God component smell tied to one container, reached as the target of its affects edge. Creation
 * goes through the graph's addSmell with an Initializer that sets the type, links the container
 * and stores the lines of code, the threshold used and the median. The short factory stores zero
 * for all three. Metric helpers count the units directly inside that container and the edges among
 * them.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Represents the God Component smell.
 */
@GraphElement
public abstract class GCSmell extends ArchitecturalSmell {

    public static final String FULL_TYPE_NAME        = "God Component";
    public static final String SMELL_TYPE = "godComponent";

    /**
     * Creates a new God Component Smell and adds it to the graph.
     * @param graph The graph is which the smell belong
     * @param element The unique element the smell is about
     * @return A new GCSmell added to the graph
     */
    public static GCSmell newInstance(DependencyGraph graph, Container element) {
        // Stores zero for lines of code, threshold and median.
        return newInstance(graph, element, 0, 0, 0);
    }

    public static GCSmell newInstance(DependencyGraph graph, Container element, long linesOfCode,
                                      long thresholdValue, long locMedianValue) {
        return graph.addSmell(new Initializer(element, linesOfCode, thresholdValue, locMedianValue));
    }

    @Override
    public String getFullTypeName() {
        return FULL_TYPE_NAME;
    }


    public static final class PROPERTY {
        public static final String THRESHOLD_VALUE    = "ThresholdValueUsed";
        public static final String LOC                = "LOCValue";
        public static final String LOC_MEDIAN         = "LOCMedianValue";
        public static final String LOC_DENSITY        = "LOCDensity";
    }

    public GCSmell() {
        super();
    }

    @Property(value = PROPERTY.THRESHOLD_VALUE, operation = Property.Operation.SET)
    public abstract void setThresholdValueUsed(long threshold);

    @Property(value = PROPERTY.THRESHOLD_VALUE, operation = Property.Operation.GET)
    public abstract long getThresholdValueUsed();

    @Property(value = PROPERTY.LOC, operation = Property.Operation.SET)
    public abstract void setLinesOfCode(long linesOfCode);

    @Property(value = PROPERTY.LOC, operation = Property.Operation.GET)
    public abstract long getLinesOfCode();

    @Property(value = PROPERTY.LOC_MEDIAN, operation = Property.Operation.SET)
    public abstract void setLinesOfCodeMedian(long locMedian);

    @Property(value = PROPERTY.LOC_MEDIAN, operation = Property.Operation.GET)
    public abstract long getLinesOfCodeMedian();

    public long getNumberOfDirectlyContainedElements() {
        // Counts only units directly contained in the centre, as returned by getContainedUnits.
        return getCentre().getContainedUnits().size();
    }

    /**
     * Counts edges with the given labels that start and end among the centre's units, taking every
     * label when none is given; e.g. units U1, U2 with U1→U2 and U2→X (outside) give 1.
     */
    public long countNumberOfEdgesContained(String... labels) {
        Set<Vertex> vertices = getCentre().getContainedUnits().stream().map(i -> i.getElement()).collect(Collectors.toSet());
        return this.getRawTraversal().V(vertices).outE(labels)
                .where(__.inV().is(P.within(vertices)))
                .where(__.outV().is(P.within(vertices)))
                .count().tryNext().orElse(0L);
    }


    @Override
    public List<? extends DependencyEdge> getSmellDependencyEdges() {
        // Returns an empty list, as no dependency edges belong to this smell kind.
        return List.of();
    }

    @Override
    public String toString() {
        // Reads the centre, so the smell must already affect its container.
        return "Smell(id=%d, type=%s, centre=%s, size=%d)".formatted(this.getId(), this.getType(), getCentre().getName(), this.getAffectedComponents().size());
    }

    /**
     * Frames the target of an outgoing affects edge as a Container; the Initializer attaches
     * exactly one component, so there is a single target.
     */
    @Adjacency(label = "affects", direction = Direction.OUT)
    public abstract Container getCentre();

    @Override
    public <T> T accept(ArchitecturalSmellVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static final class Initializer extends ArchSmellInitializer<GCSmell> {
        long locMedian;
        long threshold;
        long loc;

        public Initializer(Component affectedElement, long loc, long thresholdValue, long locMedianValue) {
            // List.of rejects a null element, so a component is required.
            super(GCSmell.SMELL_TYPE, List.of(affectedElement));
            this.loc = loc;
            this.threshold = thresholdValue;
            this.locMedian = locMedianValue;
        }

        @Override
        public Class<GCSmell> getInitializationType() {
            return GCSmell.class;
        }

        /**
         * The base initializer runs first so that the type and affects edge exist before the
         * metrics are stored.
         */
        @Override
        public void initalize(GCSmell gcSmell) {
            super.initalize(gcSmell);
            gcSmell.setLinesOfCode(loc);
            gcSmell.setThresholdValueUsed(threshold);
            gcSmell.setLinesOfCodeMedian(locMedian);
        }
    }
}
