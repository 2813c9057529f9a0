/*
 * Declares the operations the analysis needs from a project's history: checking out by id, cloning
 * or pulling, listing versions, and diffing two versions or against the last one diffed.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.DiffSummary;

import java.io.Closeable;
import java.util.SortedSet;

/**
 * Extends Closeable, so callers can release an implementation with try-with-resources.
 */
public interface IVersionControlSystem extends Closeable {
    void checkoutId(String id);
    String currentlyCheckedOutID();
    void setLocation(ProjectLocation location);
    ProjectLocation getLocation();
    void cloneFromRemote() throws InvalidRemoteException;
    void pullFromRemote() throws InvalidRemoteException;
    SortedSet<Version> listVersions();
    DiffSummary diff(String parentId, String childId);
    DiffSummary diff(String childId); // compare with the previously diffed version
}
