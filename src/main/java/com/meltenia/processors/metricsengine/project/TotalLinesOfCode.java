/*
 * Sums the LinesOfCode property over components labelled "unit" for the graph's current version,
 * and returns 0 when the graph has no version.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.MetricCalculationException;

import java.util.Optional;

@MelteniaStrategyAlgorithm(name= TotalLinesOfCode.NAME, type= MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
        fullName = "Total Lines of Code")
public class TotalLinesOfCode extends AbstractProjectMetric<Long> {
    public final static String NAME = "TotalLinesOfCode";

    public TotalLinesOfCode() {
        super(NAME, 0L);
    }

    @Override
    public Long calculate(TemporalGraph graph) throws MetricCalculationException {
        Optional<Version> version = graph.getVersion();
        if(version.isEmpty()) {
            return defaultValue;
        }

        // Components with no instant in this version are skipped, and a unit without the property
        // counts as 0, so the total covers only the units present in the version.
        return graph
                .getAllComponents().stream()
                .filter(c -> c.getLabel().equals("unit"))
                .map(e -> e.getInstantOfVersion(version.get()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .mapToLong(i -> i.getProperty("LinesOfCode", 0L))
                .sum();
    }
}
