package com.meltenia.parser.ls;

import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;
import com.meltenia.lsp.model.Range;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public interface ISymbolHierarchy extends Iterable<Map.Entry<String, DocumentSymbol>> {

    /**
     * Holds no symbols, so every lookup yields empty results and no symbol ever matches an
     * incoming call.
     */
    ISymbolHierarchy empty = new ISymbolHierarchy() {
        @Override
        public void makeSymbolHierarchy(Map<String, List<DocumentSymbol>> compilationUnits, Set<Path> projectDirectories) {}

        @Override
        public Map<String, DocumentSymbol> getHierarchyMap() {
            return Collections.emptyMap();
        }

        @Override
        public boolean symbolMatchesIncomingCallLocation(DocumentSymbol ds, CallHierarchyIncomingCall incomingCall) {
            return false;
        }
    };

    /**
     * Construct a hierarchy model of the retrieved document symbols.
     */
    void makeSymbolHierarchy(Map<String, List<DocumentSymbol>> compilationUnits, Set<Path> projectDirectories);

    /**
     * Mapping structure of unique symbol names to symbols.
     */
    Map<String, DocumentSymbol> getHierarchyMap();

    /**
     * Retrieve whether a document symbol matches the location of a given incoming call.
     */
    boolean symbolMatchesIncomingCallLocation(DocumentSymbol symbol, CallHierarchyIncomingCall incomingCall);

    /**
     * Find the symbol with the smallest range which includes the given location.
     *
     * @param location the position to match
     * @return the first symbol matching the position, none if there is none
     */
    default Optional<DocumentSymbol> findSymbol(Location location) {
        // Every symbol with the location's URI is tried in map iteration order, and the first hit
        // wins. When several such symbols contain the range, the result depends on that order.
        return this.stream()
            .flatMap(DocumentSymbol::stream)
            .filter(s -> s.getUri().equals(location.getUri()))
            .flatMap(s -> findSymbol(s, location.getRange())
                .stream()
            )
            .findFirst();
    }

    default Optional<DocumentSymbol> findSymbol(DocumentSymbol symbol, Range locationRange) {
        // An exact selection-range match returns at once without descending. A reference covering
        // exactly a method's name yields that method.
        if (symbol.getSelectionRange().equals(locationRange)) {
            return Optional.of(symbol);
        }
        if (symbol.getRange().contains(locationRange)) {
            // Descends into the first child whose subtree matches. If no child matches, the
            // containing symbol itself is returned.
            for (DocumentSymbol c : symbol.getChildren()) {
                Optional<DocumentSymbol> find = findSymbol(c, locationRange);
                if (find.isPresent())
                    return find;
            }
            return Optional.of(symbol);
        }
        return Optional.empty();
    }

    /**
     * Search the document symbols of all parsed files for a call occurring at the call location.
     */
    default Optional<DocumentSymbol> findCallingSymbol(CallHierarchyIncomingCall incomingCall) {
        // Restricted to file symbols with the caller's URI, then all their non-variable
        // descendants.
        return this.stream()
            .flatMap(DocumentSymbol::stream)
            .filter(s -> SymbolGroups.isAnyOf(s, SymbolGroups.FILES))
            .filter((ds) -> ds.getUri().equals(incomingCall.getFrom().getUri()))
            .flatMap(DocumentSymbol::stream)
            .filter(f -> !SymbolGroups.VARIABLES.contain(f.getKind()))
            .distinct()
            .filter(d -> this.symbolMatchesIncomingCallLocation(d, incomingCall))
            .findFirst();
    }

    /**
     * Find the first ancestor of the symbol, or the symbol itself, that is contained in a given set of ancestor symbols.
     * <p>
     * Searches recursively via the {@link DocumentSymbol#getParent() parent property} for any symbol in the symbol
     * hierarchy and checks it against the given set for ancestor symbols.
     */
    default Optional<DocumentSymbol> findFirstAncestor(DocumentSymbol symbol, SymbolGroups... ancestorSymbolTypes) {
        // The symbol itself counts as an ancestor. The walk follows parents until null, so a null
        // symbol or an exhausted chain gives empty.
        if (symbol != null && SymbolGroups.isAnyOf(symbol, ancestorSymbolTypes))
            return Optional.of(symbol);
        else if (symbol != null)
            return findFirstAncestor(symbol.getParent(), ancestorSymbolTypes);
        return Optional.empty();
    }

    default Set<Map.Entry<String, DocumentSymbol>> entrySet() {
        return getHierarchyMap().entrySet();
    }

    default Set<String> qualifiedNames() {
        return getHierarchyMap().keySet();
    }

    default Collection<DocumentSymbol> symbols() {
        return getHierarchyMap().values();
    }

    @Override
    default @NotNull Iterator<Map.Entry<String, DocumentSymbol>> iterator() {
        return getHierarchyMap().entrySet().iterator();
    }

    @Override
    default void forEach(Consumer<? super Map.Entry<String, DocumentSymbol>> action) {
        getHierarchyMap().entrySet().forEach(action);
    }

    default void forEach(BiConsumer<String, DocumentSymbol> action) {
        getHierarchyMap().forEach(action);
    }

    @Override
    default Spliterator<Map.Entry<String, DocumentSymbol>> spliterator() {
        return getHierarchyMap().entrySet().spliterator();
    }

    /**
     * Streams the map's values only; callers that need descendants flatten each value with
     * DocumentSymbol::stream.
     */
    default Stream<DocumentSymbol> stream() {
        return getHierarchyMap().values().stream();
    }

    /**
     * Format the symbols of the hierarchy as a tree string.
     */
    default String asTreeString() {
        // Each top-level value is rendered from indent level 0, one per line.
        return getHierarchyMap().values().stream()
                .map(d -> d.toStringRecursive(0))
                .collect(Collectors.joining("\n"));
    }
}
