/*
 * Parser that reports nothing. Its constructor fixes Java as the language, uses no auxiliary
 * paths, and turns off both function and nested-unit parsing. Every query returns an empty
 * immutable set or UNKNOWN_TYPE, and parse, freeMemory and tearDown do nothing. The referencing,
 * implementing and extending lookups it inherits from the base class are empty as well.
 */
package com.meltenia.parser;

import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.paths.NoAuxiliaryPathsProvider;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

public class EmptySourceCodeParser extends BaseSourceCodeParser {

    public EmptySourceCodeParser() {
        super(new NoAuxiliaryPathsProvider(), ProgrammingLanguage.JAVA, false, false);
    }

    @Override
    public ConstructType getElementConstructType(ElementTuple unitTuple) {
        // Returns the same result for any tuple without reading it.
        return ConstructType.UNKNOWN_TYPE;
    }

    @Override
    public Set<ElementTuple> getContainers() {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getUnitsInContainer(ElementTuple containerEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getUnitsInUnit(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getReferencedTypes(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getExtended(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getImplementedTypes(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple tuple) {
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getIncludedUnits(ElementTuple unitEntry) {
        return Set.of();
    }

    @Override
    public void freeMemory(ElementTuple unitTuple) {

    }

    @Override
    public void parse(Set<Path> projectRootDirectories, Set<Path> sourceFiles) throws ParsingErrorException {

    }

    @Override
    public void tearDown() {

    }

    @Override
    public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
        // Set.of() is immutable, so a caller that wants to append its own post processors must
        // copy the result first.
        return Set.of();
    }

    @Override
    public Set<ElementTuple> getCallers(ElementTuple functionTuple) {
        return Set.of();
    }
}
