/*
 * Computes a container's abstractness as the share of its top-level units whose construct type is
 * an abstraction. Units of unknown type are left out of both counts, and other components get 0.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Unit;

import java.util.concurrent.atomic.AtomicLong;

@MelteniaStrategyAlgorithm(name = AbstractnessMetric.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Abstractness")
public class AbstractnessMetric extends AbstractComponentMetric<Double> {
    public static final String NAME = "AbstractnessMetric";

    public AbstractnessMetric() {
        super(NAME, 0d, false);
    }

    @Override
    public Double visit(Container container) {
        // AtomicLong serves as a mutable counter the forEach lambda can change, since plain locals
        // must be effectively final.
        AtomicLong abstractions = new AtomicLong();
        AtomicLong totalClasses = new AtomicLong();

        container.getContainedUnits().stream()
                .filter(u -> !u.isNested())
                .map(Unit::getConstructType)
                        .filter(t -> t != ConstructType.UNKNOWN_TYPE)
                .forEach(t -> {
                    if (t.is(ConstructType.ABSTRACTION)) {
                        abstractions.incrementAndGet();
                    }
                    totalClasses.incrementAndGet();
                });

        // Example: four top-level units, one of unknown type and one abstraction, give 1 / 3 ≈
        // 0.333. With no known units the result is 0.0, which avoids dividing by zero.
        return totalClasses.get() == 0 ? defaultValue : abstractions.get() / ((double) totalClasses.get());
    }
}
