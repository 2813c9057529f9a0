/*
 * Generates output entries for a project, or for one of its versions, from a list of descriptors
 * and writes each entry to a stream that a provider function opens from a project name and a file
 * name. Each descriptor pairs a record generator with a writer, and the writer's stream is opened
 * lazily on the first non-empty entry, with the descriptor flagged as initialized. After each
 * pass, descriptors that ask for reinitialization have their writer closed and the flag cleared,
 * so the next pass opens a new stream, while the rest keep one stream until close(). The provider
 * either writes files under a per-project subdirectory of the output directory or returns
 * in-memory buffers.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.utils.lambda.LambdaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for the management of output records generation and storage.
 */
public final class OutputManagerImpl implements OutputManager {

    /**
     * Used to log write and close failures, which are reported here instead of being thrown to the
     * caller.
     */
    private static final Logger logger = LogManager.getLogger();
    private final List<OutputDescriptor> versionOutputDescriptors;
    private final BiFunction<String, String, OutputStream> outputStreamProvider;
    private final List<OutputDescriptor> projectOutputDescriptors;
    /**
     * Set only by the file-based constructor; while it is null, processVersionOutput skips
     * creating a directory.
     */
    private Path outputDirectory;

    /**
     * Opens real files: for output directory "out", project "p" and file name "v1.csv", the
     * provider creates the absolute, normalized directory out/p if it is missing and opens
     * out/p/v1.csv.
     */
    public OutputManagerImpl(List<OutputDescriptor> projectOutputDescriptors,
                             List<OutputDescriptor> versionOutputDescriptors, Path outputDirectory) {
        this(projectOutputDescriptors, versionOutputDescriptors, LambdaUtils.wrapFunction((projectName, fileName) -> {
            try {
                Path normalizedOutputDir = Paths.get(outputDirectory.toAbsolutePath().normalize().toString(), projectName);
                if (!Files.exists(normalizedOutputDir)) {
                    Files.createDirectories(normalizedOutputDir);
                }
                return Files.newOutputStream(Paths.get(normalizedOutputDir.toString(), fileName));
            } catch (IOException e) {
                // Provider functions cannot throw checked exceptions, so the IOException is
                // rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
        }));
        // Assigned after delegating, because the delegated constructor resets outputDirectory to
        // null.
        this.outputDirectory = outputDirectory;
    }

    /**
     * Each requested stream is a new in-memory buffer, so nothing reaches the file system.
     */
    public OutputManagerImpl(List<OutputDescriptor> projectOutputDescriptors,
                             List<OutputDescriptor> versionOutputDescriptors) {
        this(projectOutputDescriptors, versionOutputDescriptors, (s, fileName) ->
                new ByteArrayOutputStream());
    }

    public OutputManagerImpl(List<OutputDescriptor> projectOutputDescriptors,
                                        List<OutputDescriptor> versionOutputDescriptors,
                                        BiFunction<String, String, OutputStream> outputStreamProvider) {
        this.versionOutputDescriptors = versionOutputDescriptors;
        this.projectOutputDescriptors = projectOutputDescriptors;
        this.outputStreamProvider = outputStreamProvider;
        this.outputDirectory = null;
    }

    @Override
    public void processVersionOutput(Project project, Version version) {
        try {
            // The project directory is ensured before any version output is generated; a failure
            // here is logged and no version output is produced for this call.
            if (this.outputDirectory != null) {
                var melteniaOutput = Paths.get(this.outputDirectory.toString(), project.getName());
                Files.createDirectories(melteniaOutput);
            }
            processDescriptors(project, version, versionOutputDescriptors);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    @Override
    public void processProjectOutput(Project project) {
        // Project-level generators receive a null version.
        processDescriptors(project, null, projectOutputDescriptors);
    }

    private void processDescriptors(Project project, Version version, List<OutputDescriptor> descriptors) {
        // Closing comes after writing so that every descriptor in the pass has written before any
        // reinitializing writer is closed.
        generateAndWrite(project, version, descriptors);
        closeWriters(descriptors);
    }

    private void closeWriters(List<OutputDescriptor> outputDescriptors) {
        for (var o : outputDescriptors) {
            try {
                // Only writers that ask for reinitialization are closed; clearing the flag makes
                // initializeWriter open a new stream, which may have a different file name, on the
                // next pass.
                if (o.reinitializeWriter()) {
                    o.getWriter().close();
                    o.setWriterInitialized(false);
                }
            } catch (IOException e) {
                logger.error("Cannot close output writer.", e);
            }
        }
    }

    private void generateAndWrite(Project project, Version version,
                                  List<OutputDescriptor> outputDescriptors) {
        // A null list is treated as having no output.
        if (outputDescriptors == null) return;
        for (var o : outputDescriptors) {
            try {
                OutputWriter writer = o.getWriter();
                var generator = o.getRecordGenerator();
                OutputEntry outputEntry = generator.generate(project, version);
                // Empty entries are skipped before the writer is initialized, so no stream is
                // opened and no file is created for a generator with nothing to write.
                if (outputEntry.isEmpty()) continue;
                if (initializeWriter(project, version, o)) {

                    if (outputEntry.getRecords() != null) {
                        logger.debug("Output generator {} generated {} output records.",
                                generator.getClass().getSimpleName(), outputEntry.getRecords().size());
                    }

                    if (outputEntry.getGraph() != null) {
                        logger.debug("Output generator {} generated the graph {}.",
                                generator.getClass().getSimpleName(), outputEntry.getGraph().toString());
                    }

                    // Flushing after each entry pushes the data to the stream even when the writer
                    // stays open across passes.
                    writer.writeEntry(outputEntry);
                    writer.flush();
                }
            } catch (IOException e) {
                // The failure is logged per descriptor, so the remaining descriptors are still
                // processed.
                logger.error("Error while writing output.", e);
            }
        }
    }

    /**
     * Opens the descriptor's stream only on first use and then returns the initialized flag, which
     * the branch above has just set if it was false.
     */
    private boolean initializeWriter(Project project, Version version, OutputDescriptor descriptor) {
        if (!descriptor.isWriterInitialized()) {
            OutputWriter writer = descriptor.getWriter();
            writer.setOutputStream(createOutputStream(project.getName(),
                    descriptor.getFileName(project, version)));
            descriptor.setWriterInitialized(true);
        }
        return descriptor.isWriterInitialized();
    }

    private OutputStream createOutputStream(String projectName, String fileName) {
        return this.outputStreamProvider.apply(projectName, fileName);
    }

    @Override
    public void close() throws IOException {
        // Closes every writer in both lists, whether or not it reinitializes after each pass.
        Consumer<OutputDescriptor> closer = d -> {
            try {
                d.getWriter().close();
            } catch (IOException e) {
                logger.error("Cannot close output writer.", e);
            }
        };
        if (projectOutputDescriptors != null) projectOutputDescriptors.forEach(closer);
        if (versionOutputDescriptors != null) versionOutputDescriptors.forEach(closer);
    }

    @Override
    public List<OutputDescriptor> getVersionOutputDescriptors() {
        return versionOutputDescriptors;
    }

    @Override
    public List<OutputDescriptor> getProjectOutputDescriptors() {
        return projectOutputDescriptors;
    }

}
