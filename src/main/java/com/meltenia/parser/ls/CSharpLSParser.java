package com.meltenia.parser.ls;

import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.LSBuilder;
import com.meltenia.lsp.model.Location;
import com.meltenia.mkgraph.postprocessing.ElideFunctionNodes;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.mkgraph.postprocessing.RemoveRedundantDepAndHierEdges;
import com.meltenia.parser.ElementTuple;
import com.google.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.SymbolKind;

import static com.meltenia.lsp.api.SymbolGroups.CONTAINERS;
import static com.meltenia.lsp.api.SymbolGroups.FUNCTIONS;
import static com.meltenia.lsp.api.SymbolGroups.TYPES;
import static com.meltenia.lsp.api.SymbolGroups.isAnyOf;

/**
 * Extracts source code elements from C# projects using an LS Language server.
 */
public class CSharpLSParser extends DocumentSymbolParser {

    private static final Logger logger = LogManager.getLogger();

    public CSharpLSParser(ILanguageServerWrapper ls) {
        // Both flags are true, so functions and nested units are parsed.
        super(ls, new CSharpSymbolHierarchy(), ProgrammingLanguage.CSHARP, true, true);
    }

    @Inject
    public CSharpLSParser(@Named("langServerBuilder") LSBuilder cSharpBuilder) {
        super(cSharpBuilder, new CSharpSymbolHierarchy(), ProgrammingLanguage.CSHARP, true, true);
    }

    /**
     * Returns the namespace elements retrieved from the compilation units.
     */
    @Override
    public Set<ElementTuple> getContainers() {
        // Namespaces are taken from the merged hierarchy, not from the per-file symbols, so one
        // namespace spread across files yields one container.
        return getDocumentSymbolHierarchy().getHierarchyMap().values().stream()
                .flatMap(DocumentSymbol::stream)
                .filter(d -> isAnyOf(d, CONTAINERS))
                .map(this::toElementTuple).collect(Collectors.toSet());
    }

    /**
     * @return All namespaces found inside the {@link DocumentSymbol} of this container
     */
    @Override
    public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple) {
        DocumentSymbol container = (DocumentSymbol) containerTuple.getParsedObject();
        return container.getChildren().stream()
                .filter(d -> isAnyOf(d, CONTAINERS))
                .map(this::toElementTuple).collect(Collectors.toSet());
    }

    /**
     * @return All classes/interfaces found inside the {@link DocumentSymbol} of this container
     */
    @Override
    public Set<ElementTuple> getUnitsInContainer(ElementTuple containerTuple) {
        DocumentSymbol container = (DocumentSymbol) containerTuple.getParsedObject();
        return container.getChildren().stream()
                .filter(d -> isAnyOf(d, TYPES))
                .map(this::toElementTuple)
                .collect(Collectors.toSet());
    }

    /**
     * @return All classes/interfaces found inside the {@link DocumentSymbol} of this class
     */
    @Override
    public Set<ElementTuple> getUnitsInUnit(ElementTuple unitEntry) {
        // Nested types are found the same way as types directly inside a namespace: by filtering
        // the children to TYPES.
        return getUnitsInContainer(unitEntry);
    }

    /**
     * Returns the implementations of this class if the symbol element is of a class type
     */
    @Override
    public Set<ElementTuple> getExtendingTypes(ElementTuple unitEntry) {
        DocumentSymbol symbol = (DocumentSymbol) unitEntry.getParsedObject();
        if (symbol.getKind() == SymbolKind.Class) {
            return getImplementations(symbol);
        }
        return Set.of();
    }

    /**
     * Returns the implementations of the specified symbol, excluding the symbol itself
     */
    private Set<ElementTuple> getImplementations(DocumentSymbol symbol) {
        // The query uses the selection range, which covers the symbol's name, not its full body.
        Location s = new Location(symbol.getUri(), symbol.getSelectionRange());
        return languageServer().listImplementations(s).stream()
                .flatMap(l -> getDocumentSymbolHierarchy().findSymbol(l).stream())
                .filter(d -> d != symbol)
                .map(this::toElementTuple)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the implementations of this type if the symbol element is an interface
     */
    @Override
    public Set<ElementTuple> getImplementingTypes(ElementTuple unitEntry) {
        DocumentSymbol symbol = (DocumentSymbol) unitEntry.getParsedObject();
        if (symbol.getKind() == SymbolKind.Interface) {
            return getImplementations(symbol);
        }
        return Set.of();
    }

    /**
     * Returns the types that reference the specified element.
     * Each referencing symbol is replaced by its type or containing type, and results
     * with the same full name are merged, combining their dependency locations.
     */
    @Override
    public Set<ElementTuple> getReferencingTypes(final ElementTuple tuple) {
        // Referencing members are lifted to their enclosing type and merged by full name. For
        // example, if methods M1 and M2 of class C reference the element with 1 and 2 locations,
        // the result is one tuple for C with 3 locations.
        final Map<String, ElementTuple> referencingTypes = super.getReferencingTypes(tuple).stream()
                .map(this::getTypeOrContainingType)
                .collect(Collectors.toMap(ElementTuple::getElementFullName, t -> t, (t1, t2) -> {
                    // The list is copied before appending because getTypeOrContainingType hands
                    // the new tuple the same list object as the original tuple. Appending in place
                    // would change that tuple and could fail on an unmodifiable list.
                    t1.setDependencyLocations(new ArrayList<>(t1.getDependencyLocations()));
                    t1.getDependencyLocations().addAll(t2.getDependencyLocations());
                    return t1;
                }));
        return new HashSet<>(referencingTypes.values());
    }

    private ElementTuple getTypeOrContainingType(ElementTuple t) {
        DocumentSymbol containingType = getTypeOrContainingType((DocumentSymbol) t.getParsedObject());
        ElementTuple newTuple = toElementTuple(containingType);
        // The location list is shared, not copied.
        newTuple.setDependencyLocations(t.getDependencyLocations());
        return newTuple;
    }

    /**
     * Walks up the parents until a TYPES symbol is found. Returns null when no ancestor is a type.
     */
    private DocumentSymbol getTypeOrContainingType(DocumentSymbol ds) {
        if (ds == null) {
            return null;
        }
        if (isAnyOf(ds, TYPES)) {
            return ds;
        }
        return getTypeOrContainingType(ds.getParent());
    }

    /**
     * Returns the symbols referencing this function,
     * changing the dependency location source type to {@link DependencySourceType#CALL}
     */
    @Override
    public Set<ElementTuple> getCallers(ElementTuple functionTuple) {
        // peek is used to mutate each tuple. Every location is replaced by a CALL-typed copy held
        // in an unmodifiable list.
        Set<ElementTuple> callers = super.getReferencingTypes(functionTuple).stream()
                .peek(t -> t.setDependencyLocations(
                        t.getDependencyLocations().stream()
                                .map(l -> l.asType(DependencySourceType.CALL))
                                .toList())
                ).collect(Collectors.toSet());
        // Total number of call locations across all callers, used only for the trace message.
        int nCalls = callers.stream().mapToInt(e -> e.getDependencyLocations().size()).sum();
        logger.trace("Getting call references for '{}' retrieved {} calls from {} different artifacts",
                functionTuple.getElementFullName(), nCalls, callers.size());
        return callers;
    }

    @Override
    public Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple tuple) {
        DocumentSymbol clazz = (DocumentSymbol) tuple.getParsedObject();
        return clazz.getChildren().stream()
                .filter(d -> isAnyOf(d, FUNCTIONS) || d.getKind() == SymbolKind.Property)
                .map(this::toElementTuple).collect(Collectors.toSet());
    }

    @Override
    public Set<ElementTuple> getIncludedUnits(ElementTuple unitEntry) {
        return Set.of();
    }

    /**
     * {@inheritDoc} Returns {@link ElideFunctionNodes} and {@link RemoveRedundantDepAndHierEdges} post processors
     */
    @Override
    public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
        return List.of(new ElideFunctionNodes(), new RemoveRedundantDepAndHierEdges());
    }

    /**
     * Returns an empty configuration object.
     */
    @Override
    Object getConfigurationObject(List<URI> projectRootURIs, List<URI> sourceFiles) {
        return new Object();
    }

    /**
     * {@inheritDoc} Returns {@code true}, accepting every symbol.
     */
    @Override
    protected boolean filterDependencyRequest(DocumentSymbol documentSymbol) {
        return true;
    }

    /**
     * {@inheritDoc} Returns {@code true}, accepting every result.
     */
    @Override
    protected boolean filterDependencyResult(DocumentSymbolDependency documentSymbolDependency) {
        return true;
    }
}
