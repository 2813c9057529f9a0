/*
 * Implements every OutputManager call as a no-op, so an analysis run with it writes nothing and
 * reports no version or project descriptors.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.io.IOException;
import java.util.List;

/**
 * Output manager that processes nothing and reports no descriptors.
 */
public class EmptyOutputManager implements OutputManager {
    /**
     * Both arguments are ignored; nothing is read from the version.
     */
    @Override
    public void processVersionOutput(Project project, Version version) {

    }

    @Override
    public void processProjectOutput(Project project) {

    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public List<OutputDescriptor> getVersionOutputDescriptors() {
        // Both lists are empty and immutable.
        return List.of();
    }

    @Override
    public List<OutputDescriptor> getProjectOutputDescriptors() {
        // Callers that iterate over the project descriptors see none, the same as for versions.
        return List.of();
    }
}
