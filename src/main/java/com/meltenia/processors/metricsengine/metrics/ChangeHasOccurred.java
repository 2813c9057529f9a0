/*
 * Marks each unit whose file has edits in the version-control diff of the current version, and
 * each container holding such a unit. process fetches the diff first, and only then does the
 * inherited processing run. processInternal visits units before containers because the container
 * visit reads the flags already stored on its units.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.DiffSummary;
import com.meltenia.data.vcs.diff.Edit;

import java.util.List;

@MelteniaStrategyAlgorithm(name = ChangeHasOccurred.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Changed since last version")
public class ChangeHasOccurred extends AbstractComponentMetric<Boolean> {
    public static final String NAME = "ChangeHasOccurred";

    /**
     * Holds the diff for the version being processed; every visit on a unit reads it.
     */
    private DiffSummary summary;

    public ChangeHasOccurred() {
        super(NAME, false, false);
    }

    @Override
    public void process(Version version) {
        // The summary must be set before super.process runs the visits, because visit(Unit) reads
        // it.
        this.summary = version.getVersionControlSystem().diff(version.getVersionId());
        super.process(version);
    }

    @Override
    protected void processInternal(DependencyGraph graph) {
        // Units go first: the container visit below reads their stored flags, so reversing these
        // loops would leave those properties unset.
        for (Unit unit : graph.getAllUnits()) {
            unit.setProperty(this.getAlgorithmName(), unit.accept(this));
        }
        for (Container container : graph.getAllContainers()) {
            container.setProperty(this.getAlgorithmName(), container.accept(this));
        }
    }

    @Override
    public Boolean visit(Unit unit) {
        String fileName = unit.getRealFilePath();

        List<Edit> edits = summary.get(fileName);
        // A unit counts as changed when its file has at least one edit in the diff.
        return !edits.isEmpty();
    }

    @Override
    public Boolean visit(Container container) {
        // If one child has changed then all container has changed too
        return container.getContainedUnits()
                .stream()
                .anyMatch(u -> (Boolean) u.getProperty(this.getAlgorithmName()));
    }

    /**
     * A summary set here is replaced by the next call to process, which fetches its own diff.
     */
    public void setSummary(DiffSummary summary) {
        this.summary = summary;
    }

    public DiffSummary getSummary() {
        return summary;
    }
}
