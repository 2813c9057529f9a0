/*
 * Strategy contract for classifying cyclic-dependency smells by shape. CyclicDependencyDetector
 * calls setDetectedCycles with its result set, then baseShapeDetection once for each cycle it
 * finds, then complexShapeDetection once on the whole graph.
 */
package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.CDSmell;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A shape detection algorithm for the {@link CyclicDependencyDetector}
 */
@MelteniaStrategyAlgorithm(
        name = "shape_detector",
        fullName = "Shape detector",
        type = MelteniaStrategyAlgorithm.Type.SHAPE_DETECTOR)
public interface IShapeDetectionAlgorithm extends MelteniaAlgorithm {

    /**
     * Returns the shape of one cycle from its components; the detector stores that shape in the
     * new smell.
     */
    CDSmell.Shape baseShapeDetection(final Set<? extends Component> elements);

    void complexShapeDetection(final DependencyGraph graph);

    Set<CDSmell> getChainShapes(final DependencyGraph graph, Map<Component, List<CDSmell>> cycleMap); // chains

    Set<CDSmell> getStarShapes(final DependencyGraph graph, Map<Component, List<CDSmell>> cycleMap); // stars

    Map<Component, List<CDSmell>> getTinyMap(List<CDSmell> smells); // tiny cycles

    Set<CDSmell> getCliqueShapes(final DependencyGraph graph, List<CDSmell> circleSmells); // cliques

    Set<CDSmell> getMultiShape(); // multi cycles

    /**
     * Receives the detector's result set at the start of each detect call, before any smell is
     * added to it.
     */
    void setDetectedCycles(final Set<CDSmell> cycles);

}
