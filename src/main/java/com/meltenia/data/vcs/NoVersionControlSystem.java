package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.DiffSummary;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * For projects without version control: operations do nothing, and the current files are analysed
 * as a single version.
 */
public class NoVersionControlSystem implements IVersionControlSystem {

    /**
     * The folder is a single version, listed with index 1 as Git numbers its first commit, so
     * listing it again within one analysis adds no second version.
     */
    private final long versionIndex = 1L;
    private ProjectLocation location;

    public NoVersionControlSystem(ProjectLocation projectLocation) {
        this.location = projectLocation;
    }

    @Override
    public void checkoutId(String id) {

    }

    @Override
    public String currentlyCheckedOutID() {
        // the NOVCS does not provide any data. It only looks at the current state of the system
        // found in the root directory of the project. Hence, the goal of assigning a unique Id
        // to this version is to differentiate it from versions that come from a proper vc system.
        // These versions are assigned a commit SHA hash which ensures the unique identification of
        // a version.
        return UUID.randomUUID().toString();
    }

    @Override
    public void setLocation(ProjectLocation location) {

    }

    @Override
    public ProjectLocation getLocation() {
        return this.location;
    }

    @Override
    public void cloneFromRemote() {

    }

    @Override
    public void pullFromRemote() {

    }

    @Override
    public DiffSummary diff(String parentId, String childId) {
        return new DiffSummary();
    }

    @Override
    public DiffSummary diff(String childId) {
        // A null parent is harmless because the two-argument diff ignores both ids and always
        // returns an empty summary.
        return diff(null, childId);
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public SortedSet<Version> listVersions() {
        // Use the current local date and time as the version date
        Version version = new Version(currentlyCheckedOutID(), versionIndex, LocalDateTime.now().toString());

        // Create a SortedSet to store the Version objects
        SortedSet<Version> versions = new TreeSet<>();

        // Add the first element
        versions.add(version);

        return versions;
    }
}
