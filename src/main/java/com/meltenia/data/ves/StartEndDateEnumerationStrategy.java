package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.SortedSet;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * VersionEnumeration which extracts versions from an external {@link com.meltenia.data.vcs.IVersionControlSystem}
 * between a starting and finish date as {@link LocalDate}. In terms of interval
 * between one version and another is set by the user.
 */

@MelteniaStrategyAlgorithm(name = "DATES_INTERVAL", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "Dates interval")
public class StartEndDateEnumerationStrategy implements IVersionEnumerationStrategy {
    /**
     * lastDateTime is state kept across calls, so the result of one call depends on the calls
     * before it.
     */
    private final LocalDateTime startingDate;
    private final LocalDateTime finishDate;
    private LocalDateTime lastDateTime = null;
    private final Duration duration;

    /**
     * Parse the String in the ISO8601 date format.
     *
     * @param startingDate     the starting date as String
     * @param finishDate       the finishing date as String
     * @param intervalInDays   the number in days between two consecutive enumerated versions
     */
    @Inject
    public StartEndDateEnumerationStrategy(@Named("startDate") String startingDate,
                                           @Named("finishDate") String finishDate,
                                           @Named("intervalInDays") int intervalInDays) {
        // The dates are parsed as ISO dates by Joda's LocalDate.parse, and the interval is a whole
        // number of days.
        this(LocalDate.parse(startingDate), LocalDate.parse(finishDate), Duration.standardDays(intervalInDays));
    }

    /**
     * Constructor of this class.
     *
     * @param startingDate     the starting date as LocalDate
     * @param finishDate       the finishing date as LocalDate
     * @param inBetweenInterval the interval in between two subsequent versions
     */
    public StartEndDateEnumerationStrategy(LocalDate startingDate, LocalDate finishDate, Duration inBetweenInterval) {
        // Both bounds are set to midnight. Because the checks are strict, a version exactly at the
        // start midnight is excluded, as is every version on the finish day.
        this.startingDate = startingDate.toLocalDateTime(LocalTime.MIDNIGHT);
        this.finishDate = finishDate.toLocalDateTime(LocalTime.MIDNIGHT);
        duration = inBetweenInterval;
    }

    @Override
    public SortedSet<Version> enumerateAll(Project project) {
        SortedSet<Version> versions = project.getVersionControlSystem().listVersions();
        // removeIf visits the versions in the set's order. Each kept version moves lastDateTime,
        // so the interval check depends on that order. This modifies the set returned by
        // listVersions.
        versions.removeIf(this::exclude);
        return versions;
    }

    private boolean exclude(Version version) {
        LocalDateTime versionDateTime = version.getVersionDateTime();
        // Both bounds are exclusive, and a version must come strictly after the last kept one plus
        // the interval. With 7 days, after a version kept on day 0 at 10:00 the next one must be
        // later than day 7 at 10:00.
        boolean include = startingDate.isBefore(versionDateTime)
                && finishDate.isAfter(versionDateTime)
                && (lastDateTime == null || lastDateTime.plus(duration).isBefore(versionDateTime));
        if (include) {
            // This is never reset, so a second enumerateAll on the same instance measures from the
            // last version kept in the earlier call.
            lastDateTime = versionDateTime;
        }
        return !include;
    }


    /**
     * Get the starting date of this class.
     *
     * @return the starting date
     */
    public LocalDateTime getStartingDate() {
        return startingDate;
    }

    /**
     * Get the finish date of this class.
     *
     * @return the finish date
     */
    public LocalDateTime getFinishDate() {
        return finishDate;
    }

    /**
     * Get the last date of this class where a version was taken in consideration.
     *
     * @return the last date
     */
    public LocalDateTime getLastDateTime() {
        // Null until some version has been included.
        return lastDateTime;
    }

    /**
     * Get the period in between two consecutive versions that discriminates if an earlier version might or not be considered.
     *
     * @return the duration class to compute the period
     */
    public Duration getInterval() {
        return duration;
    }
}
