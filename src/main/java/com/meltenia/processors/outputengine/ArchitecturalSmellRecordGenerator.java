/*
 * Turns each architectural smell of a version's dependency graph into a record made of the vertex
 * columns from the parent generator plus an AffectedElements column holding the names of the
 * components the smell affects.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Generates value records for architectural smell vertices
 */
public class ArchitecturalSmellRecordGenerator extends VertexRecordGenerator<ArchitecturalSmell> {
    private static final String AFFECTED_ELEMENTS = "AffectedElements";

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        List<String> header = super.generateHeader(project, version);
        // The base class sorts the whole header after this returns, so AffectedElements ends up in
        // alphabetical position, not at the end.
        header.add(AFFECTED_ELEMENTS);
        return header;
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, ArchitecturalSmell smell) {
        Map<String, String> record = super.generateRecord(project, version, smell);
        // Stored as the toString form of the names collection, so all names share one CSV cell.
        record.put(AFFECTED_ELEMENTS, smell.getAffectedComponentsNames().toString());
        return record;
    }

    @Override
    protected Stream<ArchitecturalSmell> streamElements(Project project, Version version) {
        return (Stream<ArchitecturalSmell>) version.getDependencyGraph().getArchSmells().stream();
    }


}
