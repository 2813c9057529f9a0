/*
 * Runs a fixed, ordered list of version-level metrics against a Version, each of them over the
 * version's dependency graph. It also reports their algorithm names in the same order.
 */
package com.meltenia.processors.metricsengine;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.Processor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to calculate the version metrics of a version.
 *
 */
public class VersionMetricProcessor implements Processor<Version> {

	private static final Logger logger = LogManager.getLogger(VersionMetricProcessor.class);

	private final List<Metric<Version, DependencyGraph>> metrics;

	/**
	 * Keeps the given list reference, so changes the caller makes to that list change which
	 * metrics run.
	 */
	public VersionMetricProcessor(final List<Metric<Version, DependencyGraph>> metrics) {
		this.metrics = metrics;
	}

	@SafeVarargs
	public VersionMetricProcessor(final Metric<Version, DependencyGraph>... metrics) {
		// List.of builds an immutable list and rejects null entries.
		this.metrics = List.of(metrics);
	}

	/**
	 * Processes every metric into the version.
	 *
	 * @param version version to obtain metrics
	 */
	@Override
	public void process(final Version version) {
		for (final Metric<Version, DependencyGraph> characteristic : metrics) {
			logger.info("Calculating metric '{}'", characteristic.getAlgorithmName());
			// Each metric resolves the version's graph through Metric.process and may skip the
			// work if that graph is already marked as computed.
			characteristic.process(version);
		}
	}

	public List<String> getMetricNames() {
		// Builds a new list on each call, in the same order in which the metrics run.
		return metrics.stream().map(Metric::getAlgorithmName).collect(Collectors.toList());
	}

}
