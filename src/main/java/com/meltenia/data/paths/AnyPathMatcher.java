package com.meltenia.data.paths;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A PathMatcher that returns a positive match when *any* of its sub-matchers match the given path.
 */
public final class AnyPathMatcher implements PathMatcher {
    private static final Logger logger = LogManager.getLogger(AnyPathMatcher.class);
    private List<PathMatcher> patterns;
    private List<String> patternStrings;
    /**
     * If set this will add an additional pattern matcher for each pattern given appended with '**'
     */
    private boolean padFolderWithAsterisk;

    /**
     * Empty path matcher, setup patterns later with {@link #setPatterns(String...)} or {@link #setPatterns(List)}.
     */
    public AnyPathMatcher() {
        this.patterns = new ArrayList<>();
        this.patternStrings = new ArrayList<>();
        this.padFolderWithAsterisk = false;
    }

    /**
     * @param patterns List of String that represent patterns to specify dir/folder tree.
     */
    public AnyPathMatcher(String... patterns) {
        this(false, patterns);
    }

    /**
     * @param padFoldersWithAsterisk If set this will add an additional pattern matcher for each pattern given appended with '**', e.g.
     *                               when given pattern `src/module/`, it will add a new pattern `src/module/**`, so that
     *                               it matches directories and files inside it.
     * @param patterns               List of String that represent patterns to specify dir/folder tree.
     */
    public AnyPathMatcher(boolean padFoldersWithAsterisk, String... patterns) {
        this.padFolderWithAsterisk = padFoldersWithAsterisk;
        this.setPatterns(patterns);
    }

    @Override
    public boolean matches(Path fullPath) {
        // An empty matcher list never matches, so a fresh instance rejects every path.
        return patterns.stream().anyMatch(pattern -> pattern.matches(fullPath));
    }

    /**
     * Returns the last matching pattern (or Optional.empty() if no pattern matched the path).
     *
     * @param path The path to be matched against the patterns.
     * @return Matching pattern.
     */
    public Optional<String> matchingPattern(Path path) {
        // Later matches overwrite earlier ones, so the last matching index wins. The size check
        // skips matchers that have no string at the same index.
        String matchedPattern = null;
        for (int i = 0; i < patterns.size(); i++) {
            PathMatcher pattern = patterns.get(i);
            if (pattern.matches(path)) {
                if (i < patternStrings.size()) {
                    matchedPattern = patternStrings.get(i);
                }
            }
        }

        return Optional.ofNullable(matchedPattern);
    }

    /**
     * Adds a glob pattern to the list of matchers.
     *
     * @param pattern Pattern to create one or two matchers.
     */
    public void addPattern(String pattern) {
        String givenPattern = pattern;

        try {
            /* FileSystem shouldn't start with './' */
            if (pattern.startsWith("./")) {
                // Drops the leading "./" so the glob is relative to the matched path, e.g.
                // "./src/main" becomes "src/main".
                final int indexOfSlash = pattern.indexOf('/');
                pattern = pattern.substring(indexOfSlash + 1);
            }
            /* If we allow for pad, create second pattern here */
            String extendedPattern = String.join(File.separator, pattern, "**");
            /* FileSystems require double separator for escaping
             * */
            extendedPattern = extendedPattern.replaceAll("(?<!\\\\)\\\\(?!\\\\)", "\\\\\\\\");
            // Doubles every lone backslash and leaves existing pairs alone, e.g. a\b becomes a\\b.
            // The extended copy above is built from the pattern before this escaping and is
            // escaped separately.
            pattern = pattern.replaceAll("(?<!\\\\)\\\\(?!\\\\)", "\\\\\\\\");
            /* Add basic pattern */
            patterns.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern));
            this.patternStrings.add(givenPattern);
            if (this.padFolderWithAsterisk && pattern.length() > 2 && !pattern.endsWith("/**")
                    && !pattern.endsWith("*")) {
                patterns.add(FileSystems.getDefault().getPathMatcher("glob:" + extendedPattern));
                // Each string is recorded with its own matcher, the given pattern and then the padded
                // one, so strings stay aligned with matchers.
                this.patternStrings.add(extendedPattern);
            }
        } catch (PatternSyntaxException ex) {
            // A bad pattern is logged and skipped, with no string. If only the padded pattern fails,
            // the basic matcher and its string stay added.
            logger.warn("Could not parse source dir scanner pattern: {}", pattern);
        }
    }

    /**
     * Sets multiple patterns, clears list of existing patterns first.
     *
     * @param patterns All patterns strings.
     */
    public void setPatterns(String... patterns) {
        // List.of rejects null elements with a NullPointerException.
        setPatterns(List.of(patterns));
    }

    /**
     * Sets multiple patterns, clears list of existing patterns first.
     *
     * @param patterns All patterns strings.
     */
    public void setPatterns(List<String> patterns) {
        // addPattern appends each matcher with its string, and a padded one with its own.
        this.patterns = new ArrayList<>();
        this.patternStrings = new ArrayList<>();
        patterns.forEach(this::addPattern);
    }

    /**
     * @return The currently active patterns to match.
     */
    public List<PathMatcher> getPatterns() {
        // Returns the live internal list, so changes to it affect matching.
        return patterns;
    }

    /**
     * @return The currently active patterns to match.
     */
    public List<String> getPatternsAsString() {
        return patternStrings;
    }

    public boolean isPadFolderWithAsterisk() {
        return padFolderWithAsterisk;
    }

    public void setPadFolderWithAsterisk(boolean padFolderWithAsterisk) {
        this.padFolderWithAsterisk = padFolderWithAsterisk;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        AnyPathMatcher that = (AnyPathMatcher) other;
        // Equality and hash use only the pattern strings, not the padding flag or the matchers.
        // Instances serve as HashMap keys in IncludeResolutionPathProvider, so their patterns must
        // not change while stored.
        return this.patternStrings.equals(that.patternStrings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(patternStrings);
    }

    @Override
    public String toString() {
        return "AnyPathMatcher{" +
                "patterns=" + patternStrings +
                '}';
    }
}
