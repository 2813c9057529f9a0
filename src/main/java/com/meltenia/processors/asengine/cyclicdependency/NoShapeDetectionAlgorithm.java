/*
 * Shape strategy that classifies nothing: each cycle gets the UNCLASSIFIED shape, complex
 * detection does nothing, and each query returns an empty collection. With
 * CyclicDependencyDetector, the smells therefore all stay UNCLASSIFIED and no complex shapes are
 * added.
 */
package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.CDSmell;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No Shape detection
 */
@MelteniaStrategyAlgorithm(
        name = "NO_SHAPE",
        fullName = "No shape detection",
        type = MelteniaStrategyAlgorithm.Type.SHAPE_DETECTOR)
public class NoShapeDetectionAlgorithm implements IShapeDetectionAlgorithm {

    @Override
    public CDSmell.Shape baseShapeDetection(final Set<? extends Component> elements) {
        // No TINY shape
        return CDSmell.Shape.UNCLASSIFIED;
    }

    @Override
    public void complexShapeDetection(final DependencyGraph graph) {
        // Do not detect chains
    }

    @Override
    public Set<CDSmell> getChainShapes(final DependencyGraph graph, final Map<Component, List<CDSmell>> compSmellsMap) {
        // Set.of and Map.of give immutable empty collections, so a caller that tries to add to a
        // result gets UnsupportedOperationException.
        return Set.of();
    }

    @Override
    public Set<CDSmell> getStarShapes(final DependencyGraph graph, final Map<Component, List<CDSmell>> compSmellsMap) {
        return Set.of();
    }

    @Override
    public Map<Component, List<CDSmell>> getTinyMap(final List<CDSmell> smells) {
        return Map.of();
    }

    @Override
    public Set<CDSmell> getCliqueShapes(final DependencyGraph graph, final List<CDSmell> circleSmells) {
        return Set.of();
    }

    @Override
    public Set<CDSmell> getMultiShape() {
        return Set.of();
    }

    /**
     * The detector's result set is ignored, since nothing in this class reads it.
     */
    @Override
    public void setDetectedCycles(final Set<CDSmell> cycles) {
        // Do nothing
    }

}
