/*
 * Deletes every edge whose source and target are the same vertex, working directly on the
 * underlying graph.
 */
package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.P;

@MelteniaStrategyAlgorithm(type = MelteniaStrategyAlgorithm.Type.GRAPH_POST_PROCESSOR, name = "RemoveSelfLoops", fullName = "Remove self loops")
public class SelfLoopsPostProcessor implements IGraphPostProcessor {

    private static final Logger logger = LogManager.getLogger();

    @Override
    public void process(DependencyGraph graph) {
        logger.debug("Removing self loops.");
        // Edge b is an out-edge of a's target; b equals a only when a leaves and enters one
        // vertex, and that edge is dropped.
        graph.getBaseGraph().traversal().V().outE().as("a").inV().outE().as("b").where("a", P.eq("b")).drop().iterate();
    }
}
