/*
 * Holds the tracking settings: which tracker runs, which scorers compare smells and components,
 * and the Jaccard similarity threshold, each with a field default. The no-argument constructor
 * keeps those defaults, and the full constructor overwrites all four. isTrackingEnabled derives
 * on/off from whether the chosen tracker is the no-op tracker.
 */
package com.meltenia.data.conf;

import com.meltenia.processors.trackingengine.DiffComponentSimilarityScorer;
import com.meltenia.processors.trackingengine.JaccardSmellSimilarityScorer;
import com.meltenia.processors.trackingengine.NOPTracker;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class TrackerConfiguration {

    private Long id;
    private AlgorithmDescriptor tracker = Algorithms.of(NOPTracker.class);
    private AlgorithmDescriptor smellSimilarityScorer = Algorithms.of(JaccardSmellSimilarityScorer.class);
    private Double jaccardSimilarityThreshold = 0.6;
    private AlgorithmDescriptor componentSimilarityScorer = Algorithms.of(DiffComponentSimilarityScorer.class);

    /**
     * Overwrites every default, including with null if given null; nothing is checked here.
     */
    public TrackerConfiguration(AlgorithmDescriptor tracker, AlgorithmDescriptor smellSimilarityScorer, Double jaccardSimilarityThreshold, AlgorithmDescriptor componentSimilarityScorer) {
        this.tracker = tracker;
        this.smellSimilarityScorer = smellSimilarityScorer;
        this.jaccardSimilarityThreshold = jaccardSimilarityThreshold;
        this.componentSimilarityScorer = componentSimilarityScorer;
    }

    /**
     * Leaves every field at its initialiser default: the no-op tracker, the Jaccard smell scorer,
     * a threshold of 0.6 and the diff component scorer.
     */
    public TrackerConfiguration() {
    }

    public AlgorithmDescriptor getTracker() {
        return tracker;
    }

    public void setTracker(AlgorithmDescriptor tracker) {
        this.tracker = tracker;
    }

    public Double getJaccardSimilarityThreshold() {
        return jaccardSimilarityThreshold;
    }

    public void setJaccardSimilarityThreshold(Double jaccardSimilarityThreshold) {
        this.jaccardSimilarityThreshold = jaccardSimilarityThreshold;
    }

    @JsonIgnore
    public boolean isTrackingEnabled() {
        // Compares by descriptor name, not by object identity, so any descriptor built for
        // NOPTracker counts as disabled. @JsonIgnore keeps this derived value out of JSON. A null
        // tracker, or a tracker with a null name, makes this throw NullPointerException.
        return !getTracker().getName().equals(Algorithms.of(NOPTracker.class).getName());
    }

    public AlgorithmDescriptor getSmellSimilarityScorer() {
        return smellSimilarityScorer;
    }

    public void setSmellSimilarityScorer(AlgorithmDescriptor smellSimilarityScorer) {
        this.smellSimilarityScorer = smellSimilarityScorer;
    }

    public AlgorithmDescriptor getComponentSimilarityScorer() {
        return componentSimilarityScorer;
    }

    public void setComponentSimilarityScorer(AlgorithmDescriptor componentSimilarityScorer) {
        this.componentSimilarityScorer = componentSimilarityScorer;
    }
}
