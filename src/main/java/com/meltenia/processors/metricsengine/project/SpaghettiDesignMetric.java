/*
 * Scores the dependency density of the current version as a whole percentage. It counts
 * containerIsAfferentOf edges over containers. When there are no such edges or no containers, it
 * uses dependsOn edges over units instead. With no version or an empty graph it returns 0.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.MetricCalculationException;

import java.util.Optional;

@MelteniaStrategyAlgorithm(
  name = SpaghettiDesignMetric.NAME,
  type = MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
  fullName = "Spaghetti Design"
)
public class SpaghettiDesignMetric extends AbstractProjectMetric<Long> {

    public final static String NAME = "SpaghettiDesign";

    public SpaghettiDesignMetric() {
        super(NAME, 0L);
    }

    @Override
    public Long calculate(TemporalGraph graph)
            throws MetricCalculationException {
        Optional<Version> version = graph.getVersion();

        if(version.isEmpty())
            return defaultValue;

        DependencyGraph dg = version.get().getDependencyGraph();

        if(dg == null || dg.isEmpty())
            return defaultValue;

        long edges = dg.getDependencyEdges().stream()
                       .map(MelteniaEdge::getLabel)
                       .filter(l -> l.equals("containerIsAfferentOf"))
                       .count();
        long vertices = dg.getAllContainers().size();

        if(edges > 0 && vertices > 0) {
            return calculate(edges, vertices);
        } else {
            // fall back to unit-level dependencies when there are no container dependencies
            edges = dg.getDependencyEdges().stream()
                      .map(MelteniaEdge::getLabel)
                      .filter(l -> l.equals("dependsOn"))
                      .count();
            vertices = dg.getAllUnits().size();
            return calculate(edges, vertices);
        }
    }

    /**
     * Divides edges by twice the square root of the vertex count, then by the square root of the
     * maximum undirected edge count, scaled by 100. For 10 vertices and 20 edges: maxEdges = 45,
     * density = 20 / 6.32 ≈ 3.16, and 316 / 6.71 ≈ 47.1 rounds to 47.
     */
    private static long calculate(long edges, long vertices) {
        long maxEdges = vertices * (vertices - 1) / 2;

        double density = edges / (2.0 * Math.sqrt(vertices));
        return Math.round((density * 100) / Math.sqrt(maxEdges));
    }

}
