/*
 * For an HLSmell centred on a container, divides the number of units depended upon by afferent
 * packages by the number of units the centre contains. Any other smell scores 0.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.smells.AffectedType;
import com.meltenia.data.smells.HLSmell;

@MelteniaStrategyAlgorithm(name = "AfferentAffectedRatio",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Afferent affected ratio")
public class AfferentAffectedRatio extends SmellCharacteristic<Double> {

	public AfferentAffectedRatio() {
		super("AfferentAffectedRatio", 0D, false);
	}

	@Override
	public Double visit(final HLSmell smell) {
		if (smell.getAffectedType() == AffectedType.CONTAINER) {
			final int inDep = smell.getUnitsDependedUponByAfferentPackages().size();
			final int affectedComponents = ((Container) smell.getCentre()).getContainedUnits().size();
			// For example, 3 such units over a 6-unit container give 0.5.
			return (double) inDep / affectedComponents;
		}
		return 0D;
	}

}
