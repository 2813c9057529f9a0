/*
 * Counts the containers, units and components in the current version's dependency graph and writes
 * the three counts onto the project node under separate keys. It overrides processInternal to
 * write these values itself. calculate only returns the default value and that path does not use
 * it.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.MetricCalculationException;

import java.util.Optional;

@MelteniaStrategyAlgorithm(
        name = NumberOfComponentsMetric.NAME,
        type = MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
        fullName = "Number of Components"
)
public class NumberOfComponentsMetric extends AbstractProjectMetric<Long> {

    public final static String NAME = "NumberOfComponents";

    public final static String NUM_UNITS = "NumberOfUnits";

    public final static String NUM_CONTAINERS = "NumberOfContainers";

    public NumberOfComponentsMetric() {
        super(NAME, 0L);
    }

    @Override
    protected void processInternal(TemporalGraph graph)
      throws MetricCalculationException {
        Optional<Version> version = graph.getVersion();
        // With no current version nothing is written, unlike the missing or empty graph case
        // below, which writes zeros.
        if (version.isEmpty())
            return;
        DependencyGraph dg = version.get().getDependencyGraph();

        long numContainers = 0L;
        long numUnits = 0L;
        long numComponents = 0L;

        // A missing or empty dependency graph leaves all three counts at 0.
        if(dg != null && !dg.isEmpty()) {
            numContainers = dg.getAllContainers().size();
            numUnits = dg.getAllUnits().size();
            numComponents = dg.getAllComponents().size();
        }

        // set number of nodes
        graph.getProjectNode().setInstantProperty(
                NAME,
                numComponents
        );

        graph.getProjectNode().setInstantProperty(
          NUM_UNITS,
          numUnits
        );

        graph.getProjectNode().setInstantProperty(
          NUM_CONTAINERS,
          numContainers
        );
    }

    /**
     * Returns the default value; the counts come only from processInternal.
     */
    @Override
    public Long calculate(TemporalGraph graph)
      throws MetricCalculationException {
        return defaultValue;
    }

}
