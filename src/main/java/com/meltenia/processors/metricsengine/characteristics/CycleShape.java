/*
 * Reports a CDSmell's shape in its string form, with the empty string as the default value.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.CDSmell;

@MelteniaStrategyAlgorithm(name = "Shape", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC, fullName = "Shape")
public class CycleShape extends SmellCharacteristic<String> {

	public CycleShape() {
		super("Shape", "", false);
	}

	@Override
	public String visit(final CDSmell smell) {
		return smell.getShape().toString();
	}

}
