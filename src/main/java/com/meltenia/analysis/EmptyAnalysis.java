/*
 * An AnalysisFactory that enumerates no versions and runs no processors. Tracking, output and
 * graph building come from NOPTracker, EmptyOutputManager and EmptyGraphBuilder, with no version
 * control and both flags off. Each getter builds its result afresh, so nothing is shared between
 * calls.
 */
package com.meltenia.analysis;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.data.ves.IVersionEnumerationStrategy;
import com.meltenia.mkgraph.EmptyGraphBuilder;
import com.meltenia.mkgraph.IGraphBuilder;
import com.meltenia.processors.Processor;
import com.meltenia.processors.outputengine.EmptyOutputManager;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.trackingengine.NOPTracker;
import com.meltenia.processors.trackingengine.TrackerProcessor;

import java.util.List;
import java.util.TreeSet;

public class EmptyAnalysis implements AnalysisFactory {
    @Override
    public IVersionEnumerationStrategy getVersionEnumerationStrategy() {
        // The lambda ignores the project and returns a new empty TreeSet, so every call gets its
        // own mutable set.
        return project -> new TreeSet<>();
    }

    @Override
    public List<Processor<Version>> getVersionAnalysisProcessors() {
        // List.of() is immutable, so a caller cannot add processors to the list returned here.
        return List.of();
    }

    @Override
    public List<Processor<Project>> getProjectAnalysisProcessors() {
        return List.of();
    }

    @Override
    public TrackerProcessor getTrackerProcessor() {
        // A new instance on each call, so separate analyses never share tracker state.
        return new NOPTracker();
    }

    @Override
    public OutputManager getOutputManager() {
        return new EmptyOutputManager();
    }

    @Override
    public IGraphBuilder getGraphBuilder() {
        return new EmptyGraphBuilder();
    }

    @Override
    public VersionControlSystems getVCS() {
        return VersionControlSystems.NO_VCS;
    }

    @Override
    public boolean getFailOnError() {
        // False, so errors are not escalated into failures by this factory's setting.
        return false;
    }

    @Override
    public boolean getForceGitCheckout() {
        return false;
    }
}
