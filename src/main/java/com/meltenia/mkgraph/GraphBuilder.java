/*
 * Turns parsed source files into a DependencyGraph. The parser first parses the whole file set,
 * then each container is added with its units, their dependency, inheritance, inclusion and
 * function links, their nested units recursively, and finally its inner containers. A cache keyed
 * by name plus path makes repeated references to an element resolve to one Unit, and it lives only
 * during a single build. After the walk, the parser's own post-processors and then this builder's
 * list run over the graph, and they receive the project and version when buildGraphOf(Project,
 * Version) set them. Per-build state lives in fields, so overlapping builds on one instance would
 * share it.
 */
package com.meltenia.mkgraph;

import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts the language parse tree to a dependency graph.
 *
 */
public class GraphBuilder implements IGraphBuilder {

    private static final Logger logger = LogManager.getLogger();

    private final ISourceCodeParser parser;
    private final ISourcePathScanner sourcePathScanner;
    private final List<IGraphPostProcessor> postProcessors;

    /**
     * Maps the element full name concatenated with the real path to its Unit. It is created at the
     * start of each build and set to null after the unit walk, so addUnit only works during a
     * build.
     */
    private Map<String, Unit> uniqueComponentCache;

    /**
     * Non-null only while buildGraphOf(Project, Version) runs; postProcess checks both fields to
     * pick the process overload.
     */
    private Project currentProject;
    private Version currentVersion;

    // Constructors ----------------------------------------------------------------------------------------------------

    @Inject
    public GraphBuilder(ISourceCodeParser parser,
                        ISourcePathScanner sourcePathScanner) {
        this.parser = parser;
        this.sourcePathScanner = sourcePathScanner;

        // A mutable list, which callers may change through getPostProcessors.
        // The built-in order is self loops, afferent edges, then container dependencies.
        this.postProcessors = new ArrayList<>();

        postProcessors.add(new SelfLoopsPostProcessor());
        postProcessors.add(new AfferentEdgesPostProcessor());
        postProcessors.add(new ContainerDependencyPostProcessor(new RecursiveDependencyNoDescendants()));
    }

    public GraphBuilder(ISourceCodeParser parser) {
        // The scanner defaults to a new RangeSourcePathScanner.
        this(parser, new RangeSourcePathScanner());
    }

    // Public methods --------------------------------------------------------------------------------------------------

    @Override
    public DependencyGraph buildGraphFromSourceFiles(Set<Path> projectRootDirectories,
                                                     Set<Path> sourceFiles) throws ParsingErrorException {

        final var start = System.nanoTime();

        // Normalize the project root directories.
        projectRootDirectories = projectRootDirectories.stream()
                .filter(Objects::nonNull)
                .map(Path::toAbsolutePath)
                .map(LambdaUtils.wrapFunction(p -> p.toRealPath()))
                .filter(Objects::nonNull)
                .map(Path::normalize)
                .collect(Collectors.toSet());

        final var graph = new DependencyGraph();
        // A fresh map per build keeps units from an earlier build out of this graph, and it must
        // exist before the first addUnit call.
        uniqueComponentCache = new HashMap<>();

        // Sanity check.
        if (sourceFiles.isEmpty()) {
            // An empty file set is rejected before the parser resolves paths or parses anything.
            throw new ParsingErrorException("No source files were provided.");
        }

        logger.info("Source files count: {}", sourceFiles.size());

        if (sourceFiles.size() > 5000) {
            logger.warn("Large number of source code files detected. Please make sure that the JVM has enough memory.");
        }

        // Resolve relative include paths to absolute paths (if necessary).
        parser.getAuxiliaryPathsProvider().resolveToAbsolutePaths(projectRootDirectories);

        // Parse the source code files for type declarations.
        parser.parse(projectRootDirectories, sourceFiles);

        // Generate the AST graph.
        // 1. Create all the containers.
        // 2. Create all the units in the containers.

        long unitsProcessed = 0L;
        final long numberOfSourceFiles = sourceFiles.size();
        // Progress is logged every max(25, files/100) units: 1,000 files gives max(25, 10) = 25,
        // and 10,000 files gives 100. The counter counts units, not files.
        final long loggingFreqs = Math.max(25, numberOfSourceFiles / 100);

        // Each container is added before its units so that every unit can be attached to it with
        // putComponent.
        for (final var cTuple : parser.getContainers()) {
            // Add container to the graph.
            final var container = addContainerToGraph(graph, cTuple);

            // Process all the units in the container (they will have the container as a parent).
            for (final var unitTuple : parser.getUnitsInContainer(cTuple)) {

                // A RuntimeException here is logged and the loop moves on to the next unit,
                // leaving whatever was already added. processUnit catches its own errors, so
                // failures reaching this point come from attaching, nested processing or setting
                // the type.
                try {

                    // Add the unit.
                    final var unit = processUnit(graph, unitTuple);
                    container.putComponent(unit);

                    // Process (if any) nested classes.
                    processNestedUnitsInUnit(graph, unit, unitTuple);

                    // Set the type of the unit.
                    unit.setType(parser.getElementConstructType(unitTuple));

                } catch (RuntimeException e) {
                    // parsing error occurred when processing a unit -> skip this file.
                    logger.error("Error occurred while processing unit '{} ({})': {}",
                            unitTuple.getElementFullName(),
                            unitTuple.getElementRealPath(), e.getMessage());
                } finally {
                    // Runs for every unit, failed or not, so the parser can release that unit's
                    // data and the progress counter stays exact.
                    parser.freeMemory(unitTuple);

                    // Track the units processed and throw a log message when appropriate.
                    unitsProcessed++;
                    if (unitsProcessed % loggingFreqs == 0) {
                        logger.debug("Units processed: {} from {} source files.", unitsProcessed, numberOfSourceFiles);
                    }
                }
            }

            // Process secondary containers nested inside the primary container.
            for (final var innerCTuple : parser.getContainersInContainer(cTuple)) {
                // Inner containers get only the container node, a link to the outer container and
                // their type; their units are not processed here.
                final var innerContainer = addContainerToGraph(graph, innerCTuple);
                container.putComponent(innerContainer);
                innerContainer.setType(parser.getElementConstructType(innerCTuple));
            }

            container.setType(parser.getElementConstructType(cTuple));

        }

        // Clearing the cache frees the unit map before post-processing. Any addUnit call after
        // this point would hit a null map and throw NullPointerException.
        uniqueComponentCache = null;

        logger.debug("Finished processing units.");
        logger.trace("Starting graph post-processing.");

        // Parser-specific processors run before the built-in ones, once per build.
        final var processors = new ArrayList<IGraphPostProcessor>(parser.getNecessaryPostProcessors());
        // The merge goes into a new list, so the postProcessors field keeps only the built-in and
        // caller-added processors.
        processors.addAll(postProcessors);
        postProcess(graph, processors);

        final var end = System.nanoTime();
        // The end time is taken before teardown, so teardown is not counted in the logged
        // duration.
        parser.tearDown();
        // The cast truncates to whole seconds, so 2.7e9 ns is logged as 2 seconds.
        logger.info("Building the dependency graph took {} seconds: {}", (long) ((end - start) *1e-9), graph);

        graph.setDirty();
        return graph;
    }

    @Override
    public DependencyGraph buildGraphOf(Project project,
                                        Version version) {
        // Read by postProcess. The fields are cleared when the super call returns or throws.
        currentProject = project;
        currentVersion = version;

        try {
            return IGraphBuilder.super.buildGraphOf(project, version);
        } finally {
            currentProject = null;
            currentVersion = null;
        }
    }

    /**
     * Adds the unit and links it in both directions. Referenced and referencing types get
     * dependency edges, while parents, interfaces, includes, implementors and extenders get
     * structural links, and each touched unit gets a construct type. Errors inside are logged and
     * the partly linked unit is still returned.
     */
    private Unit processUnit(DependencyGraph graph,
                             ElementTuple unitTuple) {
        // Add the unit.
        final var unit = addUnit(graph, unitTuple);

        try {

            // Process all the dependencies that this unit has.
            for (final var refTuple : parser.getReferencedTypes(unitTuple)) {
                final var in = addUnit(graph, refTuple);
                addDependencyEdge(unit, refTuple, in);
                // A referenced unit's type is set only when it has none yet, so the type it got
                // from its own processing stays; the structural loops below set the type
                // unconditionally.
                if(in.tryGetProperty("constructType").isEmpty()) {
                    in.setType(parser.getElementConstructType(refTuple));
                }
            }

            for (final var refType : parser.getReferencingTypes(unitTuple)) {
                final var out = addUnit(graph, refType);
                // The direction is reversed here: the referencing type is the source of the edge
                // and this unit is its target.
                addDependencyEdge(out, refType, unit);
                if(out.tryGetProperty("constructType").isEmpty()) {
                    out.setType(parser.getElementConstructType(refType));
                }
            }

            // Process all super-classes of the unit.
            for (final var parent : parser.getExtended(unitTuple)) {
                final var dep = addUnit(graph, parent);
                unit.addExtendedUnit(dep);
                dep.setType(parser.getElementConstructType(parent));
            }

            // Process all implemented interfaces of the class.
            for (final var interf : parser.getImplementedTypes(unitTuple)) {
                final var dep = addUnit(graph, interf);
                unit.addImplementedUnit(dep);
                dep.setType(parser.getElementConstructType(interf));
            }

            // Process all included classes.
            for (final var included : parser.getIncludedUnits(unitTuple)) {
                final var dep = addUnit(graph, included);
                unit.addIncludedUnit(dep);
                dep.setType(parser.getElementConstructType(included));
            }

            // Process implementing classes.
            for (final var implementor : parser.getImplementingTypes(unitTuple)) {
                final var dep = addUnit(graph, implementor);
                // The link is recorded on the implementor and points back to this unit, the mirror
                // of the interface loop above.
                dep.addImplementedUnit(unit);
                dep.setType(parser.getElementConstructType(implementor));
            }

            // Process extending classes.
            for (final var child : parser.getExtendingTypes(unitTuple)) {
                final var dep = addUnit(graph, child);
                dep.addExtendedUnit(unit);
                dep.setType(parser.getElementConstructType(child));
            }

            // Process unit's owned functions (if the parser supports this).
            if (parser.isParsingFunctions()) {
                for (final var funct : parser.getImplementedFunctionsInUnit(unitTuple)) {
                    // Functions are added by full name alone, whereas units are keyed by name plus
                    // real path.
                    var function = graph.addFunction(funct.getElementFullName());
                    function.addImplementingUnit(unit);
                    function.setType(parser.getElementConstructType(funct));
                }
            }

            unit.setType(parser.getElementConstructType(unitTuple));

        } catch (RuntimeException e) {
            logger.error("Error occurred while processing '{} ({})': {}",
                    unitTuple.getElementFullName(),
                    unitTuple.getElementRealPath(), e.getMessage());
        }

        return unit;
    }

    private Unit addUnit(DependencyGraph graph, ElementTuple t) {
        // Example: name a.B at /src/B.java gives the key "a.B/src/B.java", so the same name in
        // another file becomes a separate Unit. The first tuple seen decides the unit's simple
        // name and paths.
        return uniqueComponentCache.computeIfAbsent(t.getElementFullName() + t.getElementRealPath(),
                k -> graph.addUnitUnchecked(t.getElementFullName(),
                        t.getElementSimpleName(),
                        t.getElementRelativePath().toString(),
                        t.getElementRealPath().toString()));
    }

    private void addDependencyEdge(final Unit out,
                                   final ElementTuple refTuple,
                                   final Unit in) {
        var edge = out.addDependency(in);
        edge.setLocationList(refTuple.getDependencyLocations());
        // The location list is handed to the edge and then cleared on the tuple, so the tuple no
        // longer holds it.
        refTuple.setDependencyLocations(null);
    }

    /**
     * Process (if any) nested classes.
     * @param graph a reference to the dependency graph.
     * @param parentUnit parent unit reference.
     * @param parentTuple parent tuple for issuing more queries.
     */
    private void processNestedUnitsInUnit(final DependencyGraph graph,
                                          final Unit parentUnit,
                                          final ElementTuple parentTuple) {

        // When the parser does not parse nested units, nested types are neither added nor attached
        // to their parent.
        if (parser.isParsingNestedUnits()) {
            for (final var nested : parser.getUnitsInUnit(parentTuple)) {
                final var nestedUnit = processUnit(graph, nested);
                parentUnit.putNested(nestedUnit);

                // The recursion descends one level per nesting depth, and each nested unit gets
                // the full processUnit linking.
                processNestedUnitsInUnit(graph, nestedUnit, nested);
                nestedUnit.setType(parser.getElementConstructType(nested));
            }
        }
    }

    private Container addContainerToGraph(DependencyGraph graph,
                                          ElementTuple containerTuple) {
        // Containers are added to the graph directly and do not go through the unit cache.
        var container = graph.addContainer(containerTuple.getElementFullName(),
                containerTuple.getElementRealPath().toString());
        container.setSimpleName(containerTuple.getElementSimpleName());
        container.setRelativeFilePath(containerTuple.getElementRelativePath().toString());
        return container;
    }

    /**
     * Execute post-processors in a pipeline-style way (chain-of-responsibility).
     *
     * @param graph dependency graph.
     */
    private void postProcess(DependencyGraph graph, List<IGraphPostProcessor> processors) {
        // Processors run in list order on the same graph, so each sees the previous one's changes.
        // The project-aware overload is used only when both project and version are set.
        processors.forEach(p -> {
            if(currentProject != null && currentVersion != null) {
                p.process(currentProject, currentVersion, graph);
            } else {
                p.process(graph);
            }
        });
    }

    // Getters/setters -------------------------------------------------------------------------------------------------

    @Override
    public IFileWalker getFileWalker() {
        // The walker is taken from the scanner, so it changes with the configured scanner.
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
        // Returns the live list, so changes to it apply to later builds.
        return postProcessors;
    }
}
