/*
 * Counts each component's incoming dependencies as its fan-in. The general visit is overridden, so
 * units, containers and functions all reach this count.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = FanIn.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Fan in")
public class FanIn extends AbstractComponentMetric<Integer> {
	private static final Logger logger = LogManager.getLogger(FanIn.class);
	public static final String NAME = "FanIn";
	
	public FanIn() {
		super(NAME, 0, false);
	}
	
	@Override
	public Integer visit(Component component) {
		// The count is taken as the size of the incoming-dependency list, so each entry in that
		// list adds one.
		return component.getIncomingDependencies().size();
	}
}
