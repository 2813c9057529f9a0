/*
 * For an HLSmell centred on a container, divides the number of units depending on efferent
 * packages by the number of units the centre contains. Any other smell scores 0.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.smells.AffectedType;
import com.meltenia.data.smells.HLSmell;

@MelteniaStrategyAlgorithm(name = "EfferentAffectedRatio",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Efferent affected ratio")
public class EfferentAffectedRatio extends SmellCharacteristic<Double> {

	public EfferentAffectedRatio() {
		super("EfferentAffectedRatio", 0D, false);
	}

	@Override
	public Double visit(final HLSmell smell) {
		if (smell.getAffectedType() == AffectedType.CONTAINER) {
			final int outDep = smell.getUnitsDependingUponEfferentPackages().size();
			final int affectedComponents = ((Container) smell.getCentre()).getContainedUnits().size();
			// For example, 4 such units over an 8-unit container give 0.5.
			return (double) outDep / affectedComponents;
		}
		return 0D;
	}
}
