/*
 * Collects the outcome of an analysis run: the elapsed time, the exceptions raised, and counts of
 * analysed and successfully analysed versions. Callers increment the counters and add exceptions
 * as they go, then call calculateExitStatus to turn them into a status. Until then the status
 * stays FAILED.
 */
package com.meltenia.analysis;

import java.util.ArrayList;
import java.util.List;

public class AnalysisSummary {
    private long elapsedNano;
    private List<Exception> exceptions = new ArrayList<>();
    private int successfullyAnalysedVersions;
    private int analysedVersions;
    private AnalysisExitStatus exitStatus = AnalysisExitStatus.FAILED;

    public List<Exception> getExceptions() {
        return exceptions;
    }

    /**
     * Maps each exception to its message, which may be null.
     */
    public List<String> getErrorMessages() {
        return getExceptions()
                .stream()
                .map(Throwable::getMessage)
                .toList();
    }

    public void setExceptions(List<Exception> exceptions) {
        this.exceptions = exceptions;
    }

    public long getElapsedNano() {
        return elapsedNano;
    }

    public void setElapsedNano(long elapsedNano) {
        this.elapsedNano = elapsedNano;
    }

    public int getSuccessfullyAnalysedVersions() {
        return successfullyAnalysedVersions;
    }

    public int getAnalysedVersions() {
        return analysedVersions;
    }

    public AnalysisExitStatus getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(AnalysisExitStatus exitStatus) {
        this.exitStatus = exitStatus;
    }

    /**
     * No exceptions gives COMPLETED even when zero versions succeeded. Exceptions with at least
     * one success give PARTIAL, and exceptions with no success give FAILED.
     */
    public void calculateExitStatus() {
        if(exceptions.size() > 0 && successfullyAnalysedVersions == 0) {
            exitStatus = AnalysisExitStatus.FAILED;
        }
        else if(exceptions.size() > 0 && successfullyAnalysedVersions > 0) {
            exitStatus = AnalysisExitStatus.PARTIAL;
        }
        else {
            exitStatus = AnalysisExitStatus.COMPLETED;
        }
    }

    /**
     * Post-increment, so the returned value is the count before this call.
     */
    public int incrementSuccessfullyAnalysedVersions() {
        return successfullyAnalysedVersions++;
    }

    public int incrementAnalysedVersions() {
        return analysedVersions++;
    }

    /**
     * Seconds are truncated, not rounded. Example: 150e9 ns gives 2.5 minutes, so minutes is 2 and
     * seconds is floor(0.5 * 100 * 0.6) = 30, printing 2 minutes 30 seconds.
     */
    public String getElapsedFormattedString() {
        final double elapsedMinutes = (elapsedNano * 1E-9) / 60.0;
        final long minutes = Math.round(Math.floor(elapsedMinutes));
        final long seconds = Math.abs(Math.round(Math.floor((elapsedMinutes - minutes) * 100 * 0.6)));
        return String.format("%d minutes %s seconds", minutes, seconds);
    }
}
