/*
 * Computes a container's instability as its efferent units divided by the sum of its afferent and
 * efferent units. Units and functions get 0.0.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;

@MelteniaStrategyAlgorithm(name = InstabilityMetric.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Instability")
public class InstabilityMetric extends AbstractComponentMetric<Double> {
    public static final String NAME = "InstabilityMetric";

    public InstabilityMetric() {
        this(NAME);
    }

    /**
     * Lets a caller store the same calculation under a different property name.
     */
    public InstabilityMetric(String name) {
        super(name, 0.0, false);
    }

    @Override
    public Double visit(Container container) {

        int fanIn = container.getAfferentUnits().size();
        int fanOut = container.getEfferentUnits().size();

        double instability = 0.0;
        // Example: 3 afferent and 1 efferent units give 1 / 4 = 0.25. A container with neither
        // keeps 0.0 rather than dividing by zero.
        if (fanIn + fanOut > 0) {
            instability = (double) fanOut / (fanIn + fanOut);
        }

        return instability;
    }
}
