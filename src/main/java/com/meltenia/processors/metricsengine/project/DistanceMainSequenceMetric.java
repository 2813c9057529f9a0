package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.processors.metricsengine.MetricCalculationException;

/**
 * D (distance from the main sequence) metric, computed as |A + I - 1| from the average abstractness and
 * instability of the components. The closer the value is to 0 the better.
 */
@MelteniaStrategyAlgorithm(
        name = DistanceMainSequenceMetric.NAME,
        type = MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
        fullName = "Rigidity"
)
public class DistanceMainSequenceMetric extends AbstractProjectMetric<Long> {

    public final static String NAME = "RigidityMetric";

    public DistanceMainSequenceMetric() {
        super(NAME, 0L);
    }

    @Override
    public Long calculate(TemporalGraph graph)
      throws MetricCalculationException {
        // multiply by 100 to store it as a long (that's fine since we only need 2 digits)
        double instability = graph.getCurrentVersionComponentValues("InstabilityMetric", Double.class)
                .mapToDouble(Double::valueOf).average().orElse(0d);
        double abstractness = graph.getCurrentVersionComponentValues("AbstractnessMetric", Double.class)
                .mapToDouble(Double::valueOf).average().orElse(0d);

        // With no component values both averages are 0, so the distance is 1, stored as 100.
        double distance = Math.abs(instability + abstractness - 1);

        // Example: average instability 0.4 and abstractness 0.3 give |0.7 - 1| = 0.3, stored as
        // 30.
        return Math.round(distance * 100);
    }

}
