/*
 * Reports a unit's coupling as the number of its outgoing dependencies. Containers and functions
 * keep the default 0 through the base fallback.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Unit;

@MelteniaStrategyAlgorithm(name = CouplingBetweenObjects.NAME, type = MelteniaStrategyAlgorithm.Type.METRIC, fullName = "Coupling between objects")
public class CouplingBetweenObjects extends AbstractComponentMetric<Long> {
    public static final String NAME = "CouplingBetweenObjects";

    public CouplingBetweenObjects() {
        super(NAME, 0l, false);
    }

    @Override
    public Long visit(Unit unit) {
        return (long) unit.getOutgoingDependencies().size();
    }
}
