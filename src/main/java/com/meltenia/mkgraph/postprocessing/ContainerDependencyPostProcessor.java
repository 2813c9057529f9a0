/*
 * Turns a pluggable inference strategy's output into container-to-container dependency edges on
 * the graph. The injected strategy returns (source, target, originating edge) triplets. Each
 * triplet becomes a dependency from source to target, flagged as inferred and linked back to the
 * edge that caused it.
 */
package com.meltenia.mkgraph.postprocessing;

import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.google.inject.Inject;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Triplet;

public class ContainerDependencyPostProcessor implements IGraphPostProcessor {

    private static final Logger logger = LogManager.getLogger();
    private IContainerDependencyStrategy strategy;

    @Inject
    public ContainerDependencyPostProcessor(IContainerDependencyStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void process(DependencyGraph graph) {
        graph.setDirty();
        logger.debug("Calculating container dependencies using '{}'", strategy.getClass().getName());
        Set<Triplet<Container, Container, DependencyEdge>> triplets = strategy.inferDependencies(graph);
        for (Triplet<Container, Container, DependencyEdge> t : triplets) {
            // For example, a triplet (A, B, e) produced by DirectDependencyOnly calls
            // A.addDependency(B) and records e as an infer source of the returned edge.
            DependencyEdge depEdge = t.getValue0().addDependency(t.getValue1());
            depEdge.setInferred(true);
            depEdge.addInferSources(t.getValue2());
        }
    }

}
