package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.UDSmell;

@MelteniaStrategyAlgorithm(name = "Strength", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Strength (degree of unstable dependencies)")
public class Strength extends SmellCharacteristic<Double> {

    public Strength() {
        super("Strength", 0.0, false);
    }

    /**
     * Strength is a ratio between the unstable dependencies and the total number of outgoing dependencies.
     * The value is between [0, 1].
     *
     * @param smell smell operator.
     * @return the strength of the Unstable Dependencies smell.
     */
    @Override
    public Double visit(UDSmell smell) {
        // Only UD smells override this method. All other smell types get 0.0 through the base
        // class default.
        final int badDepSize = smell.getBadDependencies().size();
        final int totalDepSize = smell.getCentre().getOutgoingDependencies().size();
        double strength = 0.0;
        // With no outgoing dependencies the strength stays 0, which avoids dividing by zero. For
        // example, 3 bad out of 12 gives 0.25.
        if (totalDepSize > 0) {
            strength = (double) badDepSize / (double) totalDepSize;
        }
        return strength;
    }
}
