package com.meltenia.mkgraph;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

@MelteniaStrategyAlgorithm(
        name = "GraphBuilder",
        fullName = "Graph Builder",
        type = MelteniaStrategyAlgorithm.Type.LANGUAGE_PARSER
)
public interface IGraphBuilder {

    /**
     * Constructs the dependency graph from all the source files inside the provided starting directory.
     *
     * @param startingDirectory project root directory.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOfRecursive(final Path startingDirectory)
            throws ParsingErrorException {
        // The single directory serves as both the include-resolution root and the scan start.
        return buildGraphOfRecursive(Set.of(startingDirectory), startingDirectory);
    }

    /**
     * Constructs the dependency graph from all the source files inside the provided starting directory.
     * The necessary information for resolving relative paths (e.g. for include directives) is provided as a parameter.
     * This method scans deeply the input starting directory recursively.
     * <p>
     * For projects with relative paths in their source code (e.g. cpp project with relative paths in #include
     * directives for external libraries), we need to provide a list of absolute paths for resolving these paths.
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param startingDirectory    starting directory for scanning project sources.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOfRecursive(final Set<Path> projectRootDirectories,
                                                  final Path startingDirectory)
            throws ParsingErrorException {
        // Apply to buildGraphOf to build the graph.
        return buildGraphOf(projectRootDirectories, getFileWalker().findAllDirectories(startingDirectory).toArray(Path[]::new));
    }

    /**
     * Constructs the dependency graph from all the source files inside the provided source directories.
     * The necessary information for resolving relative paths (e.g. for include directives) is provided as a parameter.
     * This method scans deeply the input starting directories recursively.
     * <p>
     * For projects with relative paths in their source code (e.g. cpp project with relative paths in #include
     * directives for external libraries), we need to provide a list of absolute paths for resolving these paths.
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param sourceDirs starting directories for scanning project sources.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOf(final Set<Path> projectRootDirectories,
                                         final Stream<Path> sourceDirs) throws ParsingErrorException {
        // A list with all the source code extensions recognized by the builder. Source files with different extensions
        // will be ignored.
        final var sourceCodeFileExtensions = getParser().getFileExtensionsProvider().getSourceCodeFileExtensions();

        // Collect the source files inside the provided source directories.
        final Set<Path> sourceFiles = sourceDirs
                // Normalize the paths.
                .map(Path::normalize)
                // Skip directories that don't contain any source code files.
                .filter(d -> !getFileWalker()
                        .listFiles(d, sourceCodeFileExtensions)
                        .isEmpty()
                )
                .sorted()
                // Get all the source files -> List is not sorted but it doesn't matter. Sorting is already applied
                // to the directories and the list is also sorted.
                .flatMap(p -> getFileWalker()
                        .listFiles(p.toAbsolutePath(),
                                sourceCodeFileExtensions
                        ).stream()
                )
                // All paths must be absolute.
                .map(Path::toAbsolutePath)
                .sorted()
                .collect(TreeSet::new, Set::add, Set::addAll);

        // sourceFiles is a TreeSet, so files found through overlapping directories appear once, in
        // path order. Each kept directory is listed twice by the walker: once in the filter and
        // once in flatMap. An empty result is still passed on to the implementation.
        return buildGraphFromSourceFiles(projectRootDirectories, sourceFiles);
    }

    /**
     * Constructs the dependency graph from the provided source files.
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param sourceFiles source files for building the graph.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    DependencyGraph buildGraphFromSourceFiles(Set<Path> projectRootDirectories,
                                              Set<Path> sourceFiles) throws ParsingErrorException;

    /**
     * Constructs the dependency graph from a set of paths. This is a convenience for the method with signature:
     * {@link #buildGraphOf(Set projectRootDirectories, Stream sourceDirs)}
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param sourceDirs source directories for scanning source files.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOf(final Set<String> projectRootDirectories,
                                         final String... sourceDirs) throws ParsingErrorException {
        // Strings become paths through Paths.get, which throws InvalidPathException for malformed
        // input. Duplicate roots collapse in the set.
        return buildGraphOf(projectRootDirectories.stream().map(dir -> Paths.get(dir)).collect(Collectors.toSet()),
                Stream.of(sourceDirs).map(dir -> Paths.get(dir)));
    }

    /**
     * Constructs the dependency graph from a set of paths. This is a convenience for the method with signature:
     * {@link #buildGraphOf(Set projectRootDirectories, Stream sourceDirs)}
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param sourceDirs source directories for scanning source files.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOf(final Set<Path> projectRootDirectories,
                                         final Path... sourceDirs) throws ParsingErrorException {

        return buildGraphOf(projectRootDirectories, Arrays.stream(sourceDirs));
    }

    /**
     * Constructs the dependency graph from a set of paths. This is a convenience for the method with signature:
     * {@link #buildGraphOf(Set projectRootDirectories, Stream sourceDirs)}
     *
     * @param projectRootDirectories root directories for resolving relative paths.
     * @param sourceDirs source directories for scanning source files.
     * @return a new dependency graph.
     * @throws ParsingErrorException if a parsing error occurs.
     */
    default DependencyGraph buildGraphOf(final Set<Path> projectRootDirectories,
                                         final Iterable<Path> sourceDirs) throws ParsingErrorException {
        // Streams the iterable sequentially, not in parallel.
        return buildGraphOf(projectRootDirectories, StreamSupport.stream(sourceDirs.spliterator(), false));
    }

    /**
     * The project's location paths act as resolution roots, and the scanner chooses the source
     * directories for the given version.
     */
    default DependencyGraph buildGraphOf(final Project project,
                                         final Version version) {

        final var sourceDirs = getSourcePathScanner().scan(version);
        return buildGraphOf(project.getProjectLocationPaths(), sourceDirs);
    }

    /**
     * Used by the Stream overload to list source files and by buildGraphOfRecursive to find
     * directories.
     */
    IFileWalker getFileWalker();

    ISourcePathScanner getSourcePathScanner();

    ISourceCodeParser getParser();

    List<IGraphPostProcessor> getPostProcessors();

}
