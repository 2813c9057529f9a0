/*
 * Runs the configured version processors, in list order, over one version whose dependency graph
 * has already been set.
 */
package com.meltenia.analysis;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.Processor;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VersionAnalysis only defines the policies for analysing a single version
 */
public class VersionAnalysis {

    private static final Logger logger = LogManager.getLogger();
    private final List<Processor<Version>> processors;

    public VersionAnalysis(List<Processor<Version>> processors) {
        this.processors = processors;
    }

    /**
     * Expects a non-null dependency graph; an empty one is logged and no processor runs for that
     * version.
     */
    public void analyse(final Version version) {
        DependencyGraph dependencyGraph = version.getDependencyGraph();

        logger.info("Graph of this version: {} units, {} containers",
                dependencyGraph.getAllUnits().size(),
                dependencyGraph.getAllContainers().size());

        if (dependencyGraph.isEmpty()) {
            logger.info("Graph is empty. Skipping this version.");
            return;
        }

        for (Processor<Version> p: this.processors){
            logger.debug("Running processor {}", p.getClass().getName());
            p.process(version);
        }
    }
}
