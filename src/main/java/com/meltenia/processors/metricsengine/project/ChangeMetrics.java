/*
 * Classifies each component of the graph's current version by whether it changed and whether
 * smells affect it, and counts the results in a two-by-two contingency table. calculate turns the
 * table into four rounded percentages and two row totals and writes them straight onto the project
 * node. processInternal only triggers calculate and stores no value under the metric's own name.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.temporal.ComponentEntityNode;
import com.meltenia.data.graphs.temporal.ProjectNode;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.MetricCalculationException;
import com.meltenia.processors.utils.ContingencyTable;

import java.util.Optional;

@MelteniaStrategyAlgorithm(
  name = ChangeMetrics.NAME,
  type = MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
  fullName = "Project Change Metrics"
)
public class ChangeMetrics extends AbstractProjectMetric<Long> {

    public final static String NAME = "ProjectChangeMetrics";

    public final static String CHANGED_SMELLY_PERCENTAGE = "ChangedAndSmellyPercentage";
    public final static String UNCHANGED_SMELLY_PERCENTAGE = "UnchangedAndSmellyPercentage";
    public final static String CHANGED_CLEAN_PERCENTAGE = "ChangedAndCleanPercentage";
    public final static String UNCHANGED_CLEAN_PERCENTAGE = "UnchangedAndCleanPercentage";
    public final static String N_CHANGED = "ChangedCount";
    public final static String N_UNCHANGED = "UnchangedCount";

    public ChangeMetrics() {
        super(NAME, 0L);
    }

    @Override
    protected void processInternal(TemporalGraph graph) throws MetricCalculationException {
        // the properties are set directly by calculate
        calculate(graph);
    }

    @Override
    public Long calculate(TemporalGraph graph) throws MetricCalculationException {
        ContingencyTable<ComponentEntityNode> table = calculateChangeSmellyContingencyTable(graph);

        // With no current version or no components the table is empty and nothing is written.
        if(!table.isEmpty()) {
            // Each ratio from the table is scaled to a whole percentage, e.g. 0.256 becomes
            // round(25.6) = 26.
            long changedAndSmelly = Math.round(table.rowRatio("changed", "smelly") * 100);
            long unchangedAndSmelly = Math.round(table.rowRatio("unchanged", "smelly") * 100);
            long changedAndClean = Math.round(table.rowRatio("changed", "clean") * 100);
            long unchangedAndClean = Math.round(table.rowRatio("unchanged", "clean") * 100);

            ProjectNode pNode = graph.getProjectNode();
            pNode.setInstantProperty(CHANGED_SMELLY_PERCENTAGE, changedAndSmelly);
            pNode.setInstantProperty(CHANGED_CLEAN_PERCENTAGE, changedAndClean);
            pNode.setInstantProperty(UNCHANGED_SMELLY_PERCENTAGE, unchangedAndSmelly);
            pNode.setInstantProperty(UNCHANGED_CLEAN_PERCENTAGE, unchangedAndClean);

            // Row totals are stored as raw counts, not percentages.
            pNode.setInstantProperty(N_CHANGED, table.rowTotal("changed"));
            pNode.setInstantProperty(N_UNCHANGED, table.rowTotal("unchanged"));
        }
        // Returns the default value; the real results are the properties written above.
        return defaultValue;
    }

    public ContingencyTable<ComponentEntityNode> calculateChangeSmellyContingencyTable(TemporalGraph graph) {
        Optional<Version> version = graph.getVersion();

        ContingencyTable<ComponentEntityNode> table = new ContingencyTable<>(
          new String[]{ "changed", "unchanged" },
          new String[]{ "smelly", "clean" }
        );
        // Without a version no component is added and the table stays empty.
        version.ifPresent(value -> graph.getAllComponents().forEach(p -> {
            // A component with no instant in this version, or one lacking the ChangeHasOccurred
            // property, counts as unchanged.
            boolean hasChanged = p.getInstantOfVersion(value)
                                  .map(c -> c.getProperty("ChangeHasOccurred", Boolean.FALSE))
                                  .orElse(false);
            boolean isSmelly = p.isAffectedBySmells(value);

            String row = hasChanged ? "changed" : "unchanged";
            String col = isSmelly ? "smelly" : "clean";

            // Each component is added once, to the single cell chosen by its row and column.
            table.add(row, col, p);
        }));

        return table;
    }

}
