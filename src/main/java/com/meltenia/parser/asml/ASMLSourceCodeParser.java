package com.meltenia.parser.asml;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.NoAuxiliaryPathsProvider;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.ElementTuple;
import com.meltenia.parser.cpp.CCppSourceCodeParser;
import com.meltenia.parser.cpp.ICCppParsableFile;
import com.meltenia.utils.io.DFSFileWalker;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * ASML files are contained in components, and they compose the system.
 * <p>
 * Components are defined by directories such as:
 * <code>
 * xifs/**
 * com/**
 * ext/**
 * </code>
 */
public class ASMLSourceCodeParser extends CCppSourceCodeParser {

    /**
     * Defines the component names that are in scope.
     */
    private final Set<String> componentNamesInScope;
    /**
     * If set to true, the parser also creates containers for components that are out of scope.
     */
    private final boolean allowOutOfScopeContainers;

    @Inject
    public ASMLSourceCodeParser(
            IAuxiliaryPathsProvider includePathsProvider,
            @Named("componentNamesInScope") Set<String> componentNamesInScope,
            @Named("allowOutOfScopeContainers") boolean allowOutOfScopeContainers) {
        super(includePathsProvider, new DFSFileWalker(true, false, false, true), false, false);
        this.componentNamesInScope = componentNamesInScope;
        this.allowOutOfScopeContainers = allowOutOfScopeContainers;
    }

    public ASMLSourceCodeParser(Set<String> componentNamesInScope) {
        // No auxiliary paths, and no containers for out-of-scope components.
        this(new NoAuxiliaryPathsProvider(), componentNamesInScope, false);
    }

    public ASMLSourceCodeParser() {
        // With an empty scope, createContainers creates no containers, and every component gets
        // isFCScope false.
        this(Set.of());
    }

    @Override
    public Set<ElementTuple> getContainers() {
        return super.getContainers();
    }

    @Override
    public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple) {
        // Components are flat, so no container ever has nested containers.
        return Set.of();
    }

    @Override
    protected String getContainerFullName(Path d) {
        // Paths outside any component get "unknown.name". This is a different name from the
        // "unknown-component" used in createContainers.
        return getASMLComponentName(d).orElse("unknown.name");
    }

    /**
     * Whether the component of a path is in scope.
     *
     * @param p the path
     * @return {@code true} if the path's component is in scope, {@code false} otherwise.
     */
    boolean isASMLPathInComponentScope(Path p) {
        // A path with no component is out of scope unless the set holds "no-component-name-".
        return this.componentNamesInScope.contains(getASMLComponentName(p).orElse("no-component-name-"));
    }

    @Override
    protected ICCppParsableFile createParsableInstance(Path path, String[] includePaths) {
        // Every file becomes an ASMLParsable, so external-function lookups follow its
        // component-prefix rules.
        return new ASMLParsable(path, true, includePaths);
    }

    /**
     * Retrieves the name of the ASML component a given path (usually a filename) is in.
     * If a path has no corresponding component, an empty optional is returned.
     *
     * @param realPath the path to search
     * @return the component name, if any
     */
    public static Optional<String> getASMLComponentName(Path realPath) {
        // Checked before the com/ext rule, so a path containing both "/xifs/" and "/com/" gets its
        // name from the xifs part.
        if (FileSystems.getDefault().getPathMatcher("glob:**/xifs/**").matches(realPath)) {
            String[] split = realPath.toString().split("/xifs/");

            if (split.length > 1) {
                // Takes the text after the first "/xifs/", cut at the first 'x' or '/'.
                // "/r/xifs/abc/f.h" and "/r/xifs/abcxd.h" both give "abc".
                return Arrays.stream(split[1].split("[x/].*")).findFirst();
            }

            return Optional.of("xifs");
        }

        if (FileSystems.getDefault().getPathMatcher("glob:**/{com,ext}/**").matches(realPath)) {
            String[] split = realPath.toString().split("/(com|ext)/");

            if (split.length > 0) {
                // The component is the directory just above the first "/com/" or "/ext/".
                // "/r/abc/com/f.c" gives "abc".
                String name = split[0].substring(split[0].lastIndexOf("/") + 1);
                // Only one leading dot is removed, so ".abc" becomes "abc".
                name = name.startsWith(".") ? name.replaceFirst("\\.", "") : name;
                return Optional.of(name);
            }
        }

        return Optional.empty();
    }

    /**
     * Replaces the containers of the super method with one container per ASML component.
     *
     * @param g the dependency graph to modify
     */
    @Override
    protected void createContainers(DependencyGraph g) {
        // remove all containers created up to this point, as we do not need them
        g.getAllContainers().forEach(g::remove);

        // Each unit's real file path decides its component container.
        for (Unit unit : g.getAllUnits()) {
            Path realPath = Paths.get(unit.getRealFilePath());
            String componentName = getASMLComponentName(realPath).orElse("unknown-component");

            // A unit whose component is out of scope gets no container unless
            // allowOutOfScopeContainers is set.
            if (this.allowOutOfScopeContainers || componentNamesInScope.contains(componentName)) {
                Container c = g.addContainer(componentName, "");
                c.putComponent(unit);
            }
        }
    }

    /**
     * Sets isFCScope on every component. It is true if the component's own name or its path's
     * component name is in scope.
     */
    void calculateComponentScope(DependencyGraph g) {
        for (Component c : g.getAllComponents()) {
            Path path = Paths.get(c.getRealFilePath());
            c.setProperty("isFCScope",
                    this.componentNamesInScope.contains(c.getName()) || isASMLPathInComponentScope(path));
        }
    }

    @Override
    public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
        Collection<IGraphPostProcessor> postProcessorsForCCPP = super.getNecessaryPostProcessors();
        // The collection returned by the superclass must be mutable. An immutable one such as
        // Set.of() would throw UnsupportedOperationException here.
        postProcessorsForCCPP.add(this::calculateComponentScope);
        return postProcessorsForCCPP;
    }
}
