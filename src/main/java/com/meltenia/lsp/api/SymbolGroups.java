package com.meltenia.lsp.api;

import com.meltenia.lsp.model.SymbolKindHolder;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.lsp4j.SymbolKind;

/**
 * Groups of {@link SymbolKind symbol kinds} that play the same role in the source code.
 */
public enum SymbolGroups {
    FILES(SymbolKind.File),
    CONTAINERS(SymbolKind.Namespace, SymbolKind.Package, SymbolKind.Module),
    TYPES(SymbolKind.Class, SymbolKind.Interface, SymbolKind.Struct, SymbolKind.Enum),
    FUNCTIONS(SymbolKind.Function, SymbolKind.Method, SymbolKind.Constructor),
    VARIABLES(SymbolKind.Variable, SymbolKind.Field),
    CONSTANTS(SymbolKind.Constant, SymbolKind.EnumMember),
    LITERALS(SymbolKind.String, SymbolKind.Number, SymbolKind.Boolean, SymbolKind.Array, SymbolKind.Object,
            SymbolKind.Key, SymbolKind.Null);

    private final Set<SymbolKind> kinds;

    SymbolGroups(SymbolKind... kinds) {
        this.kinds = Set.of(kinds);
    }

    /**
     * Whether the specified kind belongs to this group.
     */
    public boolean contain(SymbolKind kind) {
        return kinds.contains(kind);
    }

    /**
     * Whether the kind of the specified symbol belongs to any of the specified groups.
     */
    public static boolean isAnyOf(SymbolKindHolder symbol, SymbolGroups... groups) {
        return isAnyOf(symbol.getKind(), groups);
    }

    /**
     * Whether the specified kind belongs to any of the specified groups.
     */
    public static boolean isAnyOf(SymbolKind kind, SymbolGroups... groups) {
        return Arrays.stream(groups).anyMatch(g -> g.contain(kind));
    }
}
