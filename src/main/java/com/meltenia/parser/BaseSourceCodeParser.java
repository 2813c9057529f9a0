package com.meltenia.parser;

import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.project.ProgrammingLanguage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * Base implementation of {@link ISourceCodeParser}.
 * We follow the meltenia relational model which is based on containers, units and functions
 * which are the most generic elements.
 */

public abstract class BaseSourceCodeParser implements ISourceCodeParser {

    private final IAuxiliaryPathsProvider auxiliaryPathsProvider;
    private final ProgrammingLanguage programmingLanguage;
    // whether the parser will parse functions or only units
    private final boolean parseFunctions;
    // whether the parser will parse nested units
    private final boolean parseNestedUnits;
    /**
     * Must be assigned before getContainingProjectDirectory runs with a non-null path. That method
     * iterates this set, so a null set throws NullPointerException.
     */
    protected Set<Path> projectRootDirectories;

    protected BaseSourceCodeParser(IAuxiliaryPathsProvider auxiliaryPathsProvider, ProgrammingLanguage programmingLanguage,
                                   boolean parseFunctions, boolean parseNestedUnits) {
        this.auxiliaryPathsProvider = auxiliaryPathsProvider;
        this.programmingLanguage = programmingLanguage;
        this.parseFunctions = parseFunctions;
        this.parseNestedUnits = parseNestedUnits;
    }

    @Override
    public IAuxiliaryPathsProvider getAuxiliaryPathsProvider() {
        return auxiliaryPathsProvider;
    }

    @Override
    public ProgrammingLanguage getLanguage() {
        return programmingLanguage;
    }

    @Override
    public boolean isParsingFunctions() {
        return this.parseFunctions;
    }

    @Override
    public boolean isParsingNestedUnits() {
        return this.parseNestedUnits;
    }

    @Override
    public Set<ElementTuple> getReferencingTypes(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getImplementingTypes(ElementTuple unitTuple) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getExtendingTypes(ElementTuple unitTuple) {
        return Set.of();
    }

    /**
     * Tries to match a path to a root directory. This is done in order to reliably create "simple" names of elements.
     * For example, if "file://src/container/Unit.java" and "file://src" then "container/Unit.java" is calculated.
     *
     * @param d the path to match
     * @return an Optional containing the matched directory or an empty optional
     * @see ElementTuple#getElementRelativePath()
     */
    protected Optional<Path> getContainingProjectDirectory(Path d) {
        Path closestAncestor = null;

        if (d != null) {
            for (Path location : projectRootDirectories) {
                // The deepest matching root wins. For roots "/p" and "/p/src" and the path
                // "/p/src/A.java", "/p/src" is chosen. Path.startsWith compares whole name
                // elements, so "/pp" does not match "/p".
                if (d.startsWith(location) && (closestAncestor == null || location.getNameCount() > closestAncestor.getNameCount())) {
                    closestAncestor = location.normalize();
                }
            }
        }

        // Empty when d is null or no root contains it.
        return Optional.ofNullable(closestAncestor);
    }

    protected ElementTuple toEmptyElementTuple(Path path) {
        // A path with no file name, such as a filesystem root, gives a null getFileName and throws
        // here.
        String simpleName = path.normalize().getFileName().toString();
        Optional<Path> opt = getContainingProjectDirectory(path);

        if (opt.isPresent()) {
            // With the root "/p/src" and the path "/p/src/pkg/A.java", this gives "pkg/A.java".
            Path relativePath = opt.get().relativize(path);
            Path realPath;

            try {
                // resolves all symlinks, etc.
                realPath = path.toRealPath();
            } catch (IOException e) {
                // toRealPath throws for missing or unreadable files. In that case the unresolved
                // path is kept as the real path.
                realPath = path;
            }

            return new ElementTuple(simpleName, simpleName, relativePath, realPath, null);
        }

        // Outside every root, the relative and real paths are null. Equality then depends on the
        // name only, so same-named files here are equal.
        return new ElementTuple(simpleName, simpleName, null, null, null);
    }
}
