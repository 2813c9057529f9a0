/*
 * Computes the ATD index exactly like its parent, but measures extent with
 * SmellExtentWeightedByOverlap, which divides each dependency edge's lines by its overlap count.
 */
package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

@MelteniaStrategyAlgorithm(name = "ATDI_WEIGHTED", fullName = "ATD Index (weighted)", type = MelteniaStrategyAlgorithm.Type.ATD_ESTIMATOR)
public class ATDIndexWeighted extends ATDIndex {
    public ATDIndexWeighted() {
        super(new SmellSeverity(), new SmellExtentWeightedByOverlap());
    }
}
