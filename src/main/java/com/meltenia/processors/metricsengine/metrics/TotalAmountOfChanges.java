/*
 * Computes code churn from the version-control diff of the current version. It adds inserted and
 * deleted lines, and counts each replaced line twice. A container's churn is the sum over its
 * contained units. process must fetch the diff before the visits run.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.DiffSummary;
import com.meltenia.data.vcs.diff.Edit;

import java.util.List;

@MelteniaStrategyAlgorithm(name = TotalAmountOfChanges.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Code churn")
public class TotalAmountOfChanges extends AbstractComponentMetric<Long> {
    public static final String NAME = "TotalAmountOfChanges";

    private DiffSummary summary;

    public TotalAmountOfChanges() {
        super(NAME, 0l, false);
    }

    @Override
    public void process(Version version) {
        // The diff is fetched before super.process triggers the visits that read it.
        this.summary = version.getVersionControlSystem().diff(version.getVersionId());

        super.process(version);
    }

    @Override
    public Long visit(Unit unit) {
        String name = unit.getRealFilePath();
        // The unit's edits are looked up in the summary by its real file path.
        return countTotalAmountOfChanges(summary.get(name));
    }

    /**
     * Sums the churn of the contained units, computed from the summary: containers are visited
     * before units, so the units' stored property is not set yet.
     */
    @Override
    public Long visit(Container container) {
        return container.getContainedUnits()
                .stream()
                .mapToLong(c -> visit(c))
                .sum();
    }

    public DiffSummary getSummary() {
        return summary;
    }

    /**
     * Line counts come from edit ranges measured as end minus start on the relevant side. They are
     * summed into int counters and widened to long at the end.
     */
    private long countTotalAmountOfChanges(List<Edit> edits) {
        int linesDeleted = 0;
        int linesAdded = 0;
        int linesModified = 0;

        for (Edit edit : edits) {
            switch (edit.getType()) {
                // Inserts are measured on the new side B, and deletes and replacements on the old
                // side A.
                case INSERT -> linesAdded += edit.getLineNumberEndB() - edit.getLineNumberStartB();
                case DELETE -> linesDeleted += edit.getLineNumberEndA() - edit.getLineNumberStartA();
                case REPLACE -> linesModified += edit.getLineNumberEndA() - edit.getLineNumberStartA();
            }
        }

        // A replacement counts both as removed and as added. For example, 3 inserted lines, 1
        // deleted and 2 replaced give 3 + 1 + 2·2 = 8.
        return linesAdded + linesDeleted + 2L * linesModified;
    }
}
