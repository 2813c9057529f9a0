/*
 * Reports the name of the centre for UDSmell, HLSmell and GCSmell smells, with the empty string as
 * the default value.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.UDSmell;

@MelteniaStrategyAlgorithm(name = "CentralComponent", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC, fullName = "Central element")
public class CentralComponent extends SmellCharacteristic<String> {

	public CentralComponent() {
		super("CentralComponent", "", false);
	}

	@Override
	public String visit(final UDSmell smell) {
		return smell.getCentre().getName();
	}

	@Override
	public String visit(final HLSmell smell) {
		return smell.getCentre().getName();
	}

	@Override
	public String visit(final GCSmell smell) {
		return smell.getCentre().getName();
	}

}
