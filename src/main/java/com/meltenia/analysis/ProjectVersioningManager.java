/*
 * Prepares a project for analysis: attaches a version control system, pulls from the remote and
 * adds newly enumerated versions. updateVersions runs these steps in that order; fetchFromRemote
 * also detects the system itself, so it can be called alone. The system is created from the
 * project's first location by the VersionControlSystems factory, and a Git system receives the
 * forced-checkout flag. After discovery every version of the project, old and new, gets the same
 * system and the same source paths.
 */
package com.meltenia.analysis;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.GitVersionControlSystem;
import com.meltenia.data.vcs.IVersionControlSystem;
import com.meltenia.data.vcs.InvalidRemoteException;
import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.data.ves.IVersionEnumerationStrategy;

import java.nio.file.Path;
import java.util.SortedSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectVersioningManager {

    private static final Logger logger = LogManager.getLogger();

    private final IVersionEnumerationStrategy enumerationStrategy;
    private final VersionControlSystems vcs;
    /**
     * Passed on only to Git systems; the two-argument constructor sets it to false.
     */
    private final boolean forcedCheckout;

    public ProjectVersioningManager(AnalysisFactory factory){
        this(factory.getVersionEnumerationStrategy(), factory.getVCS(), factory.getForceGitCheckout());
    }

    public ProjectVersioningManager(IVersionEnumerationStrategy enumerationStrategy, VersionControlSystems vcs){
        this(enumerationStrategy, vcs, false);
    }

    public ProjectVersioningManager(IVersionEnumerationStrategy enumerationStrategy, VersionControlSystems vcs, boolean forcedCheckout){
        this.vcs = vcs;
        this.enumerationStrategy = enumerationStrategy;
        this.forcedCheckout = forcedCheckout;
    }

    public void updateVersions(Project project) throws InvalidRemoteException {
        detectVersionControlSystem(project);
        fetchFromRemote(project);
        discoverVersions(project);
    }

    /**
     * Returns at once when the project already has a system, so repeated calls keep the first one.
     */
    public void detectVersionControlSystem(Project project){
        if (project.getVersionControlSystem() != null)
            return;

        if (project.getProjectLocations() == null || project.getProjectLocations().isEmpty()) {
            logger.error("Cannot infer the version control system of the project without the home directory of the project.");
        }

        IVersionControlSystem vcs = this.detectVCS(project);
        logger.info("Version control system of '{}' set to {}", project.getName(), vcs.getClass().getName());
        project.setVersionControlSystem(vcs);
    }

    private IVersionControlSystem detectVCS(Project project) {
        // Only the first location decides which system is created.
        ProjectLocation location = project.getProjectLocations().get(0);
        IVersionControlSystem versionControlSystem = this.vcs.newInstance(location);

        if (versionControlSystem instanceof GitVersionControlSystem){
            GitVersionControlSystem git = (GitVersionControlSystem) versionControlSystem;
            git.setForcedCheckout(forcedCheckout);
        }

        return versionControlSystem;
    }

    public void fetchFromRemote(Project project) throws InvalidRemoteException {
        logger.trace("Fetching from remote project '{}'", project.getName());

        this.detectVersionControlSystem(project);
        project.getVersionControlSystem().pullFromRemote();
    }

    public void discoverVersions(Project project) {
        logger.info("Discovering non-analysed versions using {}", enumerationStrategy.getClass());
        SortedSet<Version> nonAnalysedVersions = enumerationStrategy.enumerateNonAnalysedVersions(project);
        logger.info("{} non-analyzed versions discovered.", nonAnalysedVersions.size());

        IVersionControlSystem vcs = project.getVersionControlSystem();
        // New versions join the project's collection, so the loop below updates the previously
        // known versions too.
        project.getVersions().addAll(nonAnalysedVersions);

        // The array is built once and the same instance is handed to every version.
        final Path[] paths = project.getProjectLocationPaths().toArray(Path[]::new);
        for (Version v: project.getVersions()){
            v.setVersionControlSystem(vcs);
            v.setRawSourceCodePaths(paths);
        }
    }
}
