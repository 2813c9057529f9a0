package com.meltenia.lsp.model;

import org.eclipse.lsp4j.SymbolKind;

/**
 * Anything that carries an LSP {@link SymbolKind}.
 */
public interface SymbolKindHolder {

    SymbolKind getKind();
}
