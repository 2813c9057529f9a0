/*
 * Wraps a version's whole dependency graph in a graph-based output entry, with no header or
 * records, for graph writers such as GraphML.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

public class DependencyGraphGenerator implements OutputGenerator {
    @Override
    public OutputEntry generate(Project project, Version version) {
        return new OutputEntry(version.getDependencyGraph());
    }
}
