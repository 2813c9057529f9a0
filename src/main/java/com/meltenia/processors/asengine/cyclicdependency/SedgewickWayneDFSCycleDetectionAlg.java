package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Implementation of Cycle detection using the Sedgewick-Wayne Algorithm.
 */
@MelteniaStrategyAlgorithm(
        name = "SEDGEWICK_WAYNE",
        type = MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH,
        fullName = "Sedgewick-Wayne cycle detection")
public class SedgewickWayneDFSCycleDetectionAlg implements CycleDetectionAlgorithm {
    private static final Logger logger = LogManager.getLogger(SedgewickWayneDFSCycleDetectionAlg.class);
    /**
     * Membership, not a boolean per vertex; a vertex stays marked for the whole run, so each
     * vertex is expanded by depthFirstSearch at most once.
     */
    private Set<Vertex> marked; // marked[v] = has v been marked in DFS?
    /**
     * Holds exactly the vertices on the current recursion path: added on entry and removed on exit
     * of depthFirstSearch.
     */
    private HashSet<Vertex> stack; // vertices on the current DFS path
    private Map<Vertex, Vertex> edgeTo; // node-->parent dictionary (dfs search tree)
    private LinkedHashSet<LinkedHashSet<Vertex>> cycles; // All the identified cycles
    private Set<String> vertexLabels; // All the vertex labels that must be considered
    private Set<String> edgeLabels; // All the edge labels that must be considered

    /**
     * Default constructor of {@link SedgewickWayneDFSCycleDetectionAlg}
     */
    public SedgewickWayneDFSCycleDetectionAlg() {
    }

    /**
     * Constructor of {@link SedgewickWayneDFSCycleDetectionAlg}
     *
     * @param vertexLabels All the vertex labels that must be considered
     * @param edgeLabels All the edge labels that must be considered
     */
    public SedgewickWayneDFSCycleDetectionAlg(Set<String> vertexLabels, Set<String> edgeLabels) {
        this.vertexLabels = vertexLabels;
        this.edgeLabels = edgeLabels;
    }

    @Override
    public void process(Graph graph) {
        marked = new LinkedHashSet<>();
        stack = new LinkedHashSet<>();
        edgeTo = new LinkedHashMap<>();
        cycles = new LinkedHashSet<>();

        // Only the roots are filtered by vertexLabels. Vertices reached later through edges are
        // not checked against it.
        GraphTraversal<Vertex, Vertex> traversal =
                graph.traversal().V()
                        .hasLabel(P.within(vertexLabels))
                        .order()
                        .by("name");
        while (traversal.hasNext()) {
            Vertex node = traversal.next();
            // Each unmarked vertex starts a new DFS tree. Vertices already reached from an earlier
            // root are skipped.
            if (!marked.contains(node)) {
                depthFirstSearch(graph, node);
            }
        }

        // Only the working state is released. The cycles set is kept for getDetectedCycles until
        // the next process call replaces it.
        marked = null;
        stack = null;
        edgeTo = null;
    }

    private void depthFirstSearch(Graph graph, Vertex node) {
        marked.add(node);
        stack.add(node);

        GraphTraversal<Vertex, Vertex> traversal =
                graph.traversal().V(node)
                        .outE()
                        .hasLabel(P.within(edgeLabels))
                        .inV()
                        .order()
                        .by("name");

        while (traversal.hasNext()) {
            Vertex w = traversal.next();
            if (!marked.contains(w)) {
                edgeTo.put(w, node);
                depthFirstSearch(graph, w);
            } else if (stack.contains(w)) {
                LinkedHashSet<Vertex> elements = new LinkedHashSet<>();
                // Follows parent links from node back up to w. Example: path A→B→C with edge C→A
                // gives C, B, then A. A self-loop (node equals w) skips the loop and yields {w}.
                for (Vertex x = node; !x.equals(w); x = edgeTo.get(x)) {
                    elements.add(x);
                }
                elements.add(w);
                elements.add(node);

                // Set equality ignores order, so the same vertex set reached through another back
                // edge is stored once.
                cycles.add(elements);
            }
        }

        stack.remove(node);
    }

    /**
     * Set the vertices labels to be considered in the cycle detection
     *
     * @param vertexLabels All the vertices labels that must be considered
     */
    @Override
    public void setVertexLabels(String... vertexLabels) {
        this.vertexLabels = Set.of(vertexLabels);
    }

    /**
     * Set the edges labels to be considered in the cycle detection
     *
     * @param edgeLabels All the edges labels that must be considered
     */
    @Override
    public void setEdgeLabels(String... edgeLabels) {
        this.edgeLabels = Set.of(edgeLabels);
    }

    /**
     * Get all the edges labels to be considered in the cycle detection
     *
     * @return All the edges labels that must be considered
     */
    @Override
    public String[] getEdgeLabels() {
        return edgeLabels.toArray(new String[0]);
    }

    /**
     * Get all the vertices labels to be considered in the cycle detection
     *
     * @return All the vertices labels that must be considered
     */
    @Override
    public String[] getVertexLabels() {
        return vertexLabels.toArray(new String[0]);
    }

    /**
     * Return the list of all detected cycles
     *
     * @return the list of all detected cycles
     */
    @Override
    public LinkedHashSet<LinkedHashSet<Vertex>> getDetectedCycles() {
        // This is null before the first process call, and it is the internal set itself.
        return cycles;
    }
}
