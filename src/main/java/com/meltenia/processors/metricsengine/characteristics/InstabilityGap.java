/*
 * For a UDSmell, takes the average InstabilityMetric of its bad dependencies and subtracts the
 * centre's own InstabilityMetric from it.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.UDSmell;
import com.syncleus.ferma.AbstractElementFrame;

import java.util.Set;
import java.util.stream.Collectors;

@MelteniaStrategyAlgorithm(name = "InstabilityGap", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC, fullName = "Instability gap")
public class InstabilityGap extends SmellCharacteristic<Double> {

	public InstabilityGap() {
		super("InstabilityGap", 0D, false);
	}

	@Override
	public Double visit(final UDSmell smell) {
		// The centre's property must be present and hold a Double; unboxing a missing value throws
		// NullPointerException.
		final double centreInstability = (Double) smell.getCentre().getProperty("InstabilityMetric");
		final Set<Object> badDepIds = smell.getBadDependencies().stream()
				.map(AbstractElementFrame::getId)
				.collect(Collectors.toSet());
		final DependencyGraph graph = (DependencyGraph) smell.getGraph();
		// Values are parsed from their string form, so any numeric property type works. A smell
		// with no bad dependencies averages to 0.
		final double averageInstabilityBadDep = graph.getRawTraversal().V(badDepIds)
				.values("InstabilityMetric")
				.toStream()
				.mapToDouble(i -> Double.parseDouble(i.toString()))
				.average()
				.orElse(0D);
		// For example, a centre at 0.2 with bad dependencies at 0.6 and 0.8 gives 0.7 - 0.2 = 0.5.
		return averageInstabilityBadDep - centreInstability;
	}

}
