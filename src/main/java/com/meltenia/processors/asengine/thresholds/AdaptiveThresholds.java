package com.meltenia.processors.asengine.thresholds;

import java.util.List;
import java.util.Map;

/**
 * Derives the per-level thresholds for one metric from the values observed for it.
 */
public interface AdaptiveThresholds<T extends Number> {
    /**
     * Calculate adaptive thresholds based on the metric entries given.
     * @param metric the name of the metric
     * @param metricEntries a list with the values of the metric
     * @return a thresholdMap with the updated parameters
     */
    Map<Threshold.Level, Threshold<T>>  calculateAdaptiveThresholds(String metric, List<T> metricEntries);
}
