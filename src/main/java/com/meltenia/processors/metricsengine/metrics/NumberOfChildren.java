/*
 * Counts a unit's direct children: the vertices linked to it by incoming parent, implementation or
 * include edges. Other components get 0.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Unit;

@MelteniaStrategyAlgorithm(name = NumberOfChildren.NAME, type = MelteniaStrategyAlgorithm.Type.METRIC, fullName = "Number of children")
public class NumberOfChildren extends AbstractComponentMetric<Long> {
    public static final String NAME = "NumberOfChildren";

    public NumberOfChildren() {
        super(NAME, 0l, false);
    }

    @Override
    public Long visit(Unit unit) {
        // count() counts one traverser per incoming edge, so a vertex linked by two of these
        // labels counts twice.
        return unit.getRawTraversal().V(unit.getElement()).in("isChildOf", "isImplementationOf", "includes").count().next();
    }
}
