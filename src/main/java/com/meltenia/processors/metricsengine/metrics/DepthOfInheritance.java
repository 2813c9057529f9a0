/*
 * Measures depth of inheritance as the longest chain of parent, implementation or include links
 * leading out of a unit. Other kinds of component get 0.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Unit;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;

@MelteniaStrategyAlgorithm(name = DepthOfInheritance.NAME, type = MelteniaStrategyAlgorithm.Type.METRIC, fullName = "Depth of Inheritance")
public class DepthOfInheritance extends AbstractComponentMetric<Long> {
    public static final String NAME = "DepthOfInheritance";

    public DepthOfInheritance() {
        super(NAME, 0l, false);
    }

    @Override
    public Long visit(Unit unit) {
        String[] labels = {"isChildOf", "isImplementationOf", "includes"};
        // The traversal follows the three labels outward until it reaches a vertex with none left.
        // Each path's vertex count minus one gives its edge count, and the longest one wins. For
        // example, A→B→C gives 3 − 1 = 2. A unit with no such edges yields no paths and gets 0.
        return unit.getGraph().getRawTraversal().V(unit.getElement())
                .repeat(__.out(labels))
                .until(__.out(labels).count().is(0))
                .path()
                .toStream()
                .filter(p -> !p.isEmpty())
                .mapToLong(p -> p.size() - 1)
                .max()
                .orElse(defaultValue);
    }
}
