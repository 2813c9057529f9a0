package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.GCSmell;

/**
 * Calculates the size of a {@link ArchitecturalSmell} by getting the number of affected components.
 */
@MelteniaStrategyAlgorithm(name = "Size", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Number of affected elements")
public class Size extends SmellCharacteristic<Integer> {

    public Size() {
        // The name is used as the property key under which each smell's value is stored.
        super("Size", 0, false);
    }

    /**
     * Counts the number of components affected by <code>smell</code>.
     *
     * @return number of elements.
     */
    @Override
    public Integer visit(ArchitecturalSmell smell) {
        // This counts whatever getAffectedComponents returns, including every entry it holds.
        return smell.getAffectedComponents().size();
    }

    /**
     * Counts the number of units contained in the centre of <code>smell</code>.
     *
     * @return number of elements.
     */
    @Override
    public Integer visit(GCSmell smell) {
        // This overrides the generic count. Other smell types still reach the ArchitecturalSmell
        // overload through the base class forwarding.
        return smell.getCentre().getContainedUnits().size();
    }
}
