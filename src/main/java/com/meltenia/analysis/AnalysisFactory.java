/*
 * Contract for the parts that one project analysis is assembled from: version enumeration,
 * per-version and per-project processor lists, tracking, output, graph building, the version
 * control choice and two behaviour flags. EmptyAnalysis supplies parts that do nothing, and
 * InjectableAnalysisFactory supplies injected ones.
 */
package com.meltenia.analysis;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.data.ves.IVersionEnumerationStrategy;
import com.meltenia.mkgraph.IGraphBuilder;
import com.meltenia.processors.Processor;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.trackingengine.TrackerProcessor;

import java.util.List;

/**
 * Supplies every component a project analysis needs. Meltenia takes it from Guice or from the caller.
 */
public interface AnalysisFactory {

    IVersionEnumerationStrategy getVersionEnumerationStrategy();

    List<Processor<Version>> getVersionAnalysisProcessors();

    List<Processor<Project>> getProjectAnalysisProcessors();
    TrackerProcessor getTrackerProcessor();
    OutputManager getOutputManager();

    IGraphBuilder getGraphBuilder();

    VersionControlSystems getVCS();

    /**
     * InjectableAnalysisFactory fills this from the binding named failOnParsingError.
     */
    boolean getFailOnError();

    boolean getForceGitCheckout();
}
