/*
 * Strips dependency locations that only reflect a child using its parent in the hierarchy. For
 * each hierarchy edge it looks up a dependsOn edge from the child side to the parent and drops a
 * leading USE location. It deletes the edge once no locations remain and logs how many edges it
 * changed.
 */
package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.graphs.depend.HierarchyEdge;

import java.util.List;
import java.util.Optional;

@MelteniaStrategyAlgorithm(type = MelteniaStrategyAlgorithm.Type.GRAPH_POST_PROCESSOR, name = "RemoveRedundantDepAndHierEdges", fullName = "Remove redundant dependency edges")
public class RemoveRedundantDepAndHierEdges implements IGraphPostProcessor {

    @Override
    public void process(DependencyGraph graph) {
        long removedSpuriousDeps = 0;

        for (HierarchyEdge he : graph.getHierarchyEdges()) {
            Optional<DependencyEdge> edge = graph.findEdge(he.getChildren(), he.getParent(), "dependsOn", DependencyEdge.class);
            if (edge.isPresent()) {
                List<DependencyLocation> locationList = edge.get().getLocationList();

                // TODO: We only consider one location, which is not always correct.
                if (locationList.size() > 0 && locationList.get(0).getSourceType() == DependencySourceType.USE) {
                    locationList.remove(0);
                    // For example, [USE, CALL] becomes [CALL] and the edge stays, while [USE]
                    // leaves nothing and the edge is removed.
                    if (locationList.isEmpty()) {
                        edge.get().remove();
                    } else {
                        edge.get().setLocationList(locationList);
                    }
                    removedSpuriousDeps++;
                }
            }
        }
        logger.debug("Removed {} spurious dependencies caused by hierarchy using.", removedSpuriousDeps);
    }
}
