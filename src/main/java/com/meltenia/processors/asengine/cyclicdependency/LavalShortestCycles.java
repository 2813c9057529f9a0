/*
 * Finds cycles in two steps. Tarjan's algorithm first groups the vertices into strongly connected
 * components. Each component above a size threshold is then split into shortest cycles by a
 * breadth-first search from each of its vertices, and smaller components are reported whole. The
 * vertex and edge labels live in the inner SCC algorithm, so the setters, the subgraph filter and
 * the search all read the same labels.
 */
package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

@MelteniaStrategyAlgorithm(
        name = "LAVAL",
        fullName = "Laval-Falleri cycle detection",
        type = MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH)
public class LavalShortestCycles implements CycleDetectionAlgorithm {
    /**
     * Parent value of the search root; the walk back along parent links stops when it reaches this
     * value.
     */
    private static final Object EMPTY = new Object();
    private static final String BFS_PARENT = "BFS_PARENT";

    private TarjanSCCAlgorithm sccAlgorithm;
    private LinkedHashSet<LinkedHashSet<Vertex>> detectedCycles;
    /**
     * Stays 0 with the no-argument constructor, so in that case every non-empty component is
     * split.
     */
    private int minimumSCCSizeToSplit;

    private LinkedHashSet<LinkedHashSet<Vertex>> SCCs;

    @Inject
    public LavalShortestCycles() {
        this.sccAlgorithm = new TarjanSCCAlgorithm();
    }

    public LavalShortestCycles(final Set<String> vertexLabels, final Set<String> edgeLabels) {
        this(vertexLabels, edgeLabels, 2);
    }

    public LavalShortestCycles(final Set<String> vertexLabels, final Set<String> edgeLabels, final int minimumSCCSizeToSplit) {
        this.sccAlgorithm = new TarjanSCCAlgorithm(vertexLabels, edgeLabels);
        this.minimumSCCSizeToSplit = minimumSCCSizeToSplit;
    }

    @Override
    public void process(final Graph graph) {

        detectedCycles = new LinkedHashSet<>();
        // Cleared first, so a failing SCC run leaves no components from an earlier graph.
        SCCs = null;

        sccAlgorithm.process(graph);
        SCCs = sccAlgorithm.getDetectedCycles();

        for (final LinkedHashSet<Vertex> scc : SCCs) {
            // With threshold 2, a two-vertex mutual dependency is kept as one cycle, while a
            // three-vertex component goes to the shortest-cycle search.
            if (scc.size() > minimumSCCSizeToSplit) {
                final Graph sccSubgraph = getSubgraph(graph, scc);
                final LinkedHashSet<LinkedHashSet<Vertex>> cycles = getShortestCycles(sccSubgraph);
                detectedCycles.addAll(cycles);
            }
            else {
                detectedCycles.add(scc);
            }
        }

    }


    private Graph getSubgraph(final Graph graph, final LinkedHashSet<Vertex> scc) {
        // Some vertices might have the same edge labels which are incorrect for the current scc subgraph
        // Following commands ensures all outgoing edges from the scc vertices are also strictly traversed only within the scc
        final Set<Edge> edges = graph.traversal().V(scc).outE(getEdgeLabels()).where(__.inV().is(P.within(scc))).where(__.outV().is(P.within(scc))).toSet();
        // Builds a separate graph from only these edges and their endpoints, so the search cannot
        // leave the component.
        return (Graph) graph.traversal().E(edges).subgraph("sg").cap("sg").next();
    }

    protected LinkedHashSet<LinkedHashSet<Vertex>> getShortestCycles(final Graph scc) {

        final LinkedHashSet<LinkedHashSet<Vertex>> cycles = new LinkedHashSet<>();

        // Each vertex with a wanted label becomes a search root, taken in name order so the cycles
        // come out in a stable order.
        scc.traversal().V().hasLabel(P.within(getVertexLabels())).order().by("name").forEachRemaining(v -> {

            final Set<Vertex> visited = new HashSet<>();
            // Predecessors of the root: reaching any of them closes a cycle back to the root, and
            // the search stops early once all of them are found.
            final Set<Vertex> incoming = scc.traversal().V(v).in(getEdgeLabels()).toSet();

            v.property(BFS_PARENT, EMPTY);
            final Queue<Vertex> q = new LinkedList<>();
            q.add(v);

            while (incoming.size() > 0 && !q.isEmpty()) {
                final Vertex p = q.poll();

                final Set<Vertex> outgoing = scc.traversal().V(p).out(getEdgeLabels()).toSet();

                for (final Vertex y : outgoing) {
                    // A vertex keeps the first parent it is given, so parent links trace a
                    // shortest path from v; a self-loop leaves p's parent as it is.
                    if (!visited.contains(y) && !q.contains(y) && !y.equals(p)) {
                        y.property(LavalShortestCycles.BFS_PARENT, p);
                        q.add(y);
                    }

                    if (incoming.contains(y)) {
                        final LinkedHashSet<Vertex> cycle = new LinkedHashSet<>();
                        Object i = y;
                        while (i != EMPTY) {
                            cycle.add((Vertex) i);
                            // Walks parent links from y back to the root. For A→B→C→A with root A:
                            // popping A gives B parent A, and popping B gives C parent B. C is a
                            // predecessor of A, so the walk yields {C, B, A}.
                            i = ((Vertex) i).value(LavalShortestCycles.BFS_PARENT);
                        }

                        // Set equality ignores order, so the same cycle found again from root B or
                        // C is not added a second time.
                        cycles.add(cycle);
                        // Each predecessor yields at most one cycle per root, the one along the
                        // breadth-first path to it.
                        incoming.remove(y);
                    }
                }

                visited.add(p);
            }

        });

        return cycles;
    }

    @Override
    public void setVertexLabels(final String... vertexLabels) {
        sccAlgorithm.setVertexLabels(vertexLabels);
    }

    @Override
    public void setEdgeLabels(final String... edgeLabels) {
        sccAlgorithm.setEdgeLabels(edgeLabels);
    }

    @Override
    public String[] getEdgeLabels() {
        return sccAlgorithm.getEdgeLabels();
    }

    @Override
    public String[] getVertexLabels() {
        return sccAlgorithm.getVertexLabels();
    }

    @Override
    public LinkedHashSet<LinkedHashSet<Vertex>> getDetectedCycles() {
        return detectedCycles;
    }

    /**
     * Null before the first process call.
     */
    public LinkedHashSet<LinkedHashSet<Vertex>> getStronglyConnectedComponents() {
        return this.SCCs;
    }
}
