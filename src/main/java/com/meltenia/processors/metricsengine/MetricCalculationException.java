/*
 * Unchecked exception thrown by metric computations, which AbstractMetric.process logs while
 * leaving the graph unmarked.
 */
package com.meltenia.processors.metricsengine;

public class MetricCalculationException extends RuntimeException {

	public MetricCalculationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public MetricCalculationException(final Throwable cause) {
		super(cause);
	}
}
