/*
 * Runs the graph library's PageRank vertex program twice, first over unit vertices along
 * dependency edges, then over container vertices along container afferent edges. The ranks are
 * written as a property on the original graph. With edge explosion on, each weighted edge is first
 * copied so its weight counts as that many parallel edges. The copies are removed afterwards,
 * whether the run succeeds or fails. Components are not visited one by one here, so every score
 * comes from the vertex programs.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.processors.metricsengine.MetricCalculationException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.ranking.pagerank.PageRankVertexProgram;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;

@MelteniaStrategyAlgorithm(name = PageRank.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Page rank")
public class PageRank extends AbstractComponentMetric<Double> {
    private static final Logger logger = LogManager.getLogger(PageRank.class);
    public static final String NAME = "PageRank";

    /**
     * One worker per available processor is given to each graph computation.
     */
    private final int cores = Runtime.getRuntime().availableProcessors();
    private boolean withEdgeExplosion;

    /**
     * Edges captured by explode; implode walks them to find their copies, then clears the field.
     */
    List<? extends DependencyEdge> originalEdges;

    public PageRank() {
        this(false);
    }

    public PageRank(boolean withEdgeExplosion) {
        super(NAME, 0d, false);
        this.withEdgeExplosion = withEdgeExplosion;
    }
    @Override
    protected void processInternal(DependencyGraph graph) {
        // Both programs store their rank under the property named NAME and differ only in the edge
        // label they follow.
        Function<String, PageRankVertexProgram> programSupplier =
                edgeLabel -> PageRankVertexProgram.build()
                .property(NAME)
                .edges(__.outE(edgeLabel).asAdmin())
                .create(graph.getBaseGraph());

        PageRankVertexProgram unitProgram = programSupplier.apply("dependsOn");
        PageRankVertexProgram containerProgram = programSupplier.apply("containerIsAfferentOf");

        try {
            // Explosion has to happen before either computation, so the copied edges weigh into
            // both runs.
            if (withEdgeExplosion) {
                explode(graph);
            }

            // ResultGraph.ORIGINAL writes the ranks back onto the graph's own vertices instead of
            // a separate result graph.
            Future<ComputerResult> unitFuture = graph.getBaseGraph()
                    .compute()
                    .workers(cores)
                    .vertices(
                            __.hasLabel("unit")
                    )
                    .result(GraphComputer.ResultGraph.ORIGINAL)
                    .program(unitProgram)
                    .submit();

            // Waiting here keeps the two runs sequential, so the container run never overlaps the
            // unit run.
            unitFuture.get();

            Future<ComputerResult> containerFuture = graph.getBaseGraph()
                    .compute()
                    .workers(cores)
                    .vertices(
                            __.hasLabel("container")
                    )
                    .result(GraphComputer.ResultGraph.ORIGINAL)
                    .program(containerProgram)
                    .submit();

            containerFuture.get();

            // The copies are removed only after both runs have finished, since both traverse them.
            if (withEdgeExplosion) {
                implode(graph);
            }


        } catch (InterruptedException | ExecutionException e) {
            // The copies are removed on a failed run too, so they never stay in the graph.
            if (withEdgeExplosion) {
                implode(graph);
            }
            // Cleanup runs before the rethrow, so a failed run leaves only the original edges.
            throw new MetricCalculationException("VertexProgram concurrency exception", e);
        }
    }

    void explode(DependencyGraph graph) {
        this.originalEdges = graph.getFramedEdgesList(DependencyEdge.class);
        for (DependencyEdge dependencyEdge : originalEdges) {
            Edge e = ((Edge) dependencyEdge.getElement());
            // An edge's weight decides how many copies it gets. For example, weight 3 adds 2
            // copies, giving 3 parallel edges with the original. A weight of 1 or less adds none.
            int weight = e.value("Weight");

            // we already have 1 edges so add weight -1
            for (int i = 0; i < weight - 1; i++) {
                Edge newEdge = e.outVertex().addEdge(e.label(), e.inVertex());
                for (String key : e.keys()) {
                    // The copy carries every property of the original, so the vertex program sees
                    // it as the same kind of edge.
                    newEdge.property(key, e.value(key));
                }
                // The weight -1 marks the edge as a copy; implode finds copies by this marker.
                newEdge.property("Weight", -1);
            }
        }
    }

    void implode(DependencyGraph graph) {
        // This lets implode run safely when explode never ran or its copies were already removed.
        if (originalEdges == null) return;

        for (DependencyEdge dependencyEdge : originalEdges) {

            // Drops every edge with the same label and endpoints as the original that carries the
            // -1 marker, so the original edge stays.
            graph.getRawTraversal()
                    .E()
                    .hasLabel(dependencyEdge.getLabel())
                    .has("Weight", -1)
                    .where(__.outV().is(dependencyEdge.getDependant().getElement()))
                    .where(__.inV().is(dependencyEdge.getDependedUpon().getElement()))
                    .drop().iterate();
        }
        // Clearing the list makes a second implode do nothing.
        originalEdges = null;
    }
}
