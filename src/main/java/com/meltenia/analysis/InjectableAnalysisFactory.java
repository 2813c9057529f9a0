/*
 * Holds the parts of an analysis in final fields that are set once by constructor injection, and
 * returns each unchanged from its getter. Repeated calls therefore give the same instances, unlike
 * EmptyAnalysis, which builds new objects per call. The two processor lists, the version control
 * choice and the two flags are told apart by @Named bindings. The graph builder, enumeration
 * strategy, tracker and output manager are bound by type alone. Lists are stored and returned
 * without copying, so callers share one list.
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
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AnalysisFactory whose parts all come from Guice. Meltenia builds it from the modules for the
 * project's analysis configuration.
 */
public class InjectableAnalysisFactory implements AnalysisFactory {
    private static final Logger logger = LogManager.getLogger();

    private final IVersionEnumerationStrategy enumerationStrategy;
    private final VersionControlSystems vcs;
    private final List<Processor<Version>> versionProcessors;
    private final List<Processor<Project>> projectProcessors;
    /**
     * Injected from the binding named failOnParsingError, but exposed through the more general
     * getFailOnError.
     */
    private final boolean failOnError;
    private final TrackerProcessor tracker;
    private final OutputManager outputManager;
    private final IGraphBuilder graphBuilder;
    private final boolean forceGitCheckout;

    /**
     * Guice needs a binding for all nine parameters. The names versionAnalysisProcessors,
     * projectAnalysisProcessors, versionControlSystem, failOnParsingError and forceGitCheckout
     * must match the module bindings exactly, or Guice cannot construct this class.
     */
    @Inject
    public InjectableAnalysisFactory(IGraphBuilder graphBuilder,
                                     IVersionEnumerationStrategy enumerationStrategy,
                                     TrackerProcessor tracker,
                                     OutputManager outputManager,
                                     @Named("versionAnalysisProcessors") List<Processor<Version>> versionProcessors,
                                     @Named("projectAnalysisProcessors") List<Processor<Project>> projectProcessors,
                                     @Named("versionControlSystem") VersionControlSystems vcs,
                                     @Named("failOnParsingError") boolean failOnError,
                                     @Named("forceGitCheckout") boolean forceGitCheckout) {
        super();

        this.failOnError = failOnError;
        this.versionProcessors = versionProcessors;
        this.projectProcessors = projectProcessors;
        this.tracker = tracker;
        this.enumerationStrategy = enumerationStrategy;
        this.vcs = vcs;
        this.outputManager = outputManager;
        this.graphBuilder = graphBuilder;
        this.forceGitCheckout = forceGitCheckout;
    }

    @Override
    public IVersionEnumerationStrategy getVersionEnumerationStrategy() {
        return enumerationStrategy;
    }

    @Override
    public List<Processor<Version>> getVersionAnalysisProcessors() {
        // Returns the injected list itself, in the order it was bound, with no defensive copy.
        return versionProcessors;
    }

    @Override
    public List<Processor<Project>> getProjectAnalysisProcessors() {
        return projectProcessors;
    }

    @Override
    public TrackerProcessor getTrackerProcessor() {
        return tracker;
    }

    @Override
    public OutputManager getOutputManager() {
        return outputManager;
    }

    @Override
    public VersionControlSystems getVCS() {
        // Returns the VersionControlSystems value bound under versionControlSystem.
        return vcs;
    }

    @Override
    public boolean getFailOnError() {
        return failOnError;
    }

    @Override
    public IGraphBuilder getGraphBuilder() {
        return graphBuilder;
    }

    @Override
    public boolean getForceGitCheckout() {
        return forceGitCheckout;
    }
}
