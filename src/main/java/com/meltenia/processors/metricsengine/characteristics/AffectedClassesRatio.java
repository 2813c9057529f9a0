/*
 * For an HLSmell centred on a container, counts the units depended upon by afferent packages plus
 * the units depending on efferent packages, and divides that sum by the number of units the centre
 * contains.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.AffectedType;
import com.meltenia.data.smells.HLSmell;

import java.util.Set;

@MelteniaStrategyAlgorithm(name = "AffectedClassesRatio",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Affected classes ratio")
public class AffectedClassesRatio extends SmellCharacteristic<Double> {

	public AffectedClassesRatio() {
		super("AffectedClassesRatio", 0D, false);
	}

	@Override
	public Double visit(final HLSmell smell) {
		// A smell not centred on a container scores 0, the same as the default value.
		if (AffectedType.CONTAINER != smell.getAffectedType()) {
			return 0D;
		}
		final Set<? extends Unit> inDep = smell.getUnitsDependedUponByAfferentPackages();
		final Set<? extends Unit> outDep = smell.getUnitsDependingUponEfferentPackages();
		final Set<? extends Unit> affected = ((Container) smell.getCentre()).getContainedUnits();
		// The cast makes the division floating-point. For example, 2 afferent and 4 efferent units
		// over a 12-unit container give (2 + 4) / 12 = 0.5.
		return (double) (inDep.size() + outDep.size()) / affected.size();
	}

}
