package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.smells.ArchitecturalSmell;

/**
 * A {@link SmellCharacteristic} algorithm to get the number of changes that occurred since the last version.
 */
@MelteniaStrategyAlgorithm(name = "TotalNumberOfChanges", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Number of changing elements (since last version)")
public class TotalNumberOfChanges extends SmellCharacteristic<Integer> {

    public TotalNumberOfChanges() {
        super("TotalNumberOfChanges", 0, false);
    }

    /**
     * Gets the number of changed {@link Component}s affected by the smell.
     *
     * @param smell element to visit.
     * @return number of changes that occurred since the last version.
     */
    @Override
    public Integer visit(ArchitecturalSmell smell) {
        // The flag is read only on components that carry it, so a component without it counts as
        // unchanged. The long count is narrowed to int.
        return (int) smell.getAffectedComponents().stream()
                .filter(c -> c.getPropertyKeys().contains("ChangeHasOccurred"))
                .filter(c -> c.<Boolean>getProperty("ChangeHasOccurred"))
                .count();
    }
}
