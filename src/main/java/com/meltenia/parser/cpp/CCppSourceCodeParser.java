/*
 * Supplies a dependency-graph builder with the C/C++ files of a project. parse only records the
 * project root directories and the source file set, and later calls must come after it. Containers
 * are the parent directories of source files, and units are the files directly inside a container.
 * Each unit's referenced, implemented and included files are found by getOrParse, which parses a
 * file once and then reuses the result from a cache keyed by its real path. tearDown logs include
 * statistics from that cache and then clears it. Three graph post-processors are returned for
 * after the graph is built.
 */
package com.meltenia.parser.cpp;

import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.BaseSourceCodeParser;
import com.meltenia.parser.ElementTuple;
import com.meltenia.utils.collections.LUFOMap;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;

/**
 * C/C++ parsing is done mainly with Eclipse CDT's core parsing component.
 */
public class CCppSourceCodeParser extends BaseSourceCodeParser {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Shared by every getOrParse call, so a header reached from many files is parsed once;
     * logUnresolvedIncludes reads its values and tearDown empties it.
     */
    private final LUFOMap<Path, ElementTuple> cachedTuples = new LUFOMap<>(300);
    private final IFileWalker fileWalker;
    /**
     * Passed to every CCppParsableFile this class creates, and parse logs a warning when it is
     * set.
     */
    private final boolean replaceAngleBracketsIncludeDirectives;

    /* Initialized in `parse` */
    protected Set<Path> sourceCodeFiles;

    @Inject
    public CCppSourceCodeParser(IAuxiliaryPathsProvider includePathsProvider,
                                IFileWalker fileWalker,
                                @Named("replaceAngleBracketsIncludeDirectives") boolean replaceAngleBracketsIncludeDirectives,
                                @Named("parseFunctions") boolean parseFunctions,
                                @Named("parseNestedUnits") boolean parseNestedUnits) {
        super(includePathsProvider, ProgrammingLanguage.CPP, parseFunctions, parseNestedUnits);
        this.fileWalker = fileWalker;
        this.replaceAngleBracketsIncludeDirectives = replaceAngleBracketsIncludeDirectives;
    }

    public CCppSourceCodeParser(IAuxiliaryPathsProvider auxiliaryPathsProvider,
                                IFileWalker fileWalker,
                                boolean parseFunctions,
                                boolean parseNestedUnits) {
        // Same as the injected constructor with angle-bracket replacement turned off.
        this(auxiliaryPathsProvider, fileWalker, false, parseFunctions, parseNestedUnits);
    }

    public CCppSourceCodeParser() {
        // Default wiring: new path provider, a DFSFileWalker built with false, and every flag off.
        this(new IncludeResolutionPathProvider(), new DFSFileWalker(false),
                false, false, false);
    }

    @Override
    public void parse(Set<Path> projectRootDirectories, Set<Path> sourceFiles) {

        if (replaceAngleBracketsIncludeDirectives)
            logger.warn("Replacing include angle brackets with double quotes (in-memory only).");

        // No file is parsed here; parsing happens lazily in getOrParse when units are requested,
        // and the container and unit queries use sourceCodeFiles set here.
        this.projectRootDirectories = projectRootDirectories;
        this.sourceCodeFiles = sourceFiles;
    }

    @Override
    public void tearDown(){
        logUnresolvedIncludes();

        // Cleared only after logging, since logUnresolvedIncludes reads the cached tuples.
        this.cachedTuples.clear();
        this.getAuxiliaryPathsProvider().reset();
    }

    @Override
    public Set<ElementTuple> getContainers() {
        return wrapContainers(getSourceDirs());
    }

    @Override
    public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple) {
        // Child containers are the subdirectories the file walker lists under the container's real
        // path.
        return wrapContainers(fileWalker.listDirectories(containerTuple.getElementRealPath()));
    }

    private Set<ElementTuple> wrapContainers(Set<Path> containers) {
        return containers.stream()
                // Fixing building path from input with slashes in it
                .map(Path::normalize)
                // Wrap as the container tuple.
                .map((Path d) -> {
                    ElementTuple elementTuple = toEmptyElementTuple(d);
                    elementTuple.setElementFullName(getContainerFullName(d));
                    return elementTuple;
                }).collect(Collectors.toSet());
    }

    @Override
    public Set<ElementTuple> getUnitsInContainer(ElementTuple containerEntry) {

        logger.trace("Parsed tuples: {}", cachedTuples.size());
        logger.trace("Top 5 accessed keys: {}", cachedTuples.getTopAccessedKeys(5));

        Path containerPath = containerEntry.getElementRealPath();

        Set<Path> files = sourceCodeFiles
                .stream().filter(p ->
                        p.startsWith(containerPath) &&
                                p.getNameCount() == containerPath.getNameCount() + 1)
                .collect(Collectors.toSet());

        logger.debug("Parsing {} files in folder {}", files.size(), containerPath);

        // Files whose path cannot be resolved or whose parse fails come back as null and are
        // dropped.
        return files.stream()
                .map(this::getOrParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<ElementTuple> getUnitsInUnit(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getReferencedTypes(ElementTuple unitEntry) {
        ICCppParsableFile parsable = (ICCppParsableFile) unitEntry.getParsedObject();

        // Once freeMemory has run on this file, it reports no dependencies.
        if (parsable.isFreed()) return Set.of();

        return parsable
                .getReferencedFiles()
                .entrySet()
                .stream()
                .map((Map.Entry<String, List<DependencyLocation>> entry) -> {
                    // Each referenced file is parsed or taken from the cache. The same cached
                    // tuple then receives this call's dependency locations, replacing any
                    // locations set by an earlier call.
                    ElementTuple t = this.getOrParse(entry.getKey());
                    if (t != null) {
                        t.setDependencyLocations(entry.getValue());
                        return t;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<ElementTuple> getExtended(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getImplementedTypes(ElementTuple unitEntry) {
        ICCppParsableFile parsable = (ICCppParsableFile) unitEntry.getParsedObject();

        if (parsable.isFreed()) return Set.of();

        return parsable
                .getImplementedHeaders()
                .stream()
                .map(this::getOrParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<ElementTuple> getIncludedUnits(ElementTuple unitEntry) {

        ICCppParsableFile parsable = (ICCppParsableFile) unitEntry.getParsedObject();
        if (parsable.isFreed()) return Set.of();

        return parsable
                .getDirectIncludes()
                .stream()
                .map(this::getOrParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public ConstructType getElementConstructType(ElementTuple unitTuple) {
        // Parsed files are HEADER or IMPL_FILE; any other parsed object, including null, counts as
        // COMPONENT.
        if (unitTuple.getParsedObject() instanceof ICCppParsableFile p) {
            return p.isHeader() ? ConstructType.HEADER : ConstructType.IMPL_FILE;
        }

        return ConstructType.COMPONENT;
    }

    /**
     * Caches the parsing result to avoid reparsing of already included headers.
     */
    private ElementTuple getOrParse(Path p) {
        try {
            // toRealPath follows symlinks and resolve the local context.
            return cachedTuples.computeIfAbsent(p.toRealPath(), k -> toParsedElementTuple(p));
        } catch (IOException e) {
            return null;
        }
    }

    private ElementTuple getOrParse(String s) {
        return getOrParse(Paths.get(s));
    }

    protected ElementTuple toParsedElementTuple(Path path) {
        // The include search paths depend on the file being parsed, as given by the auxiliary
        // paths provider.
        ICCppParsableFile p = createParsableInstance(
                path,
                this.getAuxiliaryPathsProvider().getAuxiliaryPathsForAsStrings(path));

        p.parse();

        // A file that failed to parse gives null, which every caller filters out.
        if (p.isParsed()) {
            ElementTuple t = this.toEmptyElementTuple(path);
            t.setParsedObject(p);
            return t;
        }

        return null;
    }

    protected ICCppParsableFile createParsableInstance(Path path, String[] includePaths) {
        return new CCppParsableFile(path, replaceAngleBracketsIncludeDirectives, includePaths);
    }

    protected String getContainerFullName(Path d) {
        Optional<Path> closestAncestor = getContainingProjectDirectory(d);

        if (closestAncestor.isEmpty()) {
            // Fallback name for a directory that lies under no project root directory.
            return "unknown-root";
        }

        // Names are taken relative to the parent of the closest project directory, so they start
        // with that directory's own name. For example, root /work/proj and directory
        // /work/proj/src/util give proj.src.util. A root with no parent is used as it is.
        Path path = closestAncestor.get().getParent() == null ?
                closestAncestor.get() : closestAncestor.get().getParent();
        String containerName = path.relativize(d).toString().replace(File.separator, ".");
        logger.trace("Container {} mapped to name {}", d, containerName);
        return containerName;
    }

    @Override
    public void freeMemory(ElementTuple unitTuple) {
        // A tuple with no parsed object is skipped.
        Optional.ofNullable((ICCppParsableFile) unitTuple.getParsedObject())
                .ifPresent(ICCppParsableFile::freeMemory);
    }

    @Override
    public Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple tuple) {
        return Set.of();
    }

    @Override
    public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
        List<IGraphPostProcessor> postProcessors = new ArrayList<>();

        // Returned in this order: implementor edges first, then the container hierarchy, then
        // removal of unconnected containers.
        postProcessors.add(this::inferDependencyEdgesToHeaderImplementors);
        postProcessors.add(this::createContainers);
        postProcessors.add(this::removeOrphanContainers);

        return postProcessors;
    }

    @Override
    public Set<ElementTuple> getCallers(ElementTuple functionTuple) {
        return Set.of();
    }

    /*
      For each 'dependsOn' edge, adds an edge from the dependant to every
      file that implements the depended-upon file.
     */
    void inferDependencyEdgesToHeaderImplementors(DependencyGraph graph) {

        List<? extends DependencyEdge> edges = graph.getFramedEdgesList("dependsOn",
                DependencyEdge.class);

        for (DependencyEdge e : edges) {
            // The edge's ends are cast to Unit, so every dependsOn edge is expected to join two
            // units.
            Unit header = (Unit) e.getDependedUpon();
            Unit dependant = (Unit) e.getDependant();

            // Implementors are the vertices with an isImplementationOf edge pointing at the
            // depended-upon unit.
            List<? extends Unit> implementors = graph.traverse(t ->
                    t.V(header.getElement()).in("isImplementationOf"))
                    .toList(Unit.class);

            for (Unit implementor : implementors) {
                // Avoid self dependency edges
                if (!dependant.equals(implementor)) {
                    DependencyEdge newE = dependant.addDependency(implementor);

                    // Copy properties from the original edge into the new edge
                    e.getPropertyKeys().forEach(k -> newE.setProperty(k, e.getProperty(k)));
                }
            }
        }
    }

    /**
     * C/C++ has no notion of packages. Dependency containers, for this reason,
     * are identified by the parent directories of parsed elements.
     */
    protected void createContainers(DependencyGraph graph) {

        // Creates a container from a directory: dotted full name, directory name, an empty third
        // argument, and the absolute normalized path.
        Function<Path, Container> addOrGetContainer = containerDir -> graph.addContainer(
                getContainerFullName(containerDir),
                containerDir.getFileName().toString(),
                "",
                containerDir.toAbsolutePath().normalize().toString());

        // First, create top-level containers
        for (Path p : projectRootDirectories) {
            addOrGetContainer.apply(p);
        }

        // Then, create the whole hierarchy: containers created on the way are attached in turn
        List<Container> containers = new ArrayList<>(graph.getAllContainers());
        Set<Container> listedContainers = new HashSet<>(containers);
        // An index loop is used because parents are appended while iterating, and appended parents
        // must be visited too. listedContainers keeps any container from being queued twice, so
        // the climb ends.
        for (int i = 0; i < containers.size(); i++) {
            Container c = containers.get(i);
            Path containerPath = Paths.get(c.getRealFilePath());
            Path parentPath = containerPath.getParent();

            Optional<Path> containingProjectDirectory = getContainingProjectDirectory(containerPath);
            // A parent is attached only while it is still inside the containing project directory.
            // /work/proj/src/util links to /work/proj/src, which links to /work/proj, and the
            // climb stops there because /work is outside it.
            if (containingProjectDirectory.isPresent() &&
                    parentPath.startsWith(containingProjectDirectory.get())) {
                Container parent = addOrGetContainer.apply(parentPath);
                parent.putComponent(c);
                if (listedContainers.add(parent)) {
                    containers.add(parent);
                }
            }
        }
    }

    protected void removeOrphanContainers(DependencyGraph graph) {
        // Drops container vertices that have no edge in either direction, such as created
        // directories that received no component and no parent.
        graph.getRawTraversal()
                .V()
                .hasLabel("container")
                .where(__.both().count().is(0))
                .drop().iterate();
    }

    protected Set<Path> getSourceDirs() {
        // One container per distinct parent directory of a source file.
        return sourceCodeFiles.stream().map(Path::getParent)
                .collect(Collectors.toSet());
    }

    /**
     * Collect statistics for unresolved include statements.
     */
    protected void logUnresolvedIncludes() {

        // Files with zero unresolved includes are filtered out, so getCount is the number of files
        // with at least one.
        IntSummaryStatistics unresolvedStats = cachedTuples
                .values()
                .stream()
                .map((ElementTuple e) -> (ICCppParsableFile) e.getParsedObject())
                .mapToInt(ICCppParsableFile::getUnresolvedIncludesCount)
                .filter((i) -> i > 0)
                .summaryStatistics();

        IntSummaryStatistics resolvedStats = cachedTuples
                .values()
                .stream()
                .map((ElementTuple e) -> (ICCppParsableFile) e.getParsedObject())
                .mapToInt(ICCppParsableFile::getResolvedIncludesCount)
                .filter((i) -> i > 0)
                .summaryStatistics();

        // Each message is logged only when its total is above zero.
        if (resolvedStats.getSum() > 0) {
            logger.warn("A total of {} include directives were resolved in {} files.",
                    resolvedStats.getSum(), resolvedStats.getCount());
        }

        if (unresolvedStats.getSum() > 0) {
            logger.warn("A total of {} include directives were unresolved in {} files.",
                    unresolvedStats.getSum(), unresolvedStats.getCount());
        }
    }

}
