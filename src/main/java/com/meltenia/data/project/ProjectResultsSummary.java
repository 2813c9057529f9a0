/*
 * Holds a project's headline analysis figures, all kept as strings, plus a history array of tech
 * debt index values. It is a plain mutable bean: the no-argument constructor and setters let
 * ProjectResultsSummaryYamlConverter rebuild it from YAML. Its equals and hashCode compare by
 * value, so two summaries with the same contents match.
 */
package com.meltenia.data.project;

import java.util.Arrays;
import java.util.Objects;

public final class ProjectResultsSummary {
    private String untilVersionId;
    private String techDebtScore;
    private String linesOfCode;
    private String techDebtIndex;
    private String techDebtRating;
    private String numberOfSmells;
    /**
     * Stored and returned by reference in the constructor, getter and setter, so a caller changing
     * the array changes this summary too.
     */
    private String[] techDebtIndexHistory;

    /**
     * Leaves every field null; the converter also returns this for a null or blank column.
     */
    public ProjectResultsSummary() {
    }

    public ProjectResultsSummary(
            String untilVersionId,
            String techDebtScore,
            String linesOfCode,
            String techDebtIndex,
            String techDebtRating,
            String numberOfSmells,
            String[] techDebtIndexHistory
    ) {
        this.untilVersionId = untilVersionId;
        this.techDebtScore = techDebtScore;
        this.linesOfCode = linesOfCode;
        this.techDebtIndex = techDebtIndex;
        this.techDebtRating = techDebtRating;
        this.numberOfSmells = numberOfSmells;
        this.techDebtIndexHistory = techDebtIndexHistory;
    }

    public String getUntilVersionId() {
        return untilVersionId;
    }

    public String getTechDebtScore() {
        return techDebtScore;
    }

    public String getLinesOfCode() {
        return linesOfCode;
    }

    public String getTechDebtIndex() {
        return techDebtIndex;
    }

    public String getTechDebtRating() {
        return techDebtRating;
    }

    public String getNumberOfSmells() {
        return numberOfSmells;
    }

    public String[] getTechDebtIndexHistory() {
        return techDebtIndexHistory;
    }

    public void setUntilVersionId(String untilVersionId) {
        this.untilVersionId = untilVersionId;
    }

    public void setTechDebtScore(String techDebtScore) {
        this.techDebtScore = techDebtScore;
    }

    public void setLinesOfCode(String linesOfCode) {
        this.linesOfCode = linesOfCode;
    }

    public void setTechDebtIndex(String techDebtIndex) {
        this.techDebtIndex = techDebtIndex;
    }

    public void setTechDebtRating(String techDebtRating) {
        this.techDebtRating = techDebtRating;
    }

    public void setNumberOfSmells(String numberOfSmells) {
        this.numberOfSmells = numberOfSmells;
    }

    public void setTechDebtIndexHistory(String[] techDebtIndexHistory) {
        this.techDebtIndexHistory = techDebtIndexHistory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so this instanceof check cannot make equality asymmetric with a
        // subclass.
        if (!(o instanceof ProjectResultsSummary that)) return false;

        if (!Objects.equals(untilVersionId, that.untilVersionId)) return false;
        if (!Objects.equals(techDebtScore, that.techDebtScore)) return false;
        if (!Objects.equals(linesOfCode, that.linesOfCode)) return false;
        if (!Objects.equals(techDebtIndex, that.techDebtIndex)) return false;
        if (!Objects.equals(techDebtRating, that.techDebtRating)) return false;
        if (!Objects.equals(numberOfSmells, that.numberOfSmells)) return false;
        // Arrays.equals compares contents element by element, so two separate arrays with equal
        // values match, and two null arrays match.
        return Arrays.equals(techDebtIndexHistory, that.techDebtIndexHistory);
    }

    @Override
    public int hashCode() {
        // Mixes each field with factor 31 in the same order that equals checks them, and a null
        // field adds 0; a summary with every field null hashes to 0.
        int result = untilVersionId != null ? untilVersionId.hashCode() : 0;
        result = 31 * result + (techDebtScore != null ? techDebtScore.hashCode() : 0);
        result = 31 * result + (linesOfCode != null ? linesOfCode.hashCode() : 0);
        result = 31 * result + (techDebtIndex != null ? techDebtIndex.hashCode() : 0);
        result = 31 * result + (techDebtRating != null ? techDebtRating.hashCode() : 0);
        result = 31 * result + (numberOfSmells != null ? numberOfSmells.hashCode() : 0);
        // Arrays.hashCode follows the array's contents, consistent with Arrays.equals above; since
        // the fields are mutable, changing one after putting the summary in a hash set changes its
        // hash.
        result = 31 * result + Arrays.hashCode(techDebtIndexHistory);
        return result;
    }
}
