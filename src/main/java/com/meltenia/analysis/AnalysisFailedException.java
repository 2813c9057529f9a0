/*
 * Unchecked wrapper that carries the exception behind an analysis failure as its cause.
 */
package com.meltenia.analysis;

public class AnalysisFailedException extends RuntimeException {
    public AnalysisFailedException(Exception e) {
        super(e);
    }
}
