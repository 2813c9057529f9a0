/*
 * Turns the vertex cycles found by one or more cycle-search algorithms into cyclic-dependency
 * smells on a dependency graph, and classifies each smell with a shape algorithm. detect first
 * hands the shape algorithm a fresh result set. It then fills that set cycle by cycle, giving each
 * cycle a base shape. Only after every algorithm has run does it ask for complex shapes over the
 * whole graph.
 */
package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * The implementation of {@link SmellDetector} for detecting {@link com.meltenia.data.smells.CDSmell}s.
 * The implementation relies on {@link CycleDetectionAlgorithm} to find cycles in the {@link DependencyGraph}.
 */
@MelteniaStrategyAlgorithm(
        name = "CD",
        fullName = "Cyclic dependency",
        type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR)
public class CyclicDependencyDetector implements SmellDetector<CDSmell> {

    /**
     * Null until detect first runs; each call to detect replaces it with a new set.
     */
    private Set<CDSmell> detectedSmells;
    private final CycleDetectionAlgorithm[] cycleDetectionAlg;
    private IShapeDetectionAlgorithm shapeDetectionAlgorithm;

    @Inject
    public CyclicDependencyDetector(final IShapeDetectionAlgorithm shapeDetector, final CycleDetectionAlgorithm... algorithms) {
        this.cycleDetectionAlg = algorithms;
        this.shapeDetectionAlgorithm = shapeDetector;
    }

    public CyclicDependencyDetector(final CycleDetectionAlgorithm... algorithms) {
        this(new ShapeDetectionAlgorithm(), algorithms);
    }

    public CyclicDependencyDetector() {
        // The default search covers unit and container vertices joined by dependsOn and
        // containerIsAfferentOf edges.
        this(new ShapeDetectionAlgorithm(), new SedgewickWayneDFSCycleDetectionAlg(Set.of("unit", "container"), Set.of("dependsOn", "containerIsAfferentOf")));
    }

    @Override
    public void detect(final DependencyGraph graph) {

        detectedSmells = new LinkedHashSet<>();
        // The set is handed over while still empty. The loop below fills this same set object
        // before complexShapeDetection is called.
        shapeDetectionAlgorithm.setDetectedCycles(detectedSmells);

        for (final CycleDetectionAlgorithm alg : cycleDetectionAlg) {
            alg.process(graph.getBaseGraph());

            // get the list of detected cycles, convert them to list of components and create a new CD object if not duplicate
            for (final LinkedHashSet<Vertex> cycle : alg.getDetectedCycles()) {
                // Maps the cycle's vertices back to Component objects of the dependency graph, in
                // the order the traversal yields them.
                final LinkedHashSet<Component> elements = new LinkedHashSet<>(graph.traverse(g -> g.V(cycle)).toList(Component.class));
                final CDSmell.Shape shapeType = shapeDetectionAlgorithm.baseShapeDetection(elements);// detect base shapes
                final CDSmell smell = CDSmell.newInstance(graph, shapeType, elements);
                // Because this is a set, a smell equal to one found earlier, for example by a
                // second algorithm, is kept only once.
                detectedSmells.add(smell);
            }

        }

        // Complex shape detection
        shapeDetectionAlgorithm.complexShapeDetection(graph);

    }

    @Override
    public Set<CDSmell> getDetectedSmells() {
        return detectedSmells;
    }

    public CycleDetectionAlgorithm[] getCycleDetectionAlgorithms() {
        return cycleDetectionAlg;
    }

    /**
     * The new algorithm is used from the next detect call.
     */
    public void setShapeDetectionAlgorithm(final IShapeDetectionAlgorithm shapeDetectionAlgorithm) {
        this.shapeDetectionAlgorithm = shapeDetectionAlgorithm;
    }

}
