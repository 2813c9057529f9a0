package com.meltenia.parser.ls;

import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.paths.NoAuxiliaryPathsProvider;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.model.LSBuilder;
import com.meltenia.lsp.model.SymbolKindHolder;
import com.meltenia.parser.BaseSourceCodeParser;
import com.meltenia.parser.ElementTuple;
import com.meltenia.parser.ParsingErrorException;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.SymbolKind;

/**
 * A parser that uses a language server that implements LSP4j server methods to
 * retrieve information about the source code units.
 */
public abstract class AbstractLSParser<T> extends BaseSourceCodeParser {

    private static final Logger logger = LogManager.getLogger();
    private LSBuilder builder;
    private ILanguageServerWrapper languageServer;
    private Map<String, List<T>> compilationUnits;

    /**
     * Initializes a new parser that uses a {@link ILanguageServerWrapper LSWrapper} provided
     * by the {@link LSBuilder} reference.
     */
    protected AbstractLSParser(LSBuilder builder, ProgrammingLanguage programmingLanguage, boolean parseFunctions, boolean parseNestedUnits) {
        this((ILanguageServerWrapper) null, programmingLanguage, parseFunctions, parseNestedUnits);
        assert builder.getLanguagesSupported().contains(programmingLanguage.toString());
        this.builder = builder;
    }

    /**
     * Initializes a new parser with a provided language server {@link ILanguageServerWrapper wrapper}.
     */
    protected AbstractLSParser(ILanguageServerWrapper ls, ProgrammingLanguage programmingLanguage, boolean parseFunctions, boolean parseNestedUnits) {
        super(new NoAuxiliaryPathsProvider(), programmingLanguage, parseFunctions, parseNestedUnits);
        this.languageServer = ls;
    }

    /**
     * Parses the specified project files using the specified language server.
     */
    @Override
    public void parse(final Set<Path> projectRootDirectories, final Set<Path> sourceFiles) throws ParsingErrorException {

        // The server is built here on the first call only; it must exist before start(), and
        // start() must come before initialize().
        buildLangServerIfNecessary(projectRootDirectories);
        this.languageServer.start();
        this.projectRootDirectories = projectRootDirectories;

        // Paths are made absolute before conversion so the URIs sent to the server and used as map
        // keys match the absolute file locations.
        final List<URI> projectRootURIs = projectRootDirectories.stream()
                .map(Path::toAbsolutePath)
                .map(Path::toUri)
                .toList();
        final List<URI> sourceFilesURIs = sourceFiles.stream()
                .map(Path::toAbsolutePath)
                .map(Path::toUri)
                .toList();

        Object configurationObject = getConfigurationObject(projectRootURIs, sourceFilesURIs);
        this.languageServer.initialize(configurationObject, projectRootURIs);

        // A fresh map on every parse drops the symbols of any earlier run. It is concurrent
        // because the parallel stream below writes to it from several threads.
        this.compilationUnits = new ConcurrentHashMap<>();

        logger.debug("Retrieving symbols for {} source files.", sourceFilesURIs.size());

        // Each per-file list is a plain ArrayList appended to only by the task for that URI, which
        // holds as long as the URIs are distinct. A file with no symbols gets no entry.
        sourceFilesURIs.parallelStream().forEach(uri -> {
            String fileURI = uri.toString();
            this.languageServer.findSymbols(fileURI).forEach(e -> {
                this.compilationUnits.computeIfAbsent(fileURI, k -> new ArrayList<>())
                        .add((T) e);
            });
        });

        // Subclasses may rely on every file's symbols already being in compilationUnits here.
        this.postParsing();
    }

    /**
     * Runs after the symbols of all source files have been retrieved.
     */
    protected abstract void postParsing();

    private void buildLangServerIfNecessary(Set<Path> projectRootDirectories) {
        if (this.languageServer == null) {
            if (this.builder == null) {
                throw new IllegalStateException("Neither a language server wrapper or language server execution info were provided.");
            }
            // Only the first root directory is given to the builder. An empty set throws
            // NoSuchElementException.
            Path sourcesDir = projectRootDirectories.stream().findFirst().orElseThrow();
            ILanguageServerWrapper ls = builder.build(sourcesDir.toString());
            setLanguageServer(ls);
        }
    }

    /**
     * Shuts down the language server connection and nullifies the {@code compilationUnits} object
     */
    @Override
    public void tearDown() {
        // The map is dropped before the server is stopped; compilationUnits() returns null until
        // the next parse.
        this.compilationUnits = null;
        this.languageServer.stop();
    }

    /**
     * Returns any configuration object that needs to be sent to the language server, which is dependent
     * upon the programming language.
     */
    abstract Object getConfigurationObject(List<URI> projectRootURIs, List<URI> sourceFiles);

    /**
     * Sets the parsed object to null in the specified {@code unitTuple}
     */
    @Override
    public void freeMemory(ElementTuple unitTuple) {
        unitTuple.setParsedObject(null);
    }

    /**
     * Returns the {@code ConstructType} of the {@link ElementTuple ElementTuple's} {@code parsedObject},
     * if it of symbol kind type.
     */
    @Override
    public ConstructType getElementConstructType(ElementTuple unitTuple) {
        Object parsedObject = unitTuple.getParsedObject();
        // For a list, only its first element decides the kind. An empty list falls through and is
        // treated like any other non-symbol.
        if (parsedObject instanceof List<?> list && !list.isEmpty()) {
            parsedObject = list.get(0);
        }
        // Anything that is not a SymbolKindHolder keeps SymbolKind.Null and so maps to
        // UNKNOWN_TYPE.
        SymbolKind kind = SymbolKind.Null;
        if (parsedObject instanceof SymbolKindHolder symbol) {
            kind = symbol.getKind();
        }
        return switch (kind) {
            case File -> ConstructType.IMPL_FILE;
            // C# structs are reported as classes.
            case Class, Struct -> ConstructType.CLASS;
            case Interface -> ConstructType.INTERFACE;
            case Enum -> ConstructType.ENUM;
            case Package -> ConstructType.PACKAGE;
            case Namespace -> ConstructType.NAMESPACE;
            case Module -> ConstructType.MODULE;
            case Function -> ConstructType.FUNCTION;
            case Method -> ConstructType.METHOD;
            default -> ConstructType.UNKNOWN_TYPE;
        };
    }

    /**
     * @return The {@link ILanguageServerWrapper} used in this parsing instance.
     */
    public ILanguageServerWrapper languageServer() {
        return languageServer;
    }

    /**
     * Sets the language server to be used in this parser.
     */
    public void setLanguageServer(ILanguageServerWrapper languageServer) {
        this.languageServer = languageServer;
    }

    /**
     * @return The {@link Map} of parsed objects for each file.
     */
    public Map<String, List<T>> compilationUnits() {
        return compilationUnits;
    }

    /**
     * Always returns the empty set.
     */
    @Override
    public Set<ElementTuple> getReferencedTypes(ElementTuple unitEntry) {
        return Set.of();
    }

    /**
     * Always returns the empty set.
     */
    @Override
    public Set<ElementTuple> getExtended(ElementTuple unitEntry) {
        return Set.of();
    }

    /**
     * Always returns the empty set.
     */
    @Override
    public Set<ElementTuple> getImplementedTypes(ElementTuple unitEntry) {
        return Set.of();
    }


}
