/*
 * Runs an InstabilityMetric named "NotInScopeInstabilityMetric" on a version's dependency graph,
 * then removes every component whose "isFCScope" property is false and logs how many containers
 * and units were removed.
 */
package com.meltenia.processors.asml;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.Version;
import com.meltenia.processors.Processor;
import com.meltenia.processors.metricsengine.Metric;
import com.meltenia.processors.metricsengine.metrics.InstabilityMetric;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This processor calculates the instability metric and attaches the updated properties to the model,
 * then removes the components that are out of scope from the dependency graph.
 */
public class ScopedInstabilityProcessor implements Processor<Version> {

	private static final Logger logger = LogManager.getLogger();

	@Override
	public void process(Version version) {
		Metric metric = new InstabilityMetric("NotInScopeInstabilityMetric");

		DependencyGraph dependencyGraph = version.getDependencyGraph();

		logger.debug("Calculating metric '{}'", metric.getAlgorithmName());

		// The metric runs before any removal, so its values reflect the full graph, out-of-scope
		// components included.
		metric.process(dependencyGraph);

		List<Component> components = dependencyGraph.getAllComponents();

		// Atomic counters let the lambda below update the totals, since it cannot reassign local
		// variables.
		AtomicLong removedContainers = new AtomicLong();
		AtomicLong removedUnits = new AtomicLong();
		// A component that has no isFCScope property defaults to true and is kept.
		components.stream()
				.filter(c -> !c.getProperty("isFCScope", true))
				.forEach(c -> {
					if (c instanceof Container) {
						removedContainers.getAndIncrement();
					} else if (c instanceof Unit) {
						removedUnits.getAndIncrement();
					}
					dependencyGraph.remove(c);
				});
		dependencyGraph.setDirty();
		logger.info("Removed {} out-of-scope containers and {} out-of-scope units.", removedContainers, removedUnits);
	}
}
