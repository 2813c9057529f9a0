/*
 * Answers dependency queries about parsed document symbols by asking the language server for
 * references, incoming calls and implementations. Each returned location is mapped back to its
 * enclosing symbol in a symbol hierarchy. After parsing, postParsing stamps every symbol with its
 * file URI and builds that hierarchy, and the queries rely on it having run. Raw locations become
 * DocumentSymbolDependency objects whose origin is resolved by reverseSearchOriginSymbol; those
 * passing the subclass result filter are grouped per origin into ElementTuples that carry all
 * their dependency locations. The DocumentSymbol overloads at the end convert symbols to tuples
 * and back around the tuple-based queries.
 */
package com.meltenia.parser.ls;

import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.graphs.depend.SourceLocation;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.LSBuilder;
import com.meltenia.lsp.model.Location;
import com.meltenia.parser.ElementTuple;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class DocumentSymbolParser extends AbstractLSParser<DocumentSymbol> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Resolves locations to symbols and follows parent links for origin resolution; populated by
     * postParsing.
     */
    private final ISymbolHierarchy documentSymbolHierarchy;

    /**
     * Create document symbol parser to extract an LSP's found symbol information with a given symbol hierarchy.
     */
    protected DocumentSymbolParser(LSBuilder lsBuilder, ISymbolHierarchy hierarchy, ProgrammingLanguage language, boolean parseFunctions, boolean parseNestedUnits) {
        super(lsBuilder, language, parseFunctions, parseNestedUnits);
        this.documentSymbolHierarchy = hierarchy;
    }

    /**
     * Create document symbol parser to extract an LSP's found symbol information with a given symbol hierarchy.
     */
    protected DocumentSymbolParser(ILanguageServerWrapper languageServer, ISymbolHierarchy hierarchy, ProgrammingLanguage language, boolean parseFunctions, boolean parseNestedUnits) {
        super(languageServer, language, parseFunctions, parseNestedUnits);
        this.documentSymbolHierarchy = hierarchy;
    }

    @Override
    protected void postParsing() {
        // URIs are set on every nested child before the hierarchy is built, because findSymbol
        // matches symbols by getUri and getImplementingTypes builds a Location from a unit's URI.
        compilationUnits().forEach((uri, symbols) -> symbols.forEach(d -> setUriRecursively(d, uri)));
        documentSymbolHierarchy.makeSymbolHierarchy(compilationUnits(), projectRootDirectories);
    }

    private void setUriRecursively(DocumentSymbol symbol, String uri) {
        symbol.setUri(uri);
        symbol.getChildren().forEach(s -> setUriRecursively(s, uri));
    }

    @Override
    public Set<ElementTuple> getReferencingTypes(ElementTuple typeEntry) {
        DocumentSymbol type = ((DocumentSymbol) typeEntry.getParsedObject());

        List<DocumentSymbolDependency> usageReferences;
        // Subclasses may skip a target entirely, and a skipped target gives an empty result rather
        // than an error.
        if (filterDependencyRequest(type)) {
            usageReferences = getUsageReferences(type);
        } else {
            logger.trace("Skipping references for '{}'", typeEntry.getElementFullName());
            usageReferences = List.of();
        }

        Set<ElementTuple> elementTuples = mapReferencesToElementTuples(usageReferences);

        // The two counts differ: the first counts raw references before filtering, the second
        // distinct origins after grouping, so three references resolved to one method log as 3
        // usages from 1 artifact.
        logger.trace("Getting usage references for '{}' retrieved {} usages from {} different artifacts",
                typeEntry.getElementFullName(), usageReferences.size(), elementTuples.size()
        );
        return elementTuples;
    }

    @Override
    public Set<ElementTuple> getCallers(ElementTuple functionEntry) {
        DocumentSymbol function = ((DocumentSymbol) functionEntry.getParsedObject());
        // Unlike getReferencingTypes, no request filter is applied here; only the results are
        // filtered.
        List<DocumentSymbolDependency> callReferences = getCallReferences(function);

        Set<ElementTuple> elementTuples = mapReferencesToElementTuples(callReferences);

        logger.trace("Getting call references for '{}' retrieved {} calls from {} different artifacts",
                functionEntry.getElementFullName(), callReferences.size(), elementTuples.size()
        );
        return elementTuples;
    }

    @Override
    public Set<ElementTuple> getImplementingTypes(ElementTuple unitEntry) {
        DocumentSymbol unit = (DocumentSymbol) unitEntry.getParsedObject();
        // Implementations are requested at the unit's selection range, and each returned location
        // is resolved to its enclosing symbol through findSymbol; locations that resolve to
        // nothing are dropped.
        return languageServer().listImplementations(new Location(unit.getUri(), unit.getSelectionRange())).stream()
                .flatMap(l -> getDocumentSymbolHierarchy().findSymbol(l).stream())
                .map(this::toElementTuple)
                .collect(Collectors.toSet());
    }

    /**
     * The peek resolves each dependency in place, so it must run first, because
     * hasOriginSymbolsNotNull and the subclass filter both read the origin fields it sets. The
     * toSet collector merges dependencies equal by location, origin type, target type and kind,
     * and grouping by origin yields one tuple per using or calling symbol.
     */
    @NotNull
    private Set<ElementTuple> mapReferencesToElementTuples(List<DocumentSymbolDependency> refs) {
        // group references by the origin symbols to remove duplicates
        var groupedReferences = refs.stream()
                .peek(this::reverseSearchOriginSymbol)
                .filter(DocumentSymbolDependency::hasOriginSymbolsNotNull)
                .filter(this::filterDependencyResult)
                .collect(Collectors.groupingBy(DocumentSymbolDependency::getOrigin, Collectors.mapping(dp -> dp, Collectors.toSet())));

        return groupedReferences.entrySet().stream().map(e -> {
            // Each group becomes one tuple listing every distinct reference site from that origin;
            // for example, two calls on different lines of one method give one tuple with two
            // locations.
            var originTuple = toElementTuple(e.getKey());
            // add all found dependency source locations to the origin tuple
            originTuple.setDependencyLocations(e.getValue().stream()
                    .map(DocumentSymbolDependency::toDependencyLocation)
                    .toList()
            );
            return originTuple;
        }).collect(Collectors.toSet());
    }

    /**
     * Search the tree-like hierarchy of document symbols for the origin symbol of a dependency.
     * <p>
     * If the origin symbol is a variable, literal or constant, its first enclosing function, type, file or container
     * is used instead.
     */
    protected void reverseSearchOriginSymbol(DocumentSymbolDependency dependency) {
        // In the reference's file, findSymbol picks the symbol whose selection range equals the
        // location, or else the deepest symbol whose range contains it. When nothing matches,
        // neither origin field is set and the dependency is dropped later.
        var originSymbol = documentSymbolHierarchy.findSymbol(dependency.getOriginLocation());
        if (originSymbol.isPresent()) {
            DocumentSymbol originDocSymbol = originSymbol.get();
            // A reference whose nearest symbol is a variable, literal or constant is attributed to
            // its first enclosing function, type, file or container, or kept as is when no such
            // ancestor exists.
            if (SymbolGroups.isAnyOf(
                    originDocSymbol.getKind(), SymbolGroups.VARIABLES, SymbolGroups.LITERALS, SymbolGroups.CONSTANTS
            )) {
                originDocSymbol = documentSymbolHierarchy
                        .findFirstAncestor(
                                originDocSymbol, SymbolGroups.FUNCTIONS, SymbolGroups.TYPES, SymbolGroups.FILES,
                                SymbolGroups.CONTAINERS
                        )
                        .orElse(originDocSymbol);
            }
            dependency.setOrigin(originDocSymbol);
        }

        // The type search starts from the symbol found, not the replaced origin. findFirstAncestor
        // tests the symbol itself first, so a function origin is its own origin type, while a
        // variable inside a method yields that method.
        var originType = originSymbol.map(o ->
                documentSymbolHierarchy
                        .findFirstAncestor(o, SymbolGroups.FUNCTIONS, SymbolGroups.TYPES, SymbolGroups.FILES, SymbolGroups.CONTAINERS)
                        .orElse(o)
        );
        originType.ifPresent(dependency::setOriginType);
    }

    protected List<DocumentSymbolDependency> getUsageReferences(DocumentSymbol target) {
        // Drops references into files that were not parsed, since their symbols are absent from
        // the compilation units; the target serves as both exact target and target type.
        return languageServer().findReferences(target.getUri(), target).stream()
                .filter(originLocation -> compilationUnits().containsKey(originLocation.getUri()))
                .map(originLocation -> DocumentSymbolDependency.withoutOriginSymbol(originLocation, target, target, DependencySourceType.USE))
                .toList();
    }

    protected List<DocumentSymbolDependency> getCallReferences(DocumentSymbol target) {
        // Queries only the function-kind symbols among those produced by target.stream(). Each
        // incoming call expands into one dependency per call range, with the matched function as
        // exact target and the requested symbol as target type.
        return target.stream().filter(d -> SymbolGroups.FUNCTIONS.contain(d.getKind()))
                .flatMap(targetExact -> languageServer().incomingCalls(targetExact.getUri(), targetExact).stream()
                        .flatMap(call -> DocumentSymbolDependency.withoutOriginSymbol(call, targetExact, target, DependencySourceType.INVOCATION))
                ).toList();
    }

    /**
     * Filter to remove dependency references requested for a target.
     */
    protected abstract boolean filterDependencyRequest(DocumentSymbol symbol);

    /**
     * Filter to remove items from the found result.
     */
    protected abstract boolean filterDependencyResult(DocumentSymbolDependency dependency);

    /**
     * relativePath is null when the symbol's path lies in no known project directory. The location
     * keeps the LSP's zero-based lines and characters, unlike toDependencyLocation, which adds
     * one.
     */
    public ElementTuple toElementTuple(DocumentSymbol symbol) {
        var path = symbol.getPath();
        var relativePath = super.getContainingProjectDirectory(path)
                .map(p -> p.relativize(path))
                .orElse(null);
        var range = symbol.getSelectionRange();
        var location =  new SourceLocation(
            range.getStart().getLine(),
            range.getEnd().getLine(),
            range.getStart().getCharacter(),
            range.getEnd().getCharacter()
        );
        return new ElementTuple(symbol.getQualifiedName(), symbol.getName(), relativePath, path, symbol, location);
    }

    public ISymbolHierarchy getDocumentSymbolHierarchy() {
        return documentSymbolHierarchy;
    }

    /**
     * Casts each tuple's parsed object back to a DocumentSymbol, so it expects tuples created by
     * toElementTuple; equal symbols collapse in the resulting set.
     */
    private Set<DocumentSymbol> toDocuments(Set<ElementTuple> tuples) {
        return tuples.stream().map(e -> (DocumentSymbol) e.getParsedObject()).collect(Collectors.toSet());
    }

    public Set<DocumentSymbol> getReferencingTypes(DocumentSymbol target) {
        return toDocuments(getReferencingTypes(toElementTuple(target)));
    }

    public Set<DocumentSymbol> getContainerSymbols() {
        return toDocuments(getContainers());
    }

    public Set<DocumentSymbol> getContainersInContainer(DocumentSymbol container) {
        return toDocuments(getContainersInContainer(toElementTuple(container)));
    }

    public Set<DocumentSymbol> getUnitsInContainer(DocumentSymbol container) {
        return toDocuments(getUnitsInContainer(toElementTuple(container)));
    }

    public Set<DocumentSymbol> getUnitsInUnit(DocumentSymbol unit) {
        return toDocuments(getUnitsInUnit(toElementTuple(unit)));
    }

    public Set<DocumentSymbol> getImplementedFunctionsInUnit(DocumentSymbol unit) {
        return toDocuments(getImplementedFunctionsInUnit(toElementTuple(unit)));
    }

    public Set<DocumentSymbol> getCallers(DocumentSymbol function) {
        return toDocuments(getCallers(toElementTuple(function)));
    }

    public Set<DocumentSymbol> getImplementingTypes(DocumentSymbol unit) {
        return toDocuments(getImplementingTypes(toElementTuple(unit)));
    }

    public Set<DocumentSymbol> getImplementedTypes(DocumentSymbol unit) {
        return toDocuments(getImplementedTypes(toElementTuple(unit)));
    }

    public Set<DocumentSymbol> getExtendingTypes(DocumentSymbol unit) {
        return toDocuments(getExtendingTypes(toElementTuple(unit)));
    }
}
