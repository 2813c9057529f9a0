/*
 * Pairs a predecessor with a successor and a score. Equality depends only on the pair, while
 * ordering depends only on the score, from highest to lowest.
 */
package com.meltenia.processors.trackingengine;

import java.util.Objects;

public class ScoreTuple<T> implements Comparable<ScoreTuple<T>> {

    public T predecessor;
    public T successor;
    public Double similarityScore;

    public ScoreTuple(T predecessor, T successor, Double similarityScore) {
        this.predecessor = predecessor;
        this.successor = successor;
        this.similarityScore = similarityScore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScoreTuple<?> that = (ScoreTuple<?>) o;
        // The score is ignored, so two tuples for the same pair with different scores are equal.
        return Objects.equals(predecessor, that.predecessor) &&
                Objects.equals(successor, that.successor);
    }

    /**
     * Lazily cached hash; 0 means not yet computed, so a pair whose hash is exactly 0 is rehashed
     * on each call.
     */
    private int hashCode = 0;

    @Override
    public int hashCode() {
        if (hashCode == 0)
            hashCode = Objects.hash(predecessor, successor);
        return hashCode;
    }

    @Override
    public int compareTo(ScoreTuple<T> tScoreTuple) {
        // The sign is negated for descending order: 0.9 against 0.7 gives 1, negated to -1, so the
        // 0.9 tuple sorts first. Equal scores compare as 0 even for unequal pairs.
        return -1 * this.similarityScore.compareTo(tScoreTuple.similarityScore);
    }

    @Override
    public String toString() {
        return String.join(" ",
                "P:" + predecessor.toString(),
                "S:" + successor.toString(),
                similarityScore.toString());
    }

}
