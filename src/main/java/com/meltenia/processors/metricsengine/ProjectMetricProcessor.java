/*
 * Runs a fixed, ordered list of project-level metrics against a Project, each of them over the
 * project's temporal graph. It also reports their algorithm names in the same order.
 */
package com.meltenia.processors.metricsengine;

import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.processors.Processor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to calculate the project metrics of a project.
 *
 */
public class ProjectMetricProcessor implements Processor<Project> {

	private static final Logger logger = LogManager.getLogger(ProjectMetricProcessor.class);

	private final List<Metric<Project, TemporalGraph>> metrics;

	/**
	 * Keeps the given list reference, so changes the caller makes to that list change which
	 * metrics run.
	 */
	public ProjectMetricProcessor(final List<Metric<Project, TemporalGraph>> metrics) {
		this.metrics = metrics;
	}

	@SafeVarargs
	public ProjectMetricProcessor(final Metric<Project, TemporalGraph>... metrics) {
		// List.of builds an immutable list and rejects null entries.
		this.metrics = List.of(metrics);
	}

	/**
	 * Processes every metric into the project.
	 *
	 * @param projectArtifact project to obtain metrics
	 */
	@Override
	public void process(final Project projectArtifact) {
		for (final Metric<Project, TemporalGraph> characteristic : metrics) {
			logger.info("Calculating metric '{}'", characteristic.getAlgorithmName());
			// Each metric resolves the project's graph through Metric.process and may skip the
			// work if that graph is already marked as computed.
			characteristic.process(projectArtifact);
		}
	}

	public List<String> getMetricNames() {
		// Builds a new list on each call, in the same order in which the metrics run.
		return metrics.stream().map(Metric::getAlgorithmName).collect(Collectors.toList());
	}

}
