/*
 * Counts what a component directly holds: the contained elements of a container, or the nested
 * units of a unit. Functions get 0.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Unit;

@MelteniaStrategyAlgorithm(name = NumberOfContainedElements.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Number of contained elements")
public class NumberOfContainedElements extends AbstractComponentMetric<Integer> {
    public static final String NAME = "NumberOfChildren";

    public NumberOfContainedElements() {
        super(NAME, 0, false);
    }

    @Override
    public Integer visit(Container container) {
        return container.getContainedElements().size();
    }

    @Override
    public Integer visit(Unit unit) {
        return unit.getNestedUnits().size();
    }
}
