/*
 * Base for metrics that run at most once per graph unless forced. process checks a completion flag
 * kept in the graph's variables, runs the subclass's processInternal, then marks the graph as
 * done. A MetricCalculationException from the computation is logged and swallowed, so a caller
 * looping over metrics goes on to the next one.
 */
package com.meltenia.processors.metricsengine;

import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.project.ProjectArtefact;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractMetric<E extends ProjectArtefact, G extends MelteniaGraph, T> implements Metric<E, G> {

	private static final Logger logger = LogManager.getLogger(AbstractMetric.class);

	protected String name;
	protected final T defaultValue;
	/**
	 * When true, the stored completion flag is ignored and the metric recomputes on every call.
	 */
	protected boolean forceComputation;

	public AbstractMetric(final String name, final T defaultValue, final boolean forceComputation) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.forceComputation = forceComputation;
	}

	@Override
	public String getAlgorithmName() {
		return name;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	@Override
	public final void process(final G graph) {
		try {
			// A metric that is not forced skips the work once the flag for its algorithm name is
			// set on this graph.
			if (forceComputation || !isComputed(graph)) {
				processInternal(graph);
				// Reached only when processInternal returns normally. After a thrown
				// MetricCalculationException the flag stays unset, so the next call tries again;
				// other runtime exceptions propagate with the flag also unset.
				setComputed(graph, true);
			} else {
				logger.debug("Metric '{}' was already computed for this graph. Skipping.", name);
			}
		} catch (final MetricCalculationException e) {
			logger.error("Error while computing {} metric: {}", name, e.getMessage());
			e.printStackTrace();
		}
	}

	protected abstract void processInternal(final G graph) throws MetricCalculationException;

}
