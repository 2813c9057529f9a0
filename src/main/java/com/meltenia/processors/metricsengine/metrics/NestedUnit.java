/*
 * Records whether each unit is nested inside another unit. Containers and functions get false.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Unit;

@MelteniaStrategyAlgorithm(name = NestedUnit.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Nested")
public class NestedUnit extends AbstractComponentMetric<Boolean> {
    public static final String NAME = "IsNested";

    public NestedUnit() {
        super(NAME, false, false);
    }

    @Override
    public Boolean visit(Unit unit) {
        return unit.isNested();
    }
}
