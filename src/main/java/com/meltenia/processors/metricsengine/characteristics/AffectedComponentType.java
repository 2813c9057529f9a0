/*
 * Reports the kind of component a smell affects. It takes the smell's own affected type and defers
 * to the inherited visit only when that type is NONE, which is also this characteristic's default.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.AffectedType;
import com.meltenia.data.smells.ArchitecturalSmell;

@MelteniaStrategyAlgorithm(name = "AffectedComponentType",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Affected component type")
public class AffectedComponentType extends SmellCharacteristic<AffectedType> {

	public AffectedComponentType() {
		super("AffectedComponentType", AffectedType.NONE, false);
	}

	@Override
	public AffectedType visit(final ArchitecturalSmell smell) {
		final AffectedType type = smell.getAffectedType();
		return type.isNone() ? super.visit(smell) : type;
	}

}
