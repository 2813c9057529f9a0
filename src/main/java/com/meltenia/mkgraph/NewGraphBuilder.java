/*
 * Parses a project's sources through the injected parser and turns the parsed containers, units,
 * nested units and functions into nodes of a dependency graph. It then resolves use, extend,
 * implement, include and call relations into edges, and finally runs post-processors over the
 * graph. buildGraphFromSourceFiles fixes the order: normalize roots, reset caches, parse, build
 * the hierarchy, build relationships, drop caches, post-process, tear down the parser. The two
 * caches, keyed by full name concatenated with real path, are the shared state linking the
 * hierarchy pass to the relationship pass, so every node must be cached before any edge is
 * resolved. buildGraphOf keeps project and version in fields only while its call runs, so
 * post-processors can receive them.
 */
package com.meltenia.mkgraph;

import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.Function;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.postprocessing.AfferentEdgesPostProcessor;
import com.meltenia.mkgraph.postprocessing.ContainerDependencyPostProcessor;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.mkgraph.postprocessing.RecursiveDependencyNoDescendants;
import com.meltenia.mkgraph.postprocessing.SelfLoopsPostProcessor;
import com.meltenia.parser.ElementTuple;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.utils.io.IFileWalker;
import com.meltenia.utils.lambda.LambdaUtils;
import com.google.inject.Inject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a project's dependency graph. The program
 * parses the source code of the input project and extracts its uses, extends,
 * implements dependencies to form a dependency graph.
 *
 */
public class NewGraphBuilder implements IGraphBuilder {

    private static final Logger logger = LogManager.getLogger();
    private final ISourceCodeParser parser;
    private final ISourcePathScanner sourcePathScanner;

    /**
     * Holds the default processors; getPostProcessors returns this same list, so callers can add
     * to it, and each build runs its entries after the parser's own processors.
     */
    private final List<IGraphPostProcessor> postProcessors;

    // Caches of units and functions, keyed by full name and real path.
    private Map<String, Unit> uniqueUnitCache;
    /**
     * Both caches map full name plus real path to the node created for it, and are null outside a
     * build. getUnitFromCache also looks here, so a key that names a function resolves to that
     * function's implementing unit.
     */
    private Map<String, Function> uniqueFunctionCache;

    /**
     * Set only while buildGraphOf is running; postProcess calls the project-aware processor
     * overload only when both this and currentVersion are non-null.
     */
    private Project currentProject;
    private Version currentVersion;

    /**
     * DI injected constructor.
     *
     * @param parser             The source code parser.
     * @param sourcePathScanner  The source file choosing and filtering
     *                           mechanism.
     */
    @Inject
    public NewGraphBuilder(ISourceCodeParser parser, ISourcePathScanner sourcePathScanner) {
        this.parser = parser;
        this.sourcePathScanner = sourcePathScanner;
        // Processors run in insertion order: self loops, afferent edges, then container
        // dependencies.
        this.postProcessors = new ArrayList<>();
        // Add minimal post-processors by default.
        this.postProcessors.add(new SelfLoopsPostProcessor());
        this.postProcessors.add(new AfferentEdgesPostProcessor());
        this.postProcessors.add(new ContainerDependencyPostProcessor(
                new RecursiveDependencyNoDescendants()));
    }

    public NewGraphBuilder(ISourceCodeParser parser) {
        // Falls back to a RangeSourcePathScanner when no scanner is supplied.
        this(parser, new RangeSourcePathScanner());
    }

    @Override
    public DependencyGraph buildGraphFromSourceFiles(Set<Path> projectRootDirectories, Set<Path> sourceFiles)
            throws ParsingErrorException {

        // The roots are made absolute, resolved through toRealPath, normalized and stripped of
        // nulls, and the collected set collapses roots that resolve to the same path.
        long start = System.nanoTime();

        // Normalize paths
        projectRootDirectories = projectRootDirectories.stream()
                .filter(Objects::nonNull)
                .map(Path::toAbsolutePath)
                .map(LambdaUtils.wrapFunction(p -> p.toRealPath()))
                .filter(Objects::nonNull)
                .map(Path::normalize)
                .collect(Collectors.toSet());

        // Initialize dependency graph
        DependencyGraph graph = new DependencyGraph();
        logger.info("Using NewGraphBuilder to build the graph.");

        // Reset object caches
        uniqueUnitCache = new HashMap<>();
        // Fresh maps per build keep nodes from an earlier build out of this graph.
        uniqueFunctionCache = new HashMap<>();

        // An empty set fails before the parser is touched; the check runs only after the roots
        // have been normalized.
        if (sourceFiles.isEmpty())
            throw new ParsingErrorException("No source files were provided.");
        logger.info("Source files count: {}", sourceFiles.size());
        // Past 5000 files the build only warns and goes on.
        if (sourceFiles.size() > 5000)
            logger.warn("Large number of source code files detected. Please make sure that the JVM has enough memory.");

        // Auxiliary paths are resolved against the normalized roots before parsing so the parser
        // sees them as absolute.
        parser.getAuxiliaryPathsProvider().resolveToAbsolutePaths(projectRootDirectories);

        // Parse all source files.
        parser.parse(projectRootDirectories, sourceFiles);

        // Build component hierarchy.
        buildComponentHierarchy(graph, sourceFiles);

        // Calculate relations
        buildComponentRelationships();

        // Clear object caches
        uniqueUnitCache = null;
        // Released once relationships are built; after this point getUnitFromCache and
        // getFunctionFromCache cannot be used until the next build resets the maps.
        uniqueFunctionCache = null;

        logger.debug("Finished processing units.");
        logger.trace("Starting graph post-processing.");
        // Perform post-processing step: the parser's processors first, once per build
        List<IGraphPostProcessor> processors = new ArrayList<>(parser.getNecessaryPostProcessors());
        // A new list is built per call, so the parser's processors go first and the postProcessors
        // field itself is not changed.
        processors.addAll(postProcessors);

        postProcess(graph, processors);

        long end = System.nanoTime();
        parser.tearDown();
        // Nanoseconds times 1e-9 truncated to whole seconds, e.g. 2,700,000,000 ns gives 2.7 and
        // logs 2.
        logger.info("Building the dependency graph took {} seconds: {}", (long) ((end - start) * 0.000000001),
                graph);
        // Marked dirty after post-processing and parser teardown, just before returning.
        graph.setDirty();
        return graph;
    }

    @Override
    public DependencyGraph buildGraphOf(Project project, Version version) {
        //propagate the project & version to post processors.
        this.currentProject = project;
        this.currentVersion = version;

        try {
            // The finally block clears both fields even if the build throws, so a later direct
            // buildGraphFromSourceFiles call runs processors without project context.
            return IGraphBuilder.super.buildGraphOf(project, version);
        } finally {
            this.currentProject = null;
            this.currentVersion = null;
        }
    }

    /**
     * The counter counts units, not files, while the interval scales with file count: max(25,
     * n/100) gives 100 for 10,000 files and 25 for 800 files, since 8 is below the floor.
     */
    protected void buildComponentHierarchy(DependencyGraph graph, Set<Path> sourceFiles) {
        long unitsProcessed = 0;
        long numberOfSourceFiles = sourceFiles.size();
        long loggingFreqs = Math.max(25, numberOfSourceFiles / 100);
        logger.info("Building component hierarchy");
        for (var cTuple : parser.getContainers()) {
            Container container = addContainerToGraph(graph, cTuple);
            for (var unitTuple : parser.getUnitsInContainer(cTuple)) {
                try {
                    // addUnit returns the cached unit when the same name and path were already
                    // seen, so repeated tuples do not create duplicate nodes.
                    Unit unit = this.addUnit(graph, unitTuple);
                    container.putComponent(unit);

                    addFunctionsInUnit(graph, unit, unitTuple);

                    // Add nested classes Top-Down.
                    addNestedUnitsInUnit(graph, unit, unitTuple);

                    unit.setType(parser.getElementConstructType(unitTuple));
                } catch (RuntimeException e) {
                    logger.error("Error occurred while adding unit '{} ({})': {}",
                            unitTuple.getElementFullName(), unitTuple.getElementRealPath(), e.getMessage());
                } finally {
                    // freeMemory runs for every unit tuple, whether it succeeded or failed, and
                    // the progress counter advances in the same place.
                    parser.freeMemory(unitTuple);
                    if ((++unitsProcessed % loggingFreqs) == 0)
                        logger.debug("Units processed: {} from {} source files.", unitsProcessed, numberOfSourceFiles);
                    // Log progress roughly every 1% of the source file count.
                }
            }

            // Inner containers are only added, attached and typed here; their own units are added
            // only if parser.getContainers also yields those containers.
            for (var innerCTuple : parser.getContainersInContainer(cTuple)) {
                Container innerContainer = addContainerToGraph(graph, innerCTuple);
                container.putComponent(innerContainer);
                innerContainer.setType(parser.getElementConstructType(innerCTuple));
            }

            // The container's type is set after all its children are attached.
            container.setType(parser.getElementConstructType(cTuple));
        }
    }

    /**
     * This pass relies on every unit and function already being in the caches, which
     * buildComponentHierarchy guarantees by running first.
     */
    protected void buildComponentRelationships() {
        // Resolve component relations once all units are in the graph.
        logger.info("Mining component relationships");
        for (var cTuple : parser.getContainers()) {
            // Each top-level unit is paired with its direct nested units only, one level deep;
            // collecting to a set drops tuples that appear twice.
            var units = parser.getUnitsInContainer(cTuple).stream()
                    .flatMap(t -> Stream.concat(Stream.of(t), parser.getUnitsInUnit(t).stream())).collect(Collectors.toSet());
            for (var unitTuple : units) {
                Unit unit = getUnitFromCache(unitTuple);
                // With assertions disabled a missing unit reaches the edge builder as null, and
                // exceptions raised from it are caught and logged per tuple by
                // iterateWithErrorHandling.
                assert unit != null;
                buildUnitRelationshipEdges(unitTuple, unit);
                for (var functionTuple : parser.getImplementedFunctionsInUnit(unitTuple)) {
                    // Functions are cached only when the parser parses functions, so this lookup
                    // yields null otherwise.
                    Function function = this.getFunctionFromCache(functionTuple);
                    assert function != null;
                    buildFunctionRelationshipEdges(functionTuple, function);
                }
            }
        }
    }

    /**
     * Each relation is asked for in both directions, from this unit outward and from other units
     * toward it, so an edge can be added while visiting either end.
     */
    private void buildUnitRelationshipEdges(ElementTuple unitTuple, Unit unit) {
        // Resolve relationships
        // -----------------------------
        // get mentioned in, uses of other types.
        iterateWithErrorHandling(() -> parser.getReferencedTypes(unitTuple),
                "parsing outgoing dependencies",
                refTuple -> {
                    // If is referenced by the current unit.
                    Unit in = getUnitFromCache(refTuple);

                    // Create dependency edge.
                    addDependencyEdge(
                            unit,
                            refTuple,
                            in);
                });

        // get typed referenced by, users of current.
        iterateWithErrorHandling(() -> parser.getReferencingTypes(unitTuple),
                "parsing incoming dependencies",
                refTuple -> {
                    // If references the current unit.
                    Unit out = getUnitFromCache(refTuple);

                    // Create dependency edge.
                    addDependencyEdge(out, refTuple, unit);
                });

        // get extends, current extends.
        iterateWithErrorHandling(() -> parser.getExtended(unitTuple),
                "parsing extended types",
                parentTuple -> {
                    // The parent may be a type that was never added to the graph, in which case
                    // the lookup yields null.
                    Unit dep = getUnitFromCache(parentTuple);
                    unit.addExtendedUnit(dep);
                });

        // get types extending current.
        iterateWithErrorHandling(() -> parser.getExtendingTypes(unitTuple),
                "parsing extending types",
                childTuple -> {
                    Unit dep = getUnitFromCache(childTuple);
                    // The child may lie outside the parsed units, so only a resolved child is
                    // linked to this unit.
                    if (dep != null)
                        dep.addExtendedUnit(unit);
                });

        // get implemented, current implements.
        iterateWithErrorHandling(() -> parser.getImplementedTypes(unitTuple),
                "parsing implemented interfaces",
                interfaceTuple -> {
                    // Interfaces are resolved the same way as parents, through the unit cache with
                    // its function-key fallback.
                    Unit dep = getUnitFromCache(interfaceTuple);
                    unit.addImplementedUnit(dep);
                });

        // get included, current includes.
        iterateWithErrorHandling(() -> parser.getIncludedUnits(unitTuple),
                "parsing included elements",
                includedTuple -> {
                    // Included elements are resolved through the same cache lookup as other
                    // relations.
                    Unit dep = getUnitFromCache(includedTuple);
                    unit.addIncludedUnit(dep);
                });

        // get types implementing, users of current.
        iterateWithErrorHandling(() -> parser.getImplementingTypes(unitTuple),
                "parsing types implementing the interface",
                implementorTuple -> {
                    Unit dep = getUnitFromCache(implementorTuple);
                    // Only resolved implementors are linked; unknown ones are skipped.
                    if (dep != null)
                        dep.addImplementedUnit(unit);
                });
    }

    /**
     * A caller is tried first as a function; if it is not a cached function it is tried as a unit,
     * and then the edge goes from that unit to the unit implementing the called function.
     */
    private void buildFunctionRelationshipEdges(ElementTuple functionTuple, Function function) {
        // get Callers.
        iterateWithErrorHandling(() -> parser.getCallers(functionTuple),
                "parsing callers",
                callerTuple -> {
                    // Resolve the caller as a function first.
                    Function caller = getFunctionFromCache(callerTuple);
                    if (caller != null) {
                        // Create function operation call edge
                        DependencyEdge e = function.addCaller(caller);
                        // Function call edges take the caller's locations directly, replacing any
                        // list on the edge instead of merging as addDependencyEdge does.
                        e.setLocationList(callerTuple.getDependencyLocations());
                    } else {
                        Unit callerUnit = getUnitFromCache(callerTuple);
                        if (callerUnit != null) {
                            // Otherwise link the caller's unit with the function's implementing unit.
                            addDependencyEdge(callerUnit,
                                    callerTuple,
                                    function.getImplementingUnit());
                        }
                    }
                });
    }

    /**
     * The key is plain concatenation, e.g. name "a.b.C" and path "/src/a/b/C.java" give
     * "a.b.C/src/a/b/C.java". The unit cache is checked first, so on a key present in both maps
     * the unit wins.
     */
    private Unit getUnitFromCache(ElementTuple unitTuple) {
        String key = unitTuple.getElementFullName() + unitTuple.getElementRealPath();
        if (uniqueUnitCache.containsKey(key)) {
            return uniqueUnitCache.get(key);
        } else if (uniqueFunctionCache.containsKey(key)) {
            // The key names a function; return its implementing unit.
            return uniqueFunctionCache.get(key).getImplementingUnit();
        }
        return null;
    }

    private Function getFunctionFromCache(ElementTuple functionTuple) {
        // Returns null for any tuple not added by addFunction.
        return uniqueFunctionCache.get(functionTuple.getElementFullName() + functionTuple.getElementRealPath());
    }

    private void addFunctionsInUnit(DependencyGraph graph, Unit implementingUnit, ElementTuple unitTuple) {
        // When functions are not parsed, units get no function nodes at all.
        if (parser.isParsingFunctions()) {
            for (var functionTuple : parser.getImplementedFunctionsInUnit(unitTuple)) {
                Function function = this.addFunction(graph, functionTuple);
                // Links the function back to its owning unit, which getUnitFromCache and caller
                // fallback edges later read.
                function.addImplementingUnit(implementingUnit);
                function.setType(parser.getElementConstructType(functionTuple));
            }
        }
    }

    private Unit addUnit(DependencyGraph graph, ElementTuple t) {
        // computeIfAbsent creates the node only on the first sight of a key; later calls return it
        // unchanged, so the source location is set once.
        return uniqueUnitCache.computeIfAbsent(t.getElementFullName() + t.getElementRealPath(), k -> {
            Unit u = graph.addUnitUnchecked(t.getElementFullName(), t.getElementSimpleName(),
                    t.getElementRelativePath().toString(), t.getElementRealPath().toString());
            u.setSourceLocation(t.getSourceLocation());
            return u;
        });
    }

    private Function addFunction(DependencyGraph graph, ElementTuple t) {
        // Same deduplication as addUnit, without setting a source location.
        return uniqueFunctionCache.computeIfAbsent(t.getElementFullName() + t.getElementRealPath(), k -> graph
                .addFunctionUnchecked(t.getElementFullName(), t.getElementSimpleName(),
                        t.getElementRelativePath().toString(), t.getElementRealPath().toString()));
    }

    private void addDependencyEdge(Unit out, ElementTuple refTuple, Unit in) {
        // References to elements that were never added, such as types outside the parsed sources,
        // produce no edge.
        if (out == null || in == null || refTuple == null)
            return;
        DependencyEdge edge = out.addDependency(in);
        // Marked not inferred on every call, also when the edge already existed.
        edge.setInferred(false); // Parsed edges are not inferred.

        // Merge the reference's locations into the edge's existing ones.
        ArrayList<DependencyLocation> dependencyLocations = new ArrayList<>(edge.getLocationList());
        dependencyLocations.addAll(refTuple.getDependencyLocations());
        edge.setLocationList(dependencyLocations);
        refTuple.setDependencyLocations(null);
    }

    private void addNestedUnitsInUnit(DependencyGraph graph, Unit parentUnit, ElementTuple parentTuple) {
        if (parser.isParsingNestedUnits()) {
            // Depth-first: each nested unit gets its functions and its own nested units before the
            // next sibling is handled.
            for (var nested : parser.getUnitsInUnit(parentTuple)) {
                Unit nestedUnit = this.addUnit(graph, nested);
                parentUnit.putNested(nestedUnit);
                nestedUnit.setType(parser.getElementConstructType(nested));

                addFunctionsInUnit(graph, nestedUnit, nested);
                // recursive calls.
                addNestedUnitsInUnit(graph, nestedUnit, nested);
            }
        }
    }

    private Container addContainerToGraph(DependencyGraph graph, ElementTuple containerTuple) {
        // Containers are registered by full name and real path, then given their simple name and
        // relative path.
        Container container = graph.addContainer(containerTuple.getElementFullName(),
                containerTuple.getElementRealPath().toString());
        container.setSimpleName(containerTuple.getElementSimpleName());
        container.setRelativeFilePath(containerTuple.getElementRelativePath().toString());
        return container;
    }

    /**
     * Execute graph post-processing steps to transform the graph.
     *
     * @param graph a DependencyGraph that has been built by the caller.
     */
    private void postProcess(DependencyGraph graph, List<IGraphPostProcessor> processors) {
        // Each processor is chosen by the same test, so within one build either all processors get
        // project context or none do.
        processors.forEach(p -> {
            if (this.currentProject != null && this.currentVersion != null)
                p.process(this.currentProject, this.currentVersion, graph);
            else
                p.process(graph);
        });
    }

    @Override
    public IFileWalker getFileWalker() {
        // Delegates to the scanner chosen at construction.
        return sourcePathScanner.getFileWalker();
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
        // The live list, not a copy.
        return postProcessors;
    }

    /**
     * Two levels of catching: a failure fetching the tuples logs once and skips the whole
     * relation, while a failure on one tuple logs its name and continues with the next. Checked
     * exceptions are caught too, since both handlers catch Exception.
     */
    private void iterateWithErrorHandling(Supplier<Iterable<ElementTuple>> tuplesSupplier, String actionPerformed,
                                          Consumer<ElementTuple> tupleConsumer) {
        try {
            Iterable<ElementTuple> tuples = tuplesSupplier.get();
            for (var tuple : tuples) {
                try {
                    tupleConsumer.accept(tuple);
                } catch (Exception e) {
                    logger.error("Error while {} for {}: {}",
                            actionPerformed, tuple.getElementFullName(), e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("Error while retrieving {} for current unit: {}", actionPerformed, e.getMessage());
        }
    }
}
