package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/** This class contains the implementation of the algorithm to calculate strongly connected
 * components of a Directed Graph. */
@MelteniaStrategyAlgorithm(
        name = "TARJAN_SCC",
        type = MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH,
        fullName = "Tarjan strongly connected components")
public class TarjanSCCAlgorithm implements CycleDetectionAlgorithm {
    /**
     * Tarjan bookkeeping lives in vertex properties on the graph itself, so the graph must accept
     * property writes while process runs.
     */
    private static final String LOWLINK = "lowlink";
    private static final String SCCINDEX = "sccindex";
    private static final String ONSTACK = "onstack";
    private int index;
    private Stack<Vertex> stack;
    private LinkedHashSet<LinkedHashSet<Vertex>> stronglyConnectedComponents;
    private Set<String> vertexLabels;
    private Set<String> edgeLabels;

    /**
     * Default constructor of {@link TarjanSCCAlgorithm}
     */
    public TarjanSCCAlgorithm() {
    }

    /** Constructor of {@link TarjanSCCAlgorithm}
     *
     * @param vertexLabels All the vertex labels that must be considered
     * @param edgeLabels All the edge labels that must be considered
     */
    public TarjanSCCAlgorithm(Set<String> vertexLabels, Set<String> edgeLabels) {
        this.vertexLabels = vertexLabels;
        this.edgeLabels = edgeLabels;
    }

    /**
     * Execute the Tarjan DFS approach for calculation of
     * SCC (Strongly Connected Component)
     */
    @Override
    public void process(Graph graph) {
        // The properties are dropped first so that leftovers from an earlier run do not make
        // vertices look already visited.
        reset(graph);
        stronglyConnectedComponents = new LinkedHashSet<>();

        // Get all the Vertices to be considered, ordered by vertex name
        GraphTraversal<Vertex, Vertex> traversal =
                graph.traversal().V()
                        .hasLabel(P.within(vertexLabels))
                        .order()
                        .by("name");
        while (traversal.hasNext()) {
            Vertex v = traversal.next();
            // The presence of SCCINDEX is the visited mark.
            if (!v.property(SCCINDEX).isPresent()) {
                stronglyConnected(graph, v);
            }
        }

        // Clears the working properties again. The results keep only Vertex references.
        reset(graph);
    }

    /**
     * Implementation of the DFS approach for SCC
     *
     * @param v starting vertex to compute the strongly connection component
     */
    private void stronglyConnected(Graph graph, Vertex v) {
        // Indices are given in discovery order starting at 0, and lowlink starts equal to the
        // index.
        v.property(SCCINDEX, index);
        v.property(LOWLINK, index);
        index++;
        stack.push(v);
        v.property(ONSTACK, true);
        // Neighbours are filtered by vertexLabels as well. If edgeLabels is empty, out() with no
        // labels follows every outgoing edge.
        GraphTraversal<Vertex, Vertex> traversal =
                graph.traversal().V(v)
                        .hasLabel(P.within(vertexLabels))
                        .order()
                        .by("name")
                        .out(getEdgeLabels())
                        .hasLabel(P.within(vertexLabels))
                        .order()
                        .by("name");

        while (traversal.hasNext()) {
            Vertex w = traversal.next();
            if (!w.property(SCCINDEX).isPresent()) {
                stronglyConnected(graph, w);
                // Tree edge: once the child finishes, its lowlink propagates upward.
                v.property(
                        LOWLINK,
                        Math.min(((Integer) v.value(LOWLINK)), ((Integer) w.value(LOWLINK))));
            } else if ((boolean) w.value(ONSTACK)) {
                // w is still on the stack and so lies in the SCC being built. A visited vertex off
                // the stack belongs to a finished SCC and is ignored.
                v.property(
                        LOWLINK,
                        Math.min(((Integer) v.value(LOWLINK)), ((Integer) w.value(SCCINDEX))));
            }
        }

        Vertex w;
        // v is the root of an SCC, and everything above it on the stack belongs to that SCC.
        if (v.value(LOWLINK).equals(v.value(SCCINDEX))) {
            // Save the SCC discovered
            LinkedHashSet<Vertex> scc = new LinkedHashSet<>();
            // The stack holds the same instances that were pushed, so the reference check stops
            // exactly at v.
            do {
                w = stack.pop();
                w.property(ONSTACK, false);
                scc.add(w);
            } while (w != v);
            // Single-vertex components are dropped, including a vertex with a self-loop.
            if (scc.size() > 1) {
                stronglyConnectedComponents.add(scc);
            }
        }
    }

    /** Set the vertices labels to be considered in the cycle detection
     *
     * @param vertexLabels All the vertices labels that must be considered
     */
    @Override
    public void setVertexLabels(String... vertexLabels) {
        // Set.of throws on null or duplicate labels.
        this.vertexLabels = Set.of(vertexLabels);
    }

    /**
     * Set the edges labels to be considered in the cycle detection
     * @param edgeLabels All the edges labels that must be considered
     */
    @Override
    public void setEdgeLabels(String... edgeLabels) {
        this.edgeLabels = Set.of(edgeLabels);
    }

    /**
     * Get all the edges labels to be considered in the cycle detection
     * @return All the edges labels that must be considered
     */
    @Override
    public String[] getEdgeLabels() {
        return edgeLabels.toArray(String[]::new);
    }

    /**
     * Get all the vertices labels to be considered in the cycle detection
     * @return All the vertices labels that must be considered
     */
    @Override
    public String[] getVertexLabels() {
        return vertexLabels.toArray(String[]::new);
    }

    /**
     * Return the list of all detected cycles
     * @return the list of all detected cycles
     */
    @Override
    public LinkedHashSet<LinkedHashSet<Vertex>> getDetectedCycles() {
        // This is null before the first process call.
        return stronglyConnectedComponents;
    }

    /**
     * Reset all the values and set index to 0
     */
    private void reset(Graph g) {
        stack = new Stack<>();
        index = 0;
        g.traversal().V().properties(LOWLINK, SCCINDEX, ONSTACK).drop().iterate();
    }
}
