/*
 * Records, for each unit, the containers it reaches across container boundaries. Every outgoing
 * dependency from a unit to a unit in a different container adds an afferent-container edge on the
 * source unit, and that edge is marked as inferred. Dependencies inside one container, or whose
 * target has no container, add nothing.
 */
package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(type = MelteniaStrategyAlgorithm.Type.GRAPH_POST_PROCESSOR, name = "CalculateAfferentEdges", fullName = "Calculate afferent edges")
public class AfferentEdgesPostProcessor implements IGraphPostProcessor {

    private static final Logger logger = LogManager.getLogger();

    @Override
    public void process(DependencyGraph graph) {
        logger.debug("Calculating afferent edges.");
        for (Unit u : graph.getAllUnits()) {
            Container uContainer = u.getContainer();
            // A unit outside any container has no boundary to cross, so all of its dependencies
            // are skipped.
            if (uContainer != null) {
                for (Unit d : u.getOutgoingDependencies()) {
                    Container dContainer = d.getContainer();
                    if (dContainer != null && !dContainer.equals(uContainer)) {
                        DependencyEdge afferentEdge = u.addAfferentContainer(d.getContainer());
                        afferentEdge.setInferred(true);
                    }
                }
            }
        }
    }
}
