package com.meltenia.lsp.api;

import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;

import java.net.URI;
import java.util.List;

/**
 * A client connection to a language server. Every URI returned is in {@code Path.toUri().toString()} form.
 */
public interface ILanguageServerWrapper {

    /**
     * Launches the server and connects to it. Can be called again after {@link #stop()}.
     */
    void start();

    /**
     * Initializes the started server on the specified workspace roots.
     */
    void initialize(Object initializationOptions, List<URI> roots);

    /**
     * @return The top-level symbols of the document, with their descendants. Thread-safe.
     */
    List<DocumentSymbol> findSymbols(String fileUri);

    /**
     * @return The references to the symbol, without its declaration
     */
    List<Location> findReferences(String uri, DocumentSymbol symbol);

    /**
     * @return The calls to the symbol
     */
    List<CallHierarchyIncomingCall> incomingCalls(String uri, DocumentSymbol symbol);

    /**
     * @return The implementations of the symbol at the specified location
     */
    List<Location> listImplementations(Location at);

    /**
     * Shuts the server down and waits for its process to end.
     */
    void stop();
}
