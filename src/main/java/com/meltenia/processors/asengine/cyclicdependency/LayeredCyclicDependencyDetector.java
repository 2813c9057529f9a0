package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.LCDSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * The implementation of {@link SmellDetector} for detecting {@link LCDSmell}s.
 *
 * <p>
 *     Detection of cyclic dependencies is a two-steps process. At first, the top layer of the dependencies
 *     (i.e., the interactions between the containers) are extracted. Next, cyclic dependencies should be searched.
 *     The container-level search might not be very costly and SCCs (Strongly Connected Components) can be used
 *     for this purpose. Afterwords, as the containers' interactions are projected back into the unit-level interactions,
 *     that is, edges, and the relation between the cycles and SCCs are identified, as multiple levels of cyclic dependencies
 *     should be extracted. TODO: formalize the delta negative relations between cycles.
 * </p>
 */
@MelteniaStrategyAlgorithm(
        name = "LCD",
        fullName = "Layered cyclic dependency",
        type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR,
        enabled = false)
public class LayeredCyclicDependencyDetector implements SmellDetector<LCDSmell> {

    private static final Logger logger = LogManager.getLogger();

    private final CycleDetectionAlgorithm topLayerCycleDetector;
    private final CycleDetectionAlgorithm bottomLayerCycleDetector;
    /**
     * Starts empty, so getDetectedSmells returns an empty set, not null, before detect runs.
     */
    private Set<LCDSmell> cycles = new HashSet<>();

    /**
     * With one algorithm, it serves both layers. With two or more, the first two are used and the
     * rest are ignored. With none, Laval is used on containers and Tarjan on units.
     */
    @Inject
    public LayeredCyclicDependencyDetector(final CycleDetectionAlgorithm... cycleDetectionAlgorithms) {
        if (cycleDetectionAlgorithms.length == 1) {
            this.topLayerCycleDetector = cycleDetectionAlgorithms[0];
            this.bottomLayerCycleDetector = cycleDetectionAlgorithms[0];
        }
        else if(cycleDetectionAlgorithms.length >= 2) {
            this.topLayerCycleDetector = cycleDetectionAlgorithms[0];
            this.bottomLayerCycleDetector = cycleDetectionAlgorithms[1];
        }
        else {
            this.topLayerCycleDetector = new LavalShortestCycles(Set.of("container"), Set.of("containerIsAfferentOf"));
            this.bottomLayerCycleDetector = new TarjanSCCAlgorithm(Set.of("unit"), Set.of("dependsOn"));
        }
    }

    public LayeredCyclicDependencyDetector(final CycleDetectionAlgorithm topLayerCycleDetector, final CycleDetectionAlgorithm bottomLayerCycleDetector) {
        this.topLayerCycleDetector = topLayerCycleDetector;
        this.bottomLayerCycleDetector = bottomLayerCycleDetector;
    }

    @Override
    public void detect(final DependencyGraph graph) {
        // A fresh set is made per call. Multi-layer smells are added first, then bottom-layer
        // ones, into the same set.
        cycles = new HashSet<>();
        detectMultiLayerSmells(graph);
        detectBottomLayerSmells(graph);
    }

    private void detectMultiLayerSmells(final DependencyGraph graph) {

        logger.debug("Using '{}' algorithm to detect multi-layer cycles on vertex labels '{}' and edge labels '{}'.",
                topLayerCycleDetector.getAlgorithmName(), topLayerCycleDetector.getVertexLabels(), topLayerCycleDetector.getEdgeLabels());

        // @todo: to reduce number of unnecessary projection, the containers with no smells at the bottom level can be easily identified and removed.

        final DependencyGraph topLayerGraph = findTopLayer(graph);

        topLayerCycleDetector.process(topLayerGraph.getBaseGraph());

        for (final LinkedHashSet<Vertex> detectedCycle : topLayerCycleDetector.getDetectedCycles()) {
            // Vertices found in the top-layer graph are resolved against the full graph, so the
            // smell refers to its components.
            final LinkedHashSet<Component> detectedCyclesComponents = new LinkedHashSet<>(graph.traverse(g -> g.V(detectedCycle)).toList(Component.class));
            // Shape stays unclassified, because no shape detection runs for layered cycles.
            final LCDSmell smell = LCDSmell.newInstance(graph, CDSmell.Shape.UNCLASSIFIED, detectedCyclesComponents);
            // Each entry holds the edges inferred from the entry before it, going down from the
            // cycle's own edges.
            final List<Set<? extends DependencyEdge>> layers = findLayers(graph, smell.getSmellDependencyEdges());
            smell.addLayers(layers);

            logger.trace("Detected multi-layer cycle: {}", smell);
            cycles.add(smell);
        }

    }

    private void detectBottomLayerSmells(final DependencyGraph graph) {

        logger.debug("Using '{}' algorithm to detect bottom layer cycles on vertex labels '{}' and edge labels '{}'.",
                bottomLayerCycleDetector.getAlgorithmName(), bottomLayerCycleDetector.getVertexLabels(), bottomLayerCycleDetector.getEdgeLabels());


        // Detect bottom layer cycles in each container separately
        // @todo: Instead of projecting the entire graph for each container (i.e., entire SC&D), a single projection that contains labels from all the containers in the graph might be used.
        for (final Container container : graph.getAllContainers()) {

            // Only dependsOn edges among this container's units are searched, so every cycle found
            // here lies inside one container.
            final Set<? extends Unit> units = container.getContainedUnits();
            final Graph subgraph = getSubgraph(graph, units);

            // The same detector is reused for each container, so its cycles are read before the
            // next container's run.
            bottomLayerCycleDetector.process(subgraph);

            for (final LinkedHashSet<Vertex> cycle : bottomLayerCycleDetector.getDetectedCycles()) {
                final LinkedHashSet<Component> elements = new LinkedHashSet<>(graph.traverse(g -> g.V(cycle)).toList(Component.class));
                final LCDSmell smell = LCDSmell.newInstance(graph, CDSmell.Shape.UNCLASSIFIED, elements);
                logger.trace("Detected bottom-layer cycle: {}", smell);
                cycles.add(smell);
            }

        }

    }

    private Graph getSubgraph(final DependencyGraph graph, final Set<? extends Unit> units) {
        final Set<? extends DependencyEdge> edges = graph.getEdgesBetweenNodes(units, DependencyEdge.class, "dependsOn");
        return graph.subgraph(edges);
    }


    /**
     * Builds a graph from only those edges that no other edge was inferred from.
     */
    DependencyGraph findTopLayer(final DependencyGraph graph) {
        final List<? extends DependencyEdge> topLayer = findTopLayerEdges(graph);
        return new DependencyGraph(graph.subgraph(topLayer));
    }

    /**
     * An edge is top-layer when it is not an infer source of any edge. Example: a container edge
     * inferred from two unit edges leaves just the container edge.
     */
    List<? extends DependencyEdge> findTopLayerEdges(final DependencyGraph graph) {
        final List<? extends DependencyEdge> edges = graph.getDependencyEdges();
        final Set<? extends DependencyEdge> nonTopLevelEdges = edges.stream().flatMap(e -> e.getInferSources().stream()).collect(Collectors.toSet());
        edges.removeIf(nonTopLevelEdges::contains);
        return edges;
    }

    /* Layers higher structures to lower structures. e.g, Container -> Unit
     * @todo: This part should probably be moved to the {@link DependencyGraph} class.
     */
    List<Set<? extends DependencyEdge>> findLayers(final DependencyGraph graph, final Collection<? extends DependencyEdge> edges) {
        // Index 0 holds the infer sources of the given edges, index 1 the sources of those, and so
        // on; the list is empty when the edges have none.
        final List<Set<? extends DependencyEdge>> inferredLevels = new ArrayList<>();
        findLayers(graph, edges, inferredLevels);
        return inferredLevels;
    }

    private void findLayers(final DependencyGraph graph, final Collection<? extends DependencyEdge> edges, final List<Set<? extends DependencyEdge>> inferredLevels) {
        final Set<? extends DependencyEdge> level = edges.stream().flatMap(e -> e.getInferSources(graph).stream()).collect(Collectors.toSet());
        // Recursion stops at the first level with no infer sources, so the list length equals the
        // number of inference levels below the given edges.
        if (!level.isEmpty()) {
            inferredLevels.add(level);
            findLayers(graph, level, inferredLevels);
        }
    }

    @Override
    public Set<LCDSmell> getDetectedSmells() {
        return cycles;
    }

}
