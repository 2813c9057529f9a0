/*
 * Returns a new, empty DependencyGraph for any input without parsing anything. It hands the
 * IGraphBuilder defaults a fresh DFSFileWalker, a fresh RangeSourcePathScanner and an
 * EmptySourceCodeParser, and it has no post-processors.
 */
package com.meltenia.mkgraph;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.EmptySourceCodeParser;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class EmptyGraphBuilder implements IGraphBuilder {

    @Override
    public DependencyGraph buildGraphFromSourceFiles(Set<Path> projectRootDirectories, Set<Path> sourceFiles) throws ParsingErrorException {
        // Both arguments are ignored, so even an empty sourceFiles set yields a graph instead of
        // an exception.
        return new DependencyGraph();
    }

    @Override
    public IFileWalker getFileWalker() {
        // Each call builds a new walker, since no instance is kept.
        return new DFSFileWalker(false);
    }

    @Override
    public ISourcePathScanner getSourcePathScanner() {
        return new RangeSourcePathScanner();
    }

    @Override
    public ISourceCodeParser getParser() {
        return new EmptySourceCodeParser();
    }

    @Override
    public List<IGraphPostProcessor> getPostProcessors() {
        return List.of();
    }

}
