package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

import java.util.LinkedHashSet;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.Path;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Implementation of Cycle detection using the Tinkerpop Algorithm.
 * This algorithm uses the native Gremlin API for cycle detection
 */
@MelteniaStrategyAlgorithm(
        name = "TINKERPOP",
        type = MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH,
        fullName = "Tinkerpop cycle detection")
public class TinkerPopCycleDetectionAlg implements CycleDetectionAlgorithm {
    private LinkedHashSet<LinkedHashSet<Vertex>> cycles;
    private String[] vertexLabels = new String[0]; // All the vertex labels that must be considered
    private String[] edgeLabels = new String[0]; // All the edge labels that must be considered

    /**
     * Return the list of all detected cycles
     *
     * @return the list of all detected cycles
     */
    @Override
    public LinkedHashSet<LinkedHashSet<Vertex>> getDetectedCycles() {
        return cycles;
    }

    @Override
    public void process(Graph graph) {
        cycles = new LinkedHashSet<>();

        // Walks outgoing edges with the given labels along simple paths from every vertex a with
        // the given labels, then keeps a path only when one more outgoing hop with those edge
        // labels reaches a again.
        GraphTraversal<Vertex, Path> traversal =
                graph.traversal().V().hasLabel(P.within(vertexLabels))
                        .as("a")
                        .repeat(__.out(edgeLabels).simplePath())
                        .emit(__.loops().is(P.gt(0)))
                        .out(edgeLabels)
                        .where(P.eq("a"))
                        .path()
                        .dedup()
                        .by(__.unfold().order().by(T.id).dedup().fold());

        traversal.forEachRemaining(path -> {
            LinkedHashSet<Vertex> cycle = new LinkedHashSet<>();
            // The path starts and ends at a, and the set keeps that vertex only once, in path
            // order.
            for (Object o: path) {
                if (o instanceof Vertex)
                    cycle.add((Vertex) o);
            }
            cycles.add(cycle);
        });
    }

    /** Set the vertices labels to be considered in the cycle detection
     *
     * @param vertexLabels All the vertices labels that must be considered
     */
    @Override
    public void setVertexLabels(String... vertexLabels) {
        this.vertexLabels = vertexLabels;
    }

    /**
     * Set the edges labels to be considered in the cycle detection
     * @param edgeLabels All the edges labels that must be considered
     */
    @Override
    public void setEdgeLabels(String... edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    /**
     * Get all the edges labels to be considered in the cycle detection
     * @return All the edges labels that must be considered
     */
    @Override
    public String[] getEdgeLabels() {
        return edgeLabels;
    }

    /**
     * Get all the vertices labels to be considered in the cycle detection
     * @return All the vertices labels that must be considered
     */
    @Override
    public String[] getVertexLabels() {
        return vertexLabels;
    }
}
