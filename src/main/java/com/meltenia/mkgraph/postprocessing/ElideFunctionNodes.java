/*
 * Collapses function-level call edges into dependencies between the units that implement those
 * functions. It then deletes every function vertex and marks the graph dirty.
 */
package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.Function;
import com.syncleus.ferma.AbstractElementFrame;

import java.util.ArrayList;

@MelteniaStrategyAlgorithm(type = MelteniaStrategyAlgorithm.Type.GRAPH_POST_PROCESSOR, name = "ElideFunctionNodes", fullName = "Elide function nodes")
public class ElideFunctionNodes implements IGraphPostProcessor {

    @Override
    public void process(DependencyGraph graph) {
        graph.getDependencyEdges().stream().filter(e -> e.getLabel().equals("invokes")).forEach(e -> {
            // The casts assume both ends of an invokes edge are functions; any other endpoint
            // throws ClassCastException.
            Function caller = (Function) e.getDependant();
            Function callee = (Function) e.getDependedUpon();
            DependencyEdge newDep = caller.getImplementingUnit().addDependency(callee.getImplementingUnit());

            // Locations already on the unit edge come first, followed by the invocation's, so
            // repeated calls between the same two units accumulate their locations.
            ArrayList<DependencyLocation> merge = new ArrayList<>();
            merge.addAll(newDep.getLocationList());
            merge.addAll(e.getLocationList());
            newDep.setLocationList(merge);

            e.remove();
        });
        graph.getAllFunctions().forEach(AbstractElementFrame::remove);
        graph.setDirty();
    }
}
