/*
 * Holds a parser and a source path scanner and hands them to the IGraphBuilder defaults through
 * its getters. The Project/Version entry reads the dependency graph of the requested version and
 * of the stored previous version, and asks the project's version control system for a diff between
 * their version ids. It then returns the graph built by the interface default. Each path-based and
 * file-based build entry throws UnsupportedOperationException, and the post-processor list is
 * empty.
 */
package com.meltenia.mkgraph;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class DiffGraphBuilder implements IGraphBuilder {

    // Fields ----------------------------------------------------------------------------------------------------------

    private final ISourceCodeParser parser;
    private final ISourcePathScanner sourcePathScanner;

    /**
     * Read by buildGraphOf for the earlier dependency graph and as the base version id of the
     * diff.
     */
    private Version previousVersion;

    // Constructors ----------------------------------------------------------------------------------------------------

    public DiffGraphBuilder(ISourceCodeParser parser,
                            ISourcePathScanner sourcePathScanner) {
        this.parser = parser;
        this.sourcePathScanner = sourcePathScanner;
    }

    // Public methods --------------------------------------------------------------------------------------------------

    @Override
    public DependencyGraph buildGraphOf(Project project, Version version) {

        final var graph = version.getDependencyGraph();
        final var prevGraph = previousVersion.getDependencyGraph();


        // The stored previous version id is passed first and the requested version id second, so
        // the diff runs from the older version to the newer one.
        final var diff = project.getVersionControlSystem().diff(previousVersion.getVersionId(), version.getVersionId());

        // The returned graph comes from the interface default, which scans the version's source
        // directories and builds from the project location paths.
        return IGraphBuilder.super.buildGraphOf(project, version);
    }

    /**
     * Asks the version control system for the diff from the given previous version to the current
     * one, then walks the added files of that diff.
     */
    public DependencyGraph buildFromPrevious(Project project,
                                             Version previousVersion,
                                             Version currentVersion) {

        final var diff =
                project.getVersionControlSystem().diff(previousVersion.getVersionId(), currentVersion.getVersionId());
        for(final var addedBlob : diff.getAddedFiles()) {

        }

        return null;
    }

    @Override
    public DependencyGraph buildGraphFromSourceFiles(Set<Path> projectRootDirectories,
                                                     Set<Path> sourceFiles) throws ParsingErrorException {
        // Building from an explicit set of files is not offered by this builder, so callers must
        // use the Project/Version entry.
        throw new UnsupportedOperationException();
    }


    @Override
    public DependencyGraph buildGraphOfRecursive(Path startingDirectory) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DependencyGraph buildGraphOfRecursive(Set<Path> projectRootDirectories,
                                                 Path startingDirectory) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DependencyGraph buildGraphOf(Set<Path> projectRootDirectories,
                                        Stream<Path> sourceDirs) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DependencyGraph buildGraphOf(Set<String> projectRootDirectories,
                                        String... sourceDirs) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DependencyGraph buildGraphOf(Set<Path> projectRootDirectories,
                                        Path... sourceDirs) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DependencyGraph buildGraphOf(Set<Path> projectRootDirectories,
                                        Iterable<Path> sourceDirs) throws ParsingErrorException {
        throw new UnsupportedOperationException();
    }

    // Getters/setters -------------------------------------------------------------------------------------------------

    @Override
    public IFileWalker getFileWalker() {
        return null;
    }

    @Override
    public ISourcePathScanner getSourcePathScanner() {
        return sourcePathScanner;
    }

    @Override
    public ISourceCodeParser getParser() {
        return parser;
    }

    @Override
    public List<IGraphPostProcessor> getPostProcessors() {
        // List.of() is immutable, so no post-processing is configured and callers cannot add
        // processors through this getter.
        return List.of();
    }

}
