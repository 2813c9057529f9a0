/*
 * Smell scorer that compares two smells of the same type and affected type by the Jaccard
 * coefficient of the component-name sets the visitor methods return, keeping pairs at or above a
 * configurable threshold.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.ArchitecturalSmellVisitor;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.LCDSmell;
import com.meltenia.data.smells.UDSmell;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Similarity scorer for architectural smells based on the Jaccard coefficient.
 * The coefficient between two smells of the same type is computed over the names
 * of the components affected by each smell.
 */
@MelteniaStrategyAlgorithm(name = "JACCARD_SCORER",
        type = MelteniaStrategyAlgorithm.Type.SMELL_SIMILARITY_SCORER,
        fullName = "Jaccard smell similarity")
public class JaccardSmellSimilarityScorer extends AbstractSimilarityScorer<ArchitecturalSmell>
        implements ArchitecturalSmellVisitor<Set<String>> {

    /**
     * The no-argument constructor keeps this default.
     */
    private double similarityThreshold = 0.6d;

    public JaccardSmellSimilarityScorer() {
    }

    /**
     * Values from 0 to 1 inclusive are accepted; anything outside throws.
     */
    @Inject
    public JaccardSmellSimilarityScorer(@Named("jaccardSimilarityThreshold") double similarityThreshold){
        if(similarityThreshold < 0 || similarityThreshold > 1)
            throw new IllegalArgumentException("Similarity threshold must be positive and less than 1.");
        this.similarityThreshold = similarityThreshold;
    }

    @Override
    public Set<ScoreTuple<? extends ArchitecturalSmell>> bestMatch(Version nextVersion,
                                                                   List<? extends ArchitecturalSmell> current,
                                                                   List<? extends ArchitecturalSmell> next) {
        return super.bestMatch(nextVersion, current, next);
    }

    @Override
    public ScoreTuple<ArchitecturalSmell> calculateSimilarityScore(ArchitecturalSmell predecessor, ArchitecturalSmell successor) {
        // Smells of different types or affected types always score 0.
        boolean isEligibleForComparison = predecessor.getType().equals(successor.getType()) &&
                predecessor.getAffectedType().equals(successor.getAffectedType());
        double score = 0d;
        if (isEligibleForComparison) {
            // Smells with a centre give a one-name set, so their score is either 1 for the same
            // centre name or 0.
            Set<String> A = predecessor.accept(this), B = successor.accept(this);
            int intersectionSize = this.intersect(A, B).size();
            // Jaccard coefficient
            int denominator = A.size() + B.size() - intersectionSize;
            // Example: A = {x, y, z} and B = {y, z, w} give intersection 2 and denominator 3 + 3 -
            // 2 = 4, so the score is 0.5, below the 0.6 default. The denominator is 0 only when
            // both sets are empty, which scores 0.
            score = denominator == 0 ? 0d : (double) intersectionSize / denominator;
        }
        return new ScoreTuple<>(predecessor, successor, score);
    }

    @Override
    public double getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * Intersects a copy of a, so neither input set is modified.
     */
    protected <S> Set<S> intersect(Set<S> a, Set<S> b) {
        Set<S> c = new HashSet<>(a);
        c.retainAll(b);
        return c;
    }

    @Override
    public Set<String> visit(CDSmell smell) {
        return smell.getAffectedComponentsNames();
    }

    @Override
    public Set<String> visit(UDSmell smell) {
        // Only the centre component's name identifies this smell.
        return Set.of(smell.getCentre().getName());
    }

    @Override
    public Set<String> visit(HLSmell smell) {
        return Set.of(smell.getCentre().getName());
    }

    @Override
    public Set<String> visit(GCSmell smell) {
        return Set.of(smell.getCentre().getName());
    }

    @Override
    public Set<String> visit(LCDSmell smell) {
        return smell.getAffectedComponentsNames();
    }

}
