/*
 * Runs a language server as a child process and exchanges LSP4J JSON-RPC messages with it over the
 * process's stdin and stdout. Calls must come in order: start creates the process, executor and
 * server proxy that every other method uses, initialize performs the LSP handshake, and then the
 * queries can run. stop ends the process, and start may be called again afterwards. Each query
 * blocks on the server's answer and converts LSP4J types into this project's model types,
 * rewriting file URIs through normalise.
 */
package com.meltenia.lsp.api;

import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.CallHierarchyItem;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;
import com.meltenia.lsp.model.Position;
import com.meltenia.lsp.model.Range;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import org.eclipse.lsp4j.CallHierarchyPrepareParams;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.ImplementationParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Runs a language server process and talks to it over its stdio with LSP4J.
 */
public class LanguageServerWrapper implements ILanguageServerWrapper {

    /**
     * Static so that the nested Client can log server messages too.
     */
    private static final Logger logger = LogManager.getLogger();

    private final List<String> command;
    private final Path sourcesDir;
    /**
     * The process, executor and server fields are replaced on each start.
     */
    private Process process;
    private ExecutorService executor;
    private LanguageServer server;

    /**
     * @param command    The executable and its arguments
     * @param sourcesDir The working directory of the server
     */
    public LanguageServerWrapper(List<String> command, Path sourcesDir) {
        this.command = command;
        this.sourcesDir = sourcesDir;
    }

    @Override
    public void start() {
        logger.debug("Starting language server {} in {}", command, sourcesDir);
        try {
            // Stderr is inherited so that server errors appear on this process's stderr, while
            // stdin and stdout stay reserved for the JSON-RPC channel.
            process = new ProcessBuilder(command)
                    .directory(sourcesDir.toFile())
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start language server " + command, e);
        }
        // Daemon threads do not keep the JVM alive if stop is never called.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "language-server-client");
            t.setDaemon(true);
            return t;
        });
        // The process input stream is the server's stdout, which the client reads, and the output
        // stream feeds the server's stdin.
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(new Client(),
                process.getInputStream(), process.getOutputStream(), executor, null);
        server = launcher.getRemoteProxy();
        // Starts reading server messages in the background; the proxy's futures complete only
        // after this.
        launcher.startListening();
    }

    @Override
    public void initialize(Object initializationOptions, List<URI> roots) {
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        // Asks for nested DocumentSymbol trees instead of flat SymbolInformation, but findSymbols
        // handles both forms.
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        // Advertises every kind so that the server can report kinds such as Struct or EnumMember
        // as they are.
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(Arrays.asList(SymbolKind.values())));
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        textDocument.setDocumentSymbol(documentSymbol);
        textDocument.setReferences(new ReferencesCapabilities());
        textDocument.setImplementation(new ImplementationCapabilities());
        textDocument.setCallHierarchy(new CallHierarchyCapabilities());
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        // Lets the server send workspace/configuration requests, which Client.configuration
        // answers.
        workspace.setConfiguration(true);

        InitializeParams params = new InitializeParams();
        // Under LSP, the server may use this pid to exit when this process dies.
        params.setProcessId((int) ProcessHandle.current().pid());
        // The first root becomes the legacy rootUri, and an empty list gives null; each workspace
        // folder is named after its last path segment, which needs file URIs.
        params.setRootUri(roots.isEmpty() ? null : roots.get(0).toString());
        params.setWorkspaceFolders(roots.stream()
                .map(r -> new WorkspaceFolder(r.toString(), Path.of(r).getFileName().toString()))
                .toList());
        params.setInitializationOptions(initializationOptions);
        params.setCapabilities(new ClientCapabilities(workspace, textDocument, null));

        // join waits for the initialize response, because the initialized notification and every
        // later request must come after it.
        server.initialize(params).join();
        server.initialized(new InitializedParams());
    }

    @Override
    public List<DocumentSymbol> findSymbols(String fileUri) {
        // The normalised form is used to read the file and is stored in the symbols, while the
        // server is addressed with fileUri as given.
        String uri = normalise(fileUri);
        String text;
        try {
            text = new String(Files.readAllBytes(Path.of(URI.create(uri))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Servers may answer only for documents the client has opened.
        documents().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(fileUri, "", 1, text)));
        var result = documents().documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(fileUri))).join();
        documents().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(fileUri)));
        if (result == null) {
            return List.of();
        }
        // A Right entry is a hierarchical symbol and is converted with its descendants. A Left
        // entry is a flat SymbolInformation, which has only one location, so its range serves as
        // both range and selection range and it gets no children.
        return result.stream()
                .map(e -> e.isRight() ? toSymbol(e.getRight(), uri)
                        : new DocumentSymbol(e.getLeft().getName(), e.getLeft().getKind(), toRange(e.getLeft().getLocation().getRange()),
                        toRange(e.getLeft().getLocation().getRange()), uri, new ArrayList<>()))
                .toList();
    }

    @Override
    public List<Location> findReferences(String uri, DocumentSymbol symbol) {
        // The query points at the start of the identifier, and ReferenceContext(false) leaves the
        // declaration out of the results.
        ReferenceParams params = new ReferenceParams(new TextDocumentIdentifier(uri),
                toPosition(symbol.getSelectionRange().getStart()), new ReferenceContext(false));
        var result = documents().references(params).join();
        if (result == null) {
            return List.of();
        }
        return result.stream().map(this::toLocation).toList();
    }

    @Override
    public List<CallHierarchyIncomingCall> incomingCalls(String uri, DocumentSymbol symbol) {
        CallHierarchyPrepareParams params = new CallHierarchyPrepareParams(new TextDocumentIdentifier(uri),
                toPosition(symbol.getSelectionRange().getStart()));
        // The server may return several items for one position. Each item is queried in turn,
        // blocking on each, and null answers are dropped before the calls are flattened into one
        // list.
        var items = documents().prepareCallHierarchy(params).join();
        if (items == null) {
            return List.of();
        }
        return items.stream()
                .map(i -> documents().callHierarchyIncomingCalls(new CallHierarchyIncomingCallsParams(i)).join())
                .filter(calls -> calls != null)
                .flatMap(List::stream)
                .map(c -> new CallHierarchyIncomingCall(
                        new CallHierarchyItem(normalise(c.getFrom().getUri()), toRange(c.getFrom().getSelectionRange())),
                        c.getFromRanges().stream().map(this::toRange).toList()))
                .toList();
    }

    @Override
    public List<Location> listImplementations(Location at) {
        ImplementationParams params = new ImplementationParams(new TextDocumentIdentifier(at.getUri()),
                toPosition(at.getRange().getStart()));
        var result = documents().implementation(params).join();
        if (result == null) {
            return List.of();
        }
        // Left is a list of plain Locations. Right is a list of LocationLinks, from which the
        // target's selection range, that is its identifier, is kept rather than the full target
        // range.
        return result.isLeft() ? result.getLeft().stream().map(this::toLocation).toList()
                : result.getRight().stream()
                .map(l -> new Location(normalise(l.getTargetUri()), toRange(l.getTargetSelectionRange())))
                .toList();
    }

    @Override
    public void stop() {
        logger.debug("Stopping language server {}", command);
        // shutdown waits for its response before exit, as LSP requires, and then waitFor blocks
        // until the process has ended.
        server.shutdown().join();
        server.exit();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and the executor is still shut down.
            Thread.currentThread().interrupt();
        }
        // Tasks already running may finish; start creates a fresh executor.
        executor.shutdown();
    }

    /**
     * The service is taken from the current proxy, so it follows the latest start.
     */
    private TextDocumentService documents() {
        return server.getTextDocumentService();
    }

    /**
     * Recurses depth-first and gives every descendant the same URI; null children become an empty,
     * mutable list.
     */
    private DocumentSymbol toSymbol(org.eclipse.lsp4j.DocumentSymbol s, String uri) {
        List<DocumentSymbol> children = new ArrayList<>();
        if (s.getChildren() != null) {
            s.getChildren().forEach(c -> children.add(toSymbol(c, uri)));
        }
        return new DocumentSymbol(s.getName(), s.getKind(), toRange(s.getRange()), toRange(s.getSelectionRange()), uri, children);
    }

    private Location toLocation(org.eclipse.lsp4j.Location l) {
        return new Location(normalise(l.getUri()), toRange(l.getRange()));
    }

    private Range toRange(org.eclipse.lsp4j.Range r) {
        return new Range(new Position(r.getStart().getLine(), r.getStart().getCharacter()),
                new Position(r.getEnd().getLine(), r.getEnd().getCharacter()));
    }

    private org.eclipse.lsp4j.Position toPosition(Position p) {
        return new org.eclipse.lsp4j.Position(p.getLine(), p.getCharacter());
    }

    /**
     * Rewrites a file URI in {@code Path.toUri().toString()} form, e.g. {@code file:/x} as {@code file:///x}.
     */
    private static String normalise(String uri) {
        URI u = URI.create(uri);
        return "file".equals(u.getScheme()) ? Path.of(u).toUri().toString() : uri;
    }

    /**
     * Answers the requests the server sends to the client, which LSP4J's defaults reject.
     */
    private static class Client implements LanguageClient {

        @Override
        public CompletableFuture<List<Object>> configuration(ConfigurationParams params) {
            // LSP expects one result per requested item, so the answer holds one null for each
            // item, meaning that no settings are supplied.
            return CompletableFuture.completedFuture(Collections.nCopies(params.getItems().size(), null));
        }

        @Override
        public CompletableFuture<Void> registerCapability(RegistrationParams params) {
            // Accepts the registration without recording it.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
            // Accepts the progress token so that the server can go on.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        }

        @Override
        public void showMessage(MessageParams messageParams) {
            logger.debug("Language server: {}", messageParams.getMessage());
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            // A null reply means that no action was chosen.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams message) {
            // Server log messages go to trace, one level below showMessage's debug.
            logger.trace("Language server: {}", message.getMessage());
        }
    }
}
