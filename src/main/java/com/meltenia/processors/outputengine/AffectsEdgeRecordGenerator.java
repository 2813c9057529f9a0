/*
 * Turns each affects edge of a version's dependency graph into a CSV record whose from column
 * holds the smell's type and whose to column holds the affected component's name.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.AffectsEdge;

import java.util.stream.Stream;

/**
 * Generates value records for the edges linking architectural smells to the components they affect
 */
public class AffectsEdgeRecordGenerator extends EdgeRecordGenerator<AffectsEdge> {
    @Override
    protected Stream<AffectsEdge> streamElements(Project project, Version version) {
        // Edges come from the version's dependency graph, not from the project.
        return (Stream<AffectsEdge>) version.getDependencyGraph().getAffectsEdges().stream();
    }

    @Override
    protected String getToEntry(AffectsEdge e) {
        return e.getAffectedComponent().getName();
    }

    @Override
    protected String getFromEntry(AffectsEdge e) {
        return e.getArchSmell().getType().toString();
    }
}
