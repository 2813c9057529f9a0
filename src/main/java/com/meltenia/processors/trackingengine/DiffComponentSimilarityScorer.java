package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.ComponentVisitor;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.Function;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.Blob;
import com.meltenia.data.vcs.diff.DiffSummary;
import com.meltenia.utils.text.JaroWinklerDistance;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Scorer based on the textual diff between two versions.
 * Gives precedence to components that didn't change files location.
 */
@MelteniaStrategyAlgorithm(name = "DIFF_MATCH",
        type = MelteniaStrategyAlgorithm.Type.COMPONENT_SIMILARITY_SCORER,
        fullName = "Diff-based component similarity")
public class DiffComponentSimilarityScorer extends ExactMatchComponentSimilarityScorer
        implements ComponentVisitor<String> {

    private final JaroWinklerDistance jwDistance;

    private DiffSummary summary;

    /**
     * The default uses an empty DiffSummary, so a null nextVersion is accepted until
     * setDiffSummary(null) is called.
     */
    @Inject
    public DiffComponentSimilarityScorer() {
        this(new DiffSummary());
    }

    public DiffComponentSimilarityScorer(DiffSummary summary) {
        this.summary = summary;
        jwDistance = new JaroWinklerDistance();
    }

    @Override
    public Set<ScoreTuple<? extends Component>> bestMatch(Version nextVersion,
                                                          List<? extends Component> current,
                                                          List<? extends Component> next) {
        // Either a version to diff or a preset summary is required.
        if (nextVersion == null && summary == null) {
            throw new IllegalArgumentException("Parameter nextVersion cannot be null if diff summary was not provided.");
        }
        // A non-null version always replaces any summary set through setDiffSummary with a fresh
        // diff.
        if (nextVersion != null) {
            // Refresh the diff summary for the next version
            summary = nextVersion.getVersionControlSystem()
                    .diff(nextVersion.getVersionId());
        }
        return super.bestMatch(nextVersion, current, next);
    }

    @Override
    public double getSimilarityThreshold() {
        // Only matches scoring at least 0.6 are kept.
        return 0.6d;
    }

    /**
     * The score is the text similarity between component names,
     * enforcing the file movements defined by the diff.
     * That is, if the labels differ, or the diff shows that the second component's file
     * did not come from the first component's file, the score is 0.
     * Otherwise, the return value is computed according to the Jaro-Winkler distance.
     *
     * @param predecessor First component
     * @param successor Second component
     * @return The score tuple.
     */
    @Override
    public ScoreTuple<Component> calculateSimilarityScore(Component predecessor, Component successor) {
        // Components with different labels always score 0.
        boolean isEligibleForComparison = predecessor.getLabel().equals(successor.getLabel());
        double score = 0d;
        if (isEligibleForComparison) {
            var current = predecessor.accept(this);
            var next = successor.accept(this);
            boolean isSameFile = true;

            // Containers are compared by name only. Other components must also come from the same
            // file.
            if (!(predecessor instanceof Container)) {
                var nextBlob = summary.getBlob(successor.getRealFilePath());
                // When the diff has no blob for the successor's file, the file counts as unmoved
                // and only the names are compared.
                if (nextBlob.isPresent()) {
                    Path nextOldPath;
                    try {
                        // The old path is resolved so it can be compared with the predecessor's
                        // real path. If that fails, for example because the old file is gone, the
                        // raw old name is used.
                        nextOldPath = nextBlob.get().getOldName().toAbsolutePath().toRealPath();
                    } catch (IOException exc) {
                        nextOldPath = nextBlob.get().getOldName();
                    }
                    isSameFile = Paths.get(predecessor.getRealFilePath()).equals(nextOldPath);
                }
            }
            if (isSameFile) {
                // The score is jwDistance applied to the names returned by the visitor methods
                // below.
                score = jwDistance.apply(current, next);
            }
        }
        return new ScoreTuple(predecessor, successor, score);
    }

    @Override
    public String visit(Container container) {
        // Containers prefer their full name and fall back to the simple name. Units and functions
        // do the reverse.
        return Optional.ofNullable(container.getName())
                .orElse(container.getSimpleName());
    }

    @Override
    public String visit(Unit unit) {
        return Optional.ofNullable(unit.getSimpleName())
                .orElse(unit.getName());
    }

    @Override
    public String visit(Function function) {
        return Optional.ofNullable(function.getSimpleName())
                .orElse(function.getName());
    }

    public void setDiffSummary(DiffSummary summary) {
        this.summary = summary;
    }

}
