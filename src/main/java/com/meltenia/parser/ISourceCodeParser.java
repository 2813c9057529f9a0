package com.meltenia.parser;

import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.project.ISourceCodeFileExtensionsProvider;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/**
 * Entrypoint of the parser package.
 * This interface provides all parsing primitives an meltenia parser needs.
 * We follow the meltenia relational model which is based on containers, units and functions
 * which are the most generic elements.
 */

public interface ISourceCodeParser {

    /**
     * Classifies the element a tuple denotes. A parser with no type information returns
     * ConstructType.UNKNOWN_TYPE, as EmptySourceCodeParser does for every tuple.
     */
    ConstructType getElementConstructType(ElementTuple unitTuple);

    /**
     * Parses and retrieves all containers.
     *
     * @return the set of all containers in the program
     */
    Set<ElementTuple> getContainers();

    /**
     * Retrieves all containers inside a given container.
     *
     * @param containerTuple the containing container
     * @return the nested container set
     */
    Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple);

    /**
     * Retrieves all units inside a given container. This does not include units inside sub-containers.
     *
     * @param containerEntry the outer container
     * @return the set of units directly inside the container
     */
    Set<ElementTuple> getUnitsInContainer(ElementTuple containerEntry);

    /**
     * Gets all nested units inside a given unit.
     *
     * @param unitTuple the outer unit
     * @return the nested unit set
     */
    Set<ElementTuple> getUnitsInUnit(ElementTuple unitTuple);

    /**
     * Gets all units that are referenced (used) by the given unit.
     *
     * @param unitTuple the unit
     * @return all types referenced by the given type
     */
    Set<ElementTuple> getReferencedTypes(ElementTuple unitTuple);

    /**
     * Gets all units that reference (use) the given unit.
     *
     * @param unitTuple the unit
     * @return all types referencing the given type
     */
    Set<ElementTuple> getReferencingTypes(ElementTuple unitTuple);

    /**
     * Gets all units that are extended by the given unit.
     *
     * @param unitTuple the unit
     * @return the set of all types the unit extends
     */
    Set<ElementTuple> getExtended(ElementTuple unitTuple);

    /**
     * Get all types the given type implements.
     *
     * @param unitTuple the unit
     * @return the set of all types the unit implements
     */
    Set<ElementTuple> getImplementedTypes(ElementTuple unitTuple);

    /**
     * Get all types the given type is implemented by.
     * Inverse of {@link ISourceCodeParser#getImplementedTypes(ElementTuple unitTuple)}.
     *
     * @param unitTuple the unit
     * @return the set of all types implementing the unit
     */
    Set<ElementTuple> getImplementingTypes(ElementTuple unitTuple);

    /**
     * Get all types the given type is extended by.
     *
     * @param unitTuple the unit
     * @return the set of all types extending the unit
     */
    Set<ElementTuple> getExtendingTypes(ElementTuple unitTuple);

    /**
     * Gets all the functions a unit implements.
     *
     * @param unitTuple the unit
     * @return the set of all functions that are implemented (overridden) by the given unit
     */
    Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple unitTuple);

    /**
     * Gets all units included by the given unit.
     *
     * @param unitTuple the unit
     * @return a set of all units this unit includes
     */
    Set<ElementTuple> getIncludedUnits(ElementTuple unitTuple);

    /**
     * Gets all caller functions of a function object.
     *
     * @param functionTuple the function to query
     * @return the caller functions
     */
    Set<ElementTuple> getCallers(ElementTuple functionTuple);


    /**
     * @return whether this parser parses functions.
     */
    boolean isParsingFunctions();

    /**
     * @return whether this parser parses nested units.
     */
    boolean isParsingNestedUnits();

    /**
     * Supplies extra paths to the parser. BaseSourceCodeParser returns the provider passed at
     * construction. EmptySourceCodeParser and the shorter ASML constructors pass a
     * NoAuxiliaryPathsProvider, so those return an object rather than null.
     */
    IAuxiliaryPathsProvider getAuxiliaryPathsProvider();

    /**
     * Get the supported file extensions of this parser.
     *
     * @return the file extensions provider of the parser's language
     */
    default ISourceCodeFileExtensionsProvider getFileExtensionsProvider() {
        // Derived entirely from getLanguage(). Overriding getLanguage therefore changes the
        // extensions too, and a null language makes this throw NullPointerException.
        return getLanguage().getSourceFileExtensionsProvider();
    }

    /**
     * Gets the programming language this parser handles.
     *
     * @return the language
     */
    ProgrammingLanguage getLanguage();

    /**
     * Frees additional memory all units use after processing them in the parser.
     * Only safe to use if all post processings are completed.
     * Should be a no-op if memory cannot be freed.
     *
     * @param unitTuple the unit to free
     */
    void freeMemory(ElementTuple unitTuple);

    /**
     * Parse the given project.
     */
    void parse(Set<Path> projectRootDirectories, Set<Path> sourceFiles) throws ParsingErrorException;

    /**
     * Calls cleanup operations if necessary after parsing.
     */
    void tearDown();

    /**
     * Gets all post processors which are necessary to run after building the main graph model.
     *
     * @return the collection of required postprocessors.
     */
    Collection<IGraphPostProcessor> getNecessaryPostProcessors();

}
