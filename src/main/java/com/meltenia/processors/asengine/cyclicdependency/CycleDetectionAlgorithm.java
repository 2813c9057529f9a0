package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.processors.Processor;

import java.util.LinkedHashSet;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * An interface to represent algorithms that are expected to detect a graph search result by a {@link com.meltenia.processors.asengine.SmellDetector}.
 */
@MelteniaStrategyAlgorithm(
        name = "cycle_detector",
        fullName = "Cycle detector",
        type = MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH)
public interface CycleDetectionAlgorithm extends Processor<Graph>, MelteniaAlgorithm {

    /**
     * Vertex and edge labels limit which vertices a search visits and which edges it follows.
     */
    void setVertexLabels(String... vertexLabels);

    void setEdgeLabels(String... edgeLabels);

    String[] getEdgeLabels();

    String[] getVertexLabels();

    /**
     * Each inner set is one cycle, with its vertices in the order the search recorded them.
     */
    LinkedHashSet<LinkedHashSet<Vertex>> getDetectedCycles();

}
