/*
 * Counts each component's outgoing dependencies as its fan-out. The general visit is overridden,
 * so units, containers and functions all reach this count.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = FanOut.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Fan out")
public class FanOut extends AbstractComponentMetric<Integer> {
	private static final Logger logger = LogManager.getLogger(FanOut.class);
	public static final String NAME = "FanOut";

	public FanOut() {
		super(NAME, 0, false);
	}
	
	@Override
	public Integer visit(Component component) {
		// The count is taken as the size of the outgoing-dependency list, so each entry in that
		// list adds one.
		return component.getOutgoingDependencies().size();
	}
}
