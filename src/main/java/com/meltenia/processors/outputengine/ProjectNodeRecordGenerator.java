/*
 * Supplies the project node's instant for the given version as the vertices that the vertex record
 * generator turns into output records.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.temporal.InstantNode;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.stream.Stream;

public class ProjectNodeRecordGenerator extends VertexRecordGenerator<InstantNode> {

    @Override
    protected Stream<InstantNode> streamElements(Project project, Version version) {
        return project.getTemporalGraph().getProjectNode().getInstant(version).stream().map(n -> n);
    }

}
