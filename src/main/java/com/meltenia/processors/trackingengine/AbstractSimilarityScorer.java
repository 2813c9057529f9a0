/*
 * Matches elements of one version to the next by scoring every predecessor against every successor
 * and keeping the pairs that reach the subclass's threshold, sorted by score from highest to
 * lowest. The most recent result is stored so it can be read again without rescoring.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Version;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractSimilarityScorer<T> implements SimilarityScorer<T> {

    /**
     * Holds the result of the last scoring run, which the no-argument bestMatch returns.
     */
    private Set<ScoreTuple<? extends T>> bestMatch = new ScoreTupleSet<>();

    @Override
    public Set<ScoreTuple<? extends T>> bestMatch(Version nextVersion,
                                                  List<? extends T> current,
                                                  List<? extends T> next) {
        var scores = new ArrayList<ScoreTuple<T>>();
        // Successors that already received a score of 1 are recorded here, so later predecessors
        // skip them entirely.
        var nextMatchedFullScore = new HashSet<>(); // Used for pruning

        for (T predecessor : current) {
            for (T successor : next) {
                boolean isMatchedFullScore = nextMatchedFullScore.contains(successor);
                if (!isMatchedFullScore) {
                    var scoreTuple = calculateSimilarityScore(predecessor, successor);
                    if (scoreTuple.similarityScore >= getSimilarityThreshold()) {
                        scores.add(scoreTuple);
                        // A score within 0.001 of 1 counts as full. For example, with current [a,
                        // b] and next [x, y], if a against x scores 1, then a is not compared with
                        // y and b is compared only with y.
                        if (Math.abs(scoreTuple.similarityScore - 1d) < 0.001d) {
                            nextMatchedFullScore.add(successor);
                            // Stops scoring the current predecessor against the remaining
                            // successors once a full match is found; tuples accepted before that
                            // point stay in the list.
                            break;
                        }
                    }
                }
            }
        }
        // ScoreTuple's natural order is by descending score, so the null comparator puts the
        // highest scores first.
        scores.sort(null); // Sort by similarity score DESC (inverse natural ordering)
        bestMatch = new ScoreTupleSet<>(scores);
        return bestMatch;
    }

    @Override
    public Set<ScoreTuple<? extends T>> bestMatch(List<? extends T> current, List<? extends T> next) {
        // Delegates with a null version, so version-dependent subclasses must be able to score
        // without one.
        return bestMatch(null, current, next);
    }

    @Override
    public Set<ScoreTuple<? extends T>> bestMatch() {
        return bestMatch;
    }

}
