/*
 * Base for metrics that yield one value per project and version. Processing runs the subclass's
 * calculate on the temporal graph and stores the result on the project node as an instant property
 * named after the algorithm. Subclasses that override processInternal bypass that storage.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.processors.metricsengine.AbstractMetric;
import com.meltenia.processors.metricsengine.MetricCalculationException;

public abstract class AbstractProjectMetric<T> extends AbstractMetric<Project, TemporalGraph, T> {

    public AbstractProjectMetric(String name, T defaultValue) {
        super(name, defaultValue, true);
    }

    @Override
    protected void processInternal(TemporalGraph graph) throws MetricCalculationException {
        T value = calculate(graph);
        graph.getProjectNode().setInstantProperty(getAlgorithmName(), value);
    }

    /**
     * Actual logic of the metric.
     * @param graph   the graph considered
     * @return  the value of the metric
     */
    public abstract T calculate(TemporalGraph graph) throws MetricCalculationException;
}
