/*
 * Holds the settings for picking which versions of a repository get analysed: the enumeration
 * strategy, a date window, a day interval, an optional versions file, the version control system
 * and two flags. Every field has a default, so the no-argument constructor gives a usable
 * configuration, and setters change fields one by one. Dates are stored as plain strings and are
 * not parsed or checked here.
 */
package com.meltenia.data.conf;

import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.data.ves.LastVersionEnumerationStrategy;

public class VersionEnumConfiguration {

    /**
     * By default, versions are enumerated with the last-version strategy.
     */
    private AlgorithmDescriptor versionEnumerator = Algorithms.of(LastVersionEnumerationStrategy.class);
    private String startingDate = "1111-01-01";     //default starting date
    private String finishDate = "9999-01-01";       //default final date
    private Integer intervalDays = 30;              //default days interval
    /**
     * Stays null unless set, and no default path is given.
     */
    private String enumVersionsFile = null;
    private VersionControlSystems vcs = VersionControlSystems.AUTO_DETECT;
    private boolean forceGitCheckout = false;
    private Boolean firstNonAnalysedOnly = false;

    /**
     * Parameter order differs from field order: vcs comes second and forceGitCheckout comes last,
     * after firstNonAnalysedOnly, so callers must match this order rather than the field list.
     */
    public VersionEnumConfiguration(AlgorithmDescriptor versionEnumerator, VersionControlSystems vcs, String startingDate,
                             String finishDate, Integer intervalDays, String enumVersionsFile, Boolean firstNonAnalysedOnly, Boolean forceGitCheckout) {
        this.vcs = vcs;
        this.versionEnumerator = versionEnumerator;
        this.startingDate = startingDate;
        this.finishDate = finishDate;
        this.intervalDays = intervalDays;
        this.enumVersionsFile = enumVersionsFile;
        this.firstNonAnalysedOnly = firstNonAnalysedOnly;
        // forceGitCheckout is a primitive boolean, so a null argument for it throws
        // NullPointerException on unboxing, while a null firstNonAnalysedOnly is stored as is.
        this.forceGitCheckout = forceGitCheckout;
    }

    /**
     * Keeps all field defaults: the window from 1111-01-01 to 9999-01-01, a 30-day interval and
     * automatic VCS detection.
     */
    public VersionEnumConfiguration() {
    }

    public String getStartingDate() {
        return startingDate;
    }

    public void setStartingDate(String startingDate) {
        this.startingDate = startingDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public Integer getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(Integer intervalDays) {
        this.intervalDays = intervalDays;
    }

    public String getEnumVersionsFile() {
        return enumVersionsFile;
    }

    public void setEnumVersionsFile(String enumVersionsFile) {
        this.enumVersionsFile = enumVersionsFile;
    }

    public Boolean getFirstNonAnalysedOnly() {
        return firstNonAnalysedOnly;
    }

    public void setFirstNonAnalysedOnly(Boolean firstNonAnalysedOnly) {
        this.firstNonAnalysedOnly = firstNonAnalysedOnly;
    }

    public AlgorithmDescriptor getVersionEnumerator() {
        return versionEnumerator;
    }

    public void setVersionEnumerator(AlgorithmDescriptor versionEnumerator) {
        this.versionEnumerator = versionEnumerator;
    }

    public VersionControlSystems getVcs() {
        return vcs;
    }

    /**
     * Returns the primitive field, so this getter never returns null, unlike
     * getFirstNonAnalysedOnly.
     */
    public boolean getForceGitCheckout() {
        return forceGitCheckout;
    }

    public void setForceGitCheckout(boolean forceGitCheckout) {
        this.forceGitCheckout = forceGitCheckout;
    }

    public void setVcs(VersionControlSystems vcs) {
        this.vcs = vcs;
    }

}
