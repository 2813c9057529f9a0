package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

/**
 * A IGraphPostProcessor can manipulate an existing graph.
 */
public interface IGraphPostProcessor extends MelteniaAlgorithm {

    /**
     * Carry out a post-processing algorithm on a graph.
     *
     * @param graph DependencyGraph
     */
    void process(DependencyGraph graph);

    /**
     * Delegates to {@link #process(DependencyGraph)}, ignoring project and version.
     *
     * @see IGraphPostProcessor#process(DependencyGraph)
     */
    default void process(Project project, Version version, DependencyGraph graph) {
        // The default drops project and version. Implementations that need them must override this
        // method.
        process(graph);
    }
}
