/*
 * Spreads each dependency edge's line count across the number of distinct vertices that have an
 * affects edge into either of its endpoints, so lines shared by several of them are not counted in
 * full for each.
 */
package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;

import java.util.List;
import java.util.stream.Collectors;

@MelteniaStrategyAlgorithm(name = "SmellExtentByWeight", type = MelteniaStrategyAlgorithm.Type.ATD_FACTOR, fullName = "Smell extent (weighted by # smells overlapping)")
public class SmellExtentWeightedByOverlap extends SmellExtent {
    protected List<Integer> mapToSmellOverlap(List<? extends DependencyEdge> edges) {
        return edges.stream().map(e -> {
            // The count is cached on the edge under SmellExtentByWeight, so it is computed once
            // per edge and reused by later calls; it is floored at 1 to keep the division below
            // finite.
            if (!e.getPropertyKeys().contains("SmellExtentByWeight")) {
                int count = ((Long) e.getGraph()
                        .getRawTraversal()
                        .E(e.getElement())
                        .bothV()
                        .in("affects")
                        .dedup()
                        .count()
                        .tryNext()
                        .orElse(1L)).intValue();
                count = count > 0 ? count : 1;
                e.setProperty("SmellExtentByWeight", count);
            }
            return (Integer) e.getProperty("SmellExtentByWeight");
        }).collect(Collectors.toList());
    }

    @Override
    public int countDependencyLinesOfCode(List<? extends DependencyEdge> edges) {
        List<Integer> edgeExtension = mapToDependencyLinesOfCode(edges);
        List<Integer> edgeOverlap = mapToSmellOverlap(edges);
        assert edgeExtension.size() == edgeOverlap.size();
        float acc = 0;
        for (int i = 0; i < edgeOverlap.size(); i++) {
            float n = edgeExtension.get(i);
            float o = edgeOverlap.get(i);
            acc += n / o;
        }
        return Math.max(1, Math.round(acc));
    }
}
