/*
 * Component scorer that gives 1 to a pair with equal labels and equal names and 0 to any other
 * pair.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.google.inject.Inject;

/**
 * Exact match component scorer.
 * Components are matched exactly by their name.
 */
@MelteniaStrategyAlgorithm(name = "EXACT_MATCH",
        type = MelteniaStrategyAlgorithm.Type.COMPONENT_SIMILARITY_SCORER,
        fullName = "Exact match name component similarity")
public class ExactMatchComponentSimilarityScorer extends AbstractSimilarityScorer<Component> {

    @Inject
    public ExactMatchComponentSimilarityScorer() {
    }

    @Override
    public ScoreTuple<Component> calculateSimilarityScore(Component c1, Component c2) {
        // Components with different labels are never matched.
        boolean isEligibleForComparison = c1.getLabel().equals(c2.getLabel());
        double score = 0d;
        if (isEligibleForComparison) {
            // The score is binary, so with the 0.5 threshold only exact name matches survive. Each
            // such match is a full score, so the base class lets the first predecessor with that
            // name claim the successor.
            score = c1.getName().equals(c2.getName()) ? 1d : 0d;
        }
        return new ScoreTuple(c1, c2, score);
    }

    @Override
    public double getSimilarityThreshold() {
        return 0.5d;
    }

}
