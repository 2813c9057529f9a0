/*
 * Names the supported version control kinds and builds the matching IVersionControlSystem for a
 * project location. Each constant pairs a constructor function with keywords looked for in a
 * remote URL. AUTO_DETECT picks GIT or SVN from a .git or .svn directory when the local path
 * exists, otherwise from keywords in the remote, and falls back to NO_VCS.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum VersionControlSystems {
    GIT(GitVersionControlSystem::new, "git", "bitbucket", "codecommit", "assembla", "launchpad"),
    SVN(SVNVersionControlSystem::new, "svn"),
    /**
     * Constants without keywords, this one and NO_VCS, are never chosen by remote detection.
     */
    AUTO_DETECT(VersionControlSystems::autoDetectVCS),
    NO_VCS(NoVersionControlSystem::new);

    private final Function<ProjectLocation, IVersionControlSystem> supplier;
    private final Set<String> keywordsForRemoteAutoDetect;

    VersionControlSystems(final Function<ProjectLocation, IVersionControlSystem> supplier, final String... keywords) {
        this.supplier = supplier;
        this.keywordsForRemoteAutoDetect = Set.of(keywords);
    }

    /**
     * valueOf matches exact constant names, so "GIT" is accepted and "git" is not.
     */
    public static boolean isValueOf(final String value) {
        try {
            VersionControlSystems.valueOf(value);
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public static String valuesAsString() {
        // Gives "{GIT, SVN, AUTO_DETECT, NO_VCS}".
        return Arrays.stream(VersionControlSystems.values()).map(Objects::toString).collect(Collectors.joining(", ", "{", "}"));
    }


    public IVersionControlSystem newInstance(final ProjectLocation location) {
        return this.supplier.apply(location);
    }

    public static IVersionControlSystem autoDetectVCS(final ProjectLocation location) {
        VersionControlSystems vcs = null;
        final boolean localPathExists = Files.exists(location.getLocation());

        // An existing local path decides alone: a folder with neither marker gives NO_VCS even if
        // the remote contains a keyword.
        if (localPathExists) {
            vcs = checkForLocalVCSDirectories(location);
        } else if (location.getRemoteLocation() != null) {
            vcs = checkForRemoteVCS(location);
        }

        return (vcs == null ? VersionControlSystems.NO_VCS : vcs).newInstance(location);
    }

    private static VersionControlSystems checkForRemoteVCS(final ProjectLocation location) {
        final String remoteLocation = location.getRemoteLocation().toString().toLowerCase();
        // Checked in declaration order against the lowercased URL, so a URL containing both "git"
        // and "svn" becomes GIT.
        for (final VersionControlSystems value : VersionControlSystems.values()) {
            if (value.keywordsForRemoteAutoDetect.stream().anyMatch(remoteLocation::contains)) {
                return value;
            }
        }
        return null;
    }

    private static VersionControlSystems checkForLocalVCSDirectories(final ProjectLocation location) {
        Set<String> dirs;
        // Only direct subdirectories are read; if listing fails the folder counts as having none.
        try (final Stream<Path> fs = Files.list(location.getLocation())) {
            dirs = fs.filter(Files::isDirectory).map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        } catch (final IOException e) {
            dirs = Set.of();
        }

        // With both present, .git wins.
        if (dirs.contains(".git")) return VersionControlSystems.GIT;
        if (dirs.contains(".svn")) return VersionControlSystems.SVN;
        return null;
    }

}
