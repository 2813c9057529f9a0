/*
 * Reports the construct type a smell affects. UDSmell, HLSmell and GCSmell smells use their
 * centre's type, while any other smell folds the distinct construct types of all its affected
 * components into one.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.UDSmell;

import java.util.Collection;
import java.util.stream.Collectors;

@MelteniaStrategyAlgorithm(name = "AffectedConstructType",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Affected construct type")
public class AffectedConstructType extends SmellCharacteristic<ConstructType> {

	public AffectedConstructType() {
		super("AffectedConstructType", ConstructType.UNKNOWN_TYPE, false);
	}

	@Override
	public ConstructType visit(final ArchitecturalSmell smell) {
		// Collecting into a set drops duplicate types before the fold.
		return reduceConstructType(smell.getAffectedComponents().stream().map(Component::getConstructType).collect(Collectors.toSet()));
	}

	@Override
	public ConstructType visit(final UDSmell smell) {
		return smell.getCentre().getConstructType();
	}

	@Override
	public ConstructType visit(final HLSmell smell) {
		return smell.getCentre().getConstructType();
	}

	@Override
	public ConstructType visit(final GCSmell smell) {
		return smell.getCentre().getConstructType();
	}

	/**
	 * Pairwise fold: equal types stay as they are; when t1.is(t2) the result is t2, and when
	 * t2.is(t1) it is t1. Failing those, a type for which isRootChildren holds wins, and otherwise
	 * t1.getChildrenRoot() is used. An empty collection yields UNKNOWN_TYPE, and a single type
	 * comes back unchanged.
	 */
	public ConstructType reduceConstructType(final Collection<ConstructType> constructTypes) {
		return constructTypes.stream().reduce((t1, t2) -> {
			if (t1 == t2) {
				return t1;
			}
			if (t1.is(t2)) {
				return t2;
			}
			if (t2.is(t1)) {
				return t1;
			}
			if (t1.isRootChildren()) {
				return t1;
			}
			if (t2.isRootChildren()) {
				return t2;
			}
			return t1.getChildrenRoot();
		}).stream().findFirst().orElse(defaultValue);
	}

}
