package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.io.Closeable;
import java.util.List;

/**
 * Manages a collection of {@link OutputDescriptor}s for version and project output
 */
public interface OutputManager extends Closeable {
    /**
     * Process output for a single version
     *
     * @param project  the project
     * @param version  the version to process
     */
    void processVersionOutput(Project project, Version version);

    /**
     * Process output for a single project
     *
     * @param project the project to process
     */
    void processProjectOutput(Project project);

    /**
     * Descriptors applied once per processed version.
     */
    List<OutputDescriptor> getVersionOutputDescriptors();

    /**
     * Descriptors applied once per processed project.
     */
    List<OutputDescriptor> getProjectOutputDescriptors();

}
