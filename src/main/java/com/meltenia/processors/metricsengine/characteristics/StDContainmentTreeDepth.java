package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.ArchitecturalSmell;

/**
 * A {@link SmellCharacteristic} Algorithm to calculate the Standard Deviation of the depth of the smelly components
 * in the package containment tree.
 */
@MelteniaStrategyAlgorithm(name = "StDContTreeDepth", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Std.dev. of depth in containment tree")
public class StDContainmentTreeDepth extends MeanContainmentTreeDepth {

    public StDContainmentTreeDepth() {
        super("StDContTreeDepth", 0.0, false);
    }

    @Override
    public Double visit(ArchitecturalSmell smell) {
        // This is the mean depth over the same affected components used below.
        double mean = super.visit(smell);
        // This is the population variance, averaged over n rather than n-1, and it is 0 with no
        // components. For example, depths 1 and 3 give mean 2, variance 1 and result 1.
        double variance = smell.getAffectedComponents()
                .stream()
                .map(this::getDepth)
                .mapToDouble(i -> i - mean)
                .map(i -> i * i)
                .average()
                .orElse(0);
        return Math.sqrt(variance);
    }
}
