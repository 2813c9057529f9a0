/*
 * Counts the edges that the dependency graph reports among each smell's affected components, or
 * among the units in the centre of a GC smell. The graph sits in a field only while
 * processInternal runs the base loop over the smells, so visit works only during that loop.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.GCSmell;

@MelteniaStrategyAlgorithm(name = "NumberOfEdges", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Number of edges")
public class NumberOfEdges extends SmellCharacteristic<Long> {

    private DependencyGraph graph;

    public NumberOfEdges() {
        super("NumberOfEdges", 0L, false);
    }

    @Override
    protected void processInternal(DependencyGraph graph) {
        this.graph = graph;
        super.processInternal(graph);
        this.graph = null;
    }

    @Override
    public Long visit(ArchitecturalSmell smell) {
        return graph.getNumberOfEdges(smell.getAffectedComponents());
    }

    @Override
    public Long visit(GCSmell smell) {
        return graph.getNumberOfEdges(smell.getCentre().getContainedUnits());
    }
}
