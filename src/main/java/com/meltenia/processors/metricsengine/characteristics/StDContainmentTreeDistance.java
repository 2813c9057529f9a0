/*
 * Reports, per smell, the standard deviation of the pairwise containment-tree distances. It reuses
 * the inherited pairing and distance cache and replaces only the final reduction. It shares the
 * static cache and flags with the mean variant.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

import java.util.HashMap;
import java.util.List;

/**
 * Standard deviation of distance of the smelly components.
 *
 * @see MeanContainmentTreeDistance
 */
@MelteniaStrategyAlgorithm(name = "StDContTreeDistance", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Std.dev. of distance in containment tree")
public final class StDContainmentTreeDistance extends MeanContainmentTreeDistance {

    public StDContainmentTreeDistance() {
        super("StDContTreeDistance", 0.0, false);
    }

    @Override
    protected void cleanCache() {
        // The cache is dropped only after the mean variant's cleanCache has also run.
        if (meanCleanCache) {
            // by now we can safely destroy the cache
            distanceCache = new HashMap<>();
        }
        stdCleanCache = true;
    }

    @Override
    protected Double calculateValue(List<Integer> distances) {
        double mean = super.calculateValue(distances);
        // Divides by the count, so distances 2 and 4 give mean 3, variance 1 and result 1. An
        // empty list gives 0.
        double variance = distances
                .stream()
                .mapToDouble(i -> i - mean)
                .map(i -> i * i)
                .average()
                .orElse(0);
        return Math.sqrt(variance);
    }
}
