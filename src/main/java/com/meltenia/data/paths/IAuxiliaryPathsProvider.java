package com.meltenia.data.paths;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

/**
 * Provides access to additional paths to be added to the list of inclusion paths for any {@code tree-sitter} analysis.
 * When parsing large systems source code is analyzed in small fractions (file by file), it is thus necessary to add
 * additional paths to the include paths in order to help source code analysis locate files that have been included
 * but are not part of the original source path. This class is serves as an implementation instance to perform such 
 * an auxiliary path lookup.
 */
public interface IAuxiliaryPathsProvider extends IPersistentResource {

    /**
     * Get all aux includes matching the current active patterns. Patterns are set on load.
     *
     * @param fullPath Full path to include in the filter.
     * @return Array of include directories as Path instances with absolute paths.
     */
    Path[] getAuxiliaryPathsFor(Path fullPath);

    /**
     * Convenience method to resolve relative storage paths to absolute paths by making all paths match against the given
     * <code>projectLocations</code>. This leads to absolute paths that can be used and matched independent of the
     * current context.
     *
     * @param projectLocations Project location to use to resolve possibly relative (project based) path.
     */
    void resolveToAbsolutePaths(Path... projectLocations);

    /**
     * Convenience method to resolve relative storage paths to absolute paths by making all paths match against the given
     * <code>projectLocations</code>. This leads to absolute paths that can be used and matched independent of the
     * current context.
     *
     * @param projectLocations Project location to use to resolve possibly relative (project based) path.
     */
    default void resolveToAbsolutePaths(Set<Path> projectLocations) {
        // The array order follows the set's iteration order.
        resolveToAbsolutePaths(projectLocations.toArray(Path[]::new));
    }

    /**
     * Get all aux includes matching the current active patterns. Patterns are set on load.
     *
     * @param fullPath Full path to include in the filter.
     * @return Array of include directories as Path instances with absolute paths.
     */
    default Path[] getAuxiliaryPathsFor(String fullPath) {
        // A relative string is resolved against the working directory before lookup, so
        // implementations receive an absolute path here.
        return getAuxiliaryPathsFor(Paths.get(fullPath).toAbsolutePath());
    }

    /**
     * Get all aux includes matching the current active patterns. Patterns are set on load.
     *
     * @param fullPath Full path to include in the filter.
     * @return Array of include directories as Path instances with absolute paths.
     */
    default String[] getAuxiliaryPathsForAsStrings(Path fullPath) {
        // One string per path, in the order the implementation returns them.
        return Arrays.stream(getAuxiliaryPathsFor(fullPath)).map(Path::toString).toArray(String[]::new);
    }

    /**
     * Get all aux includes matching the current active patterns. Patterns are set on load.
     *
     * @param fullPath Full path to include in the filter.
     * @return Array of include directories as Path instances with absolute paths.
     */
    default String[] getAuxiliaryPathsForAsStrings(String fullPath) {
        // As in the string overload of getAuxiliaryPathsFor, a relative string is made absolute.
        return getAuxiliaryPathsForAsStrings(Paths.get(fullPath).toAbsolutePath());
    }

    /**
     * This can be overwritten in any implementing class to reinitialize
     */
    default void reset() {
    }
}
