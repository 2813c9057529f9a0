/*
 * Produces one output entry holding the project's whole temporal graph; the version argument is
 * ignored.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

public class TemporalGraphGenerator implements OutputGenerator {

    @Override
    public OutputEntry generate(Project project, Version version) {
        return new OutputEntry(project.getTemporalGraph());
    }

}
