/*
 * Holds one reference from a source location to a target symbol. It is first built with only the
 * location and later completed with the enclosing origin symbol and that symbol's containing
 * function, type, file or container. The factories leave both origin fields null, and the parser
 * fills them through the setters. The parser then drops instances failing hasOriginSymbolsNotNull,
 * groups the rest and turns each into a one-based DependencyLocation. Equality and hashing cover
 * only the origin location, origin type, target type and dependency type, so the origin type must
 * be set before an instance enters a hash-based set.
 */
package com.meltenia.parser.ls;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;
import com.meltenia.lsp.model.Range;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * An LSP incoming call for a target symbol refactored to reference the resolved symbols of the origin and target nodes.
 */
final class DocumentSymbolDependency {
    /**
     * Position of the reference as reported by the language server; its range is the one converted
     * by toDependencyLocation.
     */
    private final Location originLocation;
    /**
     * Filled after construction together with originType; stays null when no symbol in the
     * hierarchy encloses the location.
     */
    private DocumentSymbol origin;
    private DocumentSymbol originType;
    /**
     * target is the exact symbol referenced and targetType the symbol the request was made for;
     * for usages both are the same symbol, for calls target is a function found under the
     * requested symbol.
     */
    private final DocumentSymbol target;
    private final DocumentSymbol targetType;
    private final DependencySourceType dependencyType;

    /**
     * Create a dependency for a directly received origin location to a target symbol.
     * <p>
     * The dependency is the reference of the target symbol, which has not yet been reverse-searched for an owning
     * parent origin symbol.
     */
    public static DocumentSymbolDependency withoutOriginSymbol(
        Location originLocation,
        DocumentSymbol target,
        DocumentSymbol targetType,
        DependencySourceType dependencyType
    ) {
        return new DocumentSymbolDependency(originLocation, null, null, target, targetType,  dependencyType);
    }

    /**
     * Create a dependency for each range of an incoming call to a target function symbol.
     */
    public static Stream<DocumentSymbolDependency> withoutOriginSymbol(
            CallHierarchyIncomingCall call,
            DocumentSymbol target,
            DocumentSymbol targetType,
            DependencySourceType dependencyType
    ) {
        // Produces one dependency per call-site range, all sharing the caller's URI; a call with
        // three fromRanges yields three dependencies, and an empty range list yields none.
        return call.getFromRanges().stream()
                .map(r -> withoutOriginSymbol(new Location(call.getFrom().getUri(), r), target, targetType, dependencyType));
    }

    private DocumentSymbolDependency(
        Location originLocation,
        DocumentSymbol origin,
        DocumentSymbol originType,
        DocumentSymbol target,
        DocumentSymbol targetType,
        DependencySourceType dependencyType
    ) {
        this.originLocation = originLocation;
        this.origin = origin;
        this.originType = originType;
        this.target = target;
        this.targetType = targetType;
        this.dependencyType = dependencyType;
    }

    public void setOrigin(DocumentSymbol origin) {
        this.origin = origin;
    }

    public void setOriginType(DocumentSymbol originType) {
        this.originType = originType;
    }

    public DocumentSymbol getOrigin() {
        return origin;
    }

    public DocumentSymbol getOriginType() {
        return originType;
    }

    public Location getOriginLocation() {
        return originLocation;
    }

    public DocumentSymbol getTarget() {
        return target;
    }

    public DocumentSymbol getTargetType() {
        return targetType;
    }

    public DependencySourceType getDependencyType() {
        return dependencyType;
    }

    /**
     * The parser drops dependencies failing this before grouping by origin, since
     * Collectors.groupingBy rejects a null key.
     */
    public boolean hasOriginSymbolsNotNull() {
        return this.origin != null && this.originType != null;
    }

    public DependencyLocation toDependencyLocation() {
        Range range = originLocation.getRange();
        return new DependencyLocation(
            dependencyType,
            range.getStart().getLine() + 1,
            range.getEnd().getLine() + 1,
            range.getStart().getCharacter() + 1,
            range.getEnd().getCharacter() + 1
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        var that = (DocumentSymbolDependency) obj;
        // origin and target are not compared, so two references at the same location whose exact
        // target functions differ but share a target type are equal and collapse in a set.
        return Objects.equals(this.originLocation, that.originLocation)
            && Objects.equals(this.originType, that.originType)
            && Objects.equals(this.targetType, that.targetType)
            && Objects.equals(this.dependencyType, that.dependencyType);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; because originType is mutable, the hash changes when
        // setOriginType is called.
        return Objects.hash(originLocation, originType, targetType, dependencyType);
    }

    @Override
    public String toString() {
        return "DocumentSymbolDependency[" +
            "originLocation=" + originLocation +
            ", originSymbol=" + originType +
            ", targetSymbol=" + targetType +
            ", type=" + dependencyType +
            ']';
    }
}
