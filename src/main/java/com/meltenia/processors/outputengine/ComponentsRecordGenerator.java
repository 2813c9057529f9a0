/*
 * Turns each component of a version's dependency graph into a record made of the vertex columns
 * from the parent generator plus a ComponentType column.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Generates value records for component vertices
 */
public class ComponentsRecordGenerator extends VertexRecordGenerator<Component> {
    private static final String COMPONENT_TYPE = "ComponentType";

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        List<String> header = super.generateHeader(project, version);
        // Appended here, but the base class sorts the whole header afterwards, so the column's
        // final place is alphabetical.
        header.add(COMPONENT_TYPE);
        return header;
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, Component e) {
        Map<String, String> record = super.generateRecord(project, version, e);
        // Filled from the component's construct type via toString.
        record.put(COMPONENT_TYPE, e.getConstructType().toString());
        return record;
    }

    @Override
    protected Stream<Component> streamElements(Project project, Version version) {
        return version.getDependencyGraph().getAllComponents().stream();
    }
}
