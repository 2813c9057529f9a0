package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

/**
 * Generates an output entry, given a version and a project
 */
public interface OutputGenerator {
    /**
     * Record generators in this package write version columns only when the version is non-null.
     */
    OutputEntry generate(Project project, Version version);
}
