/*
 * Binds the parsing stage according to the parser configuration: file walking, source path
 * scanning, auxiliary include paths, dependency finding, the source parser and the graph builder,
 * plus a set of named flags. Most choices are made once in configure from configuration values,
 * with the programming language selecting both the parser and the graph builder. Two provider
 * methods read external data on each injection: a file of component names and the language-server
 * descriptor.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.paths.NaiveIncludeResolution;
import com.meltenia.data.paths.NoAuxiliaryPathsProvider;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.lsp.model.LSBuilder;
import com.meltenia.lsp.model.LSBuilders;
import com.meltenia.mkgraph.GraphBuilder;
import com.meltenia.mkgraph.IGraphBuilder;
import com.meltenia.mkgraph.NewGraphBuilder;
import com.meltenia.parser.BaseSourceCodeParser;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.asml.ASMLSourceCodeParser;
import com.meltenia.parser.cpp.CCppSourceCodeParser;
import com.meltenia.parser.java.DependencyFinderStrategy;
import com.meltenia.parser.java.JavaSourceCodeParser;
import com.meltenia.parser.java.SpringBeanDependencyFinder;
import com.meltenia.parser.java.TypedDependencyFinder;
import com.meltenia.parser.ls.CSharpLSParser;
import com.meltenia.parser.ls.PythonLSParser;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParsersModule extends AbstractModule {

    private static final Logger logger = LogManager.getLogger();

    private final ParserConfiguration configuration;

    public ParsersModule(ParserConfiguration configuration) {
        this.configuration = configuration;
    }


    @Override
    protected void configure() {

        // Configuration flags are copied into named constants when the module is configured, so
        // later changes to the configuration object do not reach them.
        bindConstant().annotatedWith(Names.named("followFileTreeLinks")).to(configuration.getFollowFileTreeLinks());
        bindConstant().annotatedWith(Names.named("replaceAngleBracketsIncludeDirectives"))
                .to(configuration.getReplaceAngleBracketsIncludeDirectives());

        // Eager singleton: one file walker is created when the injector is built and shared by all
        // injection points.
        bind(IFileWalker.class).to(DFSFileWalker.class).asEagerSingleton();

        // bind one of the source code path scanners
        String scannerYAML = configuration.getSourcePathScannerYAML();
        // A scanner YAML string switches to the multi-range scanner and is also bound under
        // sourcePathScannerYAML; without one, only the plain range scanner is bound and no
        // sourcePathScannerYAML binding exists.
        if (scannerYAML != null) {
            bind(String.class).annotatedWith(Names.named("sourcePathScannerYAML")).toInstance(scannerYAML);
            bind(ISourcePathScanner.class).to(MultiRangeSourcePathScanner.class);
        } else {
            bind(ISourcePathScanner.class).to(RangeSourcePathScanner.class);
        }

        // bind the aux path provider
        Class<? extends IAuxiliaryPathsProvider> auxPathsProviderClass = NoAuxiliaryPathsProvider.class;
        String auxYAML = configuration.getAuxiliaryPathsYAML();
        // An auxiliary-paths YAML takes precedence over language: with it every language gets
        // IncludeResolutionPathProvider; without it C, C++ and ASML fall back to
        // NaiveIncludeResolution and all other languages to NoAuxiliaryPathsProvider.
        if (auxYAML != null) {
            bind(String.class).annotatedWith(Names.named("auxiliaryPathsYAML")).toInstance(auxYAML);
            auxPathsProviderClass = IncludeResolutionPathProvider.class;
        }
        else if (EnumSet.of(ProgrammingLanguage.C, ProgrammingLanguage.CPP, ProgrammingLanguage.ASML)
                .contains(configuration.getProgrammingLanguage())) {
            logger.warn("Using all directories of the project to search for headers. This may cause ambiguities during resolution.");
            auxPathsProviderClass = NaiveIncludeResolution.class;
        }
        bind(IAuxiliaryPathsProvider.class).to(auxPathsProviderClass);


        bindConstant().annotatedWith(Names.named("allowOutOfScopeContainers")).to(configuration.isAllowComponentsOutOfScope());
        bindConstant().annotatedWith(Names.named("parseFunctions")).to(configuration.getParseFunctions());
        bindConstant().annotatedWith(Names.named("parseNestedUnits")).to(configuration.getParseNestedUnits());

        // bind the dependency finder
        if (configuration.getParseDynamicBeanReferences()) {
            bind(DependencyFinderStrategy.class).to(SpringBeanDependencyFinder.class);
        } else {
            bind(DependencyFinderStrategy.class).to(TypedDependencyFinder.class);
        }

        bindConstant().annotatedWith(Names.named("languageServerExecutable")).to(configuration.getLangServersDescriptor());


        // Every supported language maps to exactly one parser class, and C and C++ share
        // CCppSourceCodeParser.
        Class<? extends BaseSourceCodeParser> parserClass;
        ProgrammingLanguage language = configuration.getProgrammingLanguage();
        switch (language) {
            case JAVA:
                parserClass = JavaSourceCodeParser.class;
                break;
            case C:
            case CPP:
                parserClass = CCppSourceCodeParser.class;
                break;
            case ASML: // is not going to be a LS parser, its Asml syntactic parser
                parserClass = ASMLSourceCodeParser.class;
                break;
            case CSHARP:
                parserClass = CSharpLSParser.class;
                break;
            case PYTHON:
                parserClass = PythonLSParser.class;
                break;
            // An unsupported language stops configuration here, before any parser binding is made;
            // a null language instead fails at the switch with a NullPointerException.
            default:
                throw new IllegalArgumentException("Unsupported programming language " + language);
        }

        bind(ISourceCodeParser.class).to(parserClass);

        // C# and Python use NewGraphBuilder; every other language that passed the parser switch,
        // including ASML, uses GraphBuilder.
        Class<? extends IGraphBuilder> builderClass;
        switch (language) {
            case CSHARP:
            case PYTHON:
                builderClass = NewGraphBuilder.class;
                break;
            default:
                builderClass = GraphBuilder.class;
                break;
        }

        bind(IGraphBuilder.class).to(builderClass);
    }

    /**
     * Reads the named file afresh on each injection, one component name per line, into a mutable
     * set where duplicate lines collapse. A null or empty path, or a read failure (which is
     * logged), yields an empty immutable set instead.
     */
    @Provides
    @Named("componentNamesInScope")
    public Set<String> componentNamesInScope() {
        String compFile = configuration.getComponentsOutOfScopeFileDescriptor();
        if (compFile != null && !compFile.isEmpty()) {
            try {
                return new HashSet<>(Files.readAllLines(Paths.get(compFile)));
            } catch (IOException e) {
                logger.error("Could not read file describing component names that are in scope: {}", e.getMessage());
            }
        }
        return Set.of();
    }


    /**
     * Loads the language-server builders on each injection and picks the one registered under the
     * language enum's toString value; when none matches, an error is logged and null is returned.
     */
    @Provides
    @Named("langServerBuilder")
    public LSBuilder provideLanguageServerInfo() {
        LSBuilders lsBuilders = LSBuilders.Companion.loadFromFileOrElseFromResources(
                configuration.getLangServersDescriptor());

        LSBuilder lsBuilder = lsBuilders.byLanguage(
                configuration.getProgrammingLanguage().toString()).orElse(null);
        if (lsBuilder != null) {
            logger.info("Using language server '{}' for {} programming language",
                    lsBuilder.getName(), configuration.getProgrammingLanguage());
        } else {
            logger.error("Could not find language server for {} programming language",
                    configuration.getProgrammingLanguage());
        }
        return lsBuilder;
    }

}
