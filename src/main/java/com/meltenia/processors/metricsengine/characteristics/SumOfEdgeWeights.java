/*
 * Sums, per smell, the weights of dependency edges whose two ends are both affected components.
 * For a GC smell it instead returns the centre's LinesOfCode property, or 0 when that property is
 * missing. The annotation marks the algorithm as not enabled.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.GCSmell;
import com.syncleus.ferma.AbstractVertexFrame;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Vertex;

@MelteniaStrategyAlgorithm(name = "SumOfEdgeWeights", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Sum of weights of smell edges", enabled = false)
public class SumOfEdgeWeights extends SmellCharacteristic<Long> {

    public SumOfEdgeWeights() {
        super("SumOfEdgeWeights", 0L, false);
    }

    @Override
    public Long visit(ArchitecturalSmell smell) {
        Set<Vertex> affectedVertices = smell.getAffectedComponents().stream()
                .map(AbstractVertexFrame::getElement)
                .collect(Collectors.toSet());
        // Starts from the affected vertices, follows outgoing edges of every dependency label and
        // keeps an edge only if its target is affected too. So A→B weighing 3 and B→A weighing 2
        // add up to 5, while A→C with C unaffected is left out.
        return smell
                .getGraph()
                .traverse(
                        g -> g.V(affectedVertices)
                                .outE(DependencyEdge.LABEL.all())
                                .where(__.inV().is(P.within(affectedVertices)))
                )
                .toSet(DependencyEdge.class)
                .stream()
                .mapToLong(DependencyEdge::getWeight)
                .sum();
    }

    @Override
    public Long visit(GCSmell smell) {
        // The cast requires the stored property to be a Long.
        return (Long) smell
                .getCentre()
                .tryGetProperty("LinesOfCode")
                .orElse(0L);
    }
}
