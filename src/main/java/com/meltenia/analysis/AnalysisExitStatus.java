/*
 * Lists the three outcomes an analysis can end with, each with a readable description;
 * AnalysisSummary picks one from its error and success counts.
 */
package com.meltenia.analysis;

public enum AnalysisExitStatus {
    FAILED("Analysis failed with errors."),
    PARTIAL("Analysis completed with errors."),
    COMPLETED("Analysis completed successfully.");

    private final String description;

    AnalysisExitStatus(final String msg) {
        description = msg;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name();
    }
}
