/*
 * Turns a metric into a visitor over every component of a dependency graph, storing each result as
 * a property named after the algorithm. processInternal walks all components, lets each one
 * dispatch back through accept, and saves the returned value. The visits for containers, units and
 * functions all fall back to the general component visit, which returns the default value. A
 * subclass therefore overrides either the general visit to cover every kind, or only the kinds it
 * measures.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.ComponentVisitor;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Function;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.AbstractMetric;
import com.meltenia.processors.metricsengine.MetricCalculationException;

/**
 * This class represents a {@link com.meltenia.processors.metricsengine.Metric} that can only be applied to {@link Component}s.
 *
 */
public abstract class AbstractComponentMetric<T> extends AbstractMetric<Version, DependencyGraph, T> implements ComponentVisitor<T> {

    public AbstractComponentMetric(final String name, final T defaultValue, final boolean forceComputed) {
        super(name, defaultValue, forceComputed);
    }

    @Override
    protected void processInternal(DependencyGraph graph) {
        try {
            for (Component component : graph.getAllComponents()) {
                // The value is stored under the algorithm name, so later metrics can read it back
                // from the component by that key.
                component.setProperty(this.getAlgorithmName(), component.accept(this));
            }
        } catch (RuntimeException e) {
            // Any runtime failure in a visit stops the whole pass and is rethrown as a metric
            // calculation error.
            throw new MetricCalculationException(e);
        }
    }

    /**
     * Returns the default value
     */
    public T visit(Component component) {
        return defaultValue;
    }

    @Override
    public T visit(Container container) {
        // The cast picks the general overload, so a subclass that overrides only visit(Component)
        // still handles containers.
        return visit((Component) container);
    }

    @Override
    public T visit(Unit unit) {
        return visit((Component) unit);
    }

    @Override
    public T visit(Function function) {
        return visit((Component) function);
    }
}
