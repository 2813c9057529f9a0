package com.meltenia.mkgraph.postprocessing;

import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.util.Set;

import org.javatuples.Triplet;

/**
 * This strategy interface defines how to infer dependencies between Container:s based on dependencies among their
 * children.
 */
public interface IContainerDependencyStrategy {

    /**
     * Infers dependencies between Container:s based on dependencies among their children.
     *
     * @param graph The input DependencyGraph.
     *
     * @return A set of (source Container, target Container, originating edge) triplets.
     */
    Set<Triplet<Container, Container, DependencyEdge>> inferDependencies(DependencyGraph graph);
}
