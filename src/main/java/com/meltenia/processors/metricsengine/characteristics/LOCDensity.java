/*
 * For a GCSmell, computes the lines of code per unit in the centre container.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.GCSmell;

import java.util.Set;

@MelteniaStrategyAlgorithm(name = "LOCDensity", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC, fullName = "Density of lines of code")
public class LOCDensity extends SmellCharacteristic<Double> {

	public LOCDensity() {
		super("LOCDensity", 0D, false);
	}

	@Override
	public Double visit(final GCSmell smell) {
		final Container affectedContainer = smell.getCentre();
		final Set<? extends Unit> units = affectedContainer.getContainedUnits();
		// The container's own LinesOfCode value is used when present. Only when it is absent are
		// the units' values summed, with each missing value counting as 0.
		final long locSum = affectedContainer.<Long>tryGetProperty("LinesOfCode").orElseGet(() ->
				units.stream().mapToLong(unit -> {
					return unit.<Long>tryGetProperty("LinesOfCode").orElse(0L);
				}).sum()
		);
		// Zero units give 0 instead of a division. For example, 150 lines over 2 units give 75.
		return units.size() <= 0 ? 0D : (double) locSum / units.size();
	}

}
