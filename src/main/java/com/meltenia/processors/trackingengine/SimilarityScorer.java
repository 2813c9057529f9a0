/*
 * Declares a similarity-scoring strategy over elements of type T, registered under the strategy
 * name "similarity-scorer": it pairs predecessor elements with successor elements into sets of
 * ScoreTuple results, exposes a similarity threshold, and scores a single source and successor
 * pair.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Set;

/**
 * Common interface for all similarity scoring algorithms.
 */
@MelteniaStrategyAlgorithm(name = "similarity-scorer", type = MelteniaStrategyAlgorithm.Type.SIMILARITY_SCORER, fullName = "Similarity scorer")
public interface SimilarityScorer<T> extends MelteniaAlgorithm {
    Set<ScoreTuple<? extends T>> bestMatch(List<? extends T> predecessors, List<? extends T> successors);
    /**
     * Same pairing as the two-list overload, with the Version the pairing is done for passed
     * alongside.
     */
    Set<ScoreTuple<? extends T>> bestMatch(Version thisVersion, List<? extends T> predecessors, List<? extends T> successors);
    Set<ScoreTuple<? extends T>> bestMatch();
    double getSimilarityThreshold();
    /**
     * Scores one source against one successor and returns the pair with its score as a single
     * ScoreTuple.
     */
    ScoreTuple<T> calculateSimilarityScore(T source, T successor);
}
