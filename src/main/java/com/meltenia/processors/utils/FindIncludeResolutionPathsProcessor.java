/*
 * Walks the starting directories and keeps the regular files whose paths match makefile-style
 * globs. It reads each file's lines and pulls out every "-I" flag with a regular expression, then
 * removes quotes and the flag prefix. Each remaining path is registered in the provider under a
 * glob covering the makefile's own directory tree. The number of paths found in each file is
 * logged.
 */
package com.meltenia.processors.utils;

import com.meltenia.data.paths.AnyPathMatcher;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.processors.Processor;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.meltenia.utils.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starting from a set of directories, search for makefiles that contains "-I" flags and register such flags in the
 * {@link IncludeResolutionPathProvider}.
 */
public class FindIncludeResolutionPathsProcessor implements Processor<IncludeResolutionPathProvider> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Kept as the array passed in; they are only read when process runs.
     */
    private final Path[] startingDirectories;
    public FindIncludeResolutionPathsProcessor(Path... startingDirectories) {
        this.startingDirectories = startingDirectories;
    }
    @Override
    public void process(IncludeResolutionPathProvider resolutionPathProvider) {
        AnyPathMatcher pathMatcher = new AnyPathMatcher(new String[]{"**/Makefile*", "**/Makefile", "*Makefile", "**/*makefile", "**/makefile*", "**/*makefile*", "*makefile*", "**/*Makefile*"});
        // Matches "-I" followed by an optional quote and then a run of dots, word characters,
        // backslashes, slashes, hyphens and colons. For example, in CFLAGS = -I"../inc" -Isrc it
        // finds -I"../inc" and -Isrc. A form like -I$(DIR) matches only "-I", because "$" is
        // outside the character class.
        Pattern p = Pattern.compile("(-I)\"?[.\\w\\d\\\\/_\\-:]*\"?");
        IFileWalker fileWalker = new DFSFileWalker(true, true, false, true);
        fileWalker.findAllFiles(startingDirectories).stream()
                .filter(Files::isRegularFile)
                .filter(pathMatcher::matches)
                .forEach(mkfile -> {
                    // A mutable holder is needed because the count is updated inside a lambda,
                    // where local variables must be effectively final.
                    AtomicInteger i = new AtomicInteger();
                    List<String> lines = new ArrayList<>();
                    try {
                        // An unreadable file is treated as having no lines, and the error is logged.
                        lines = IOUtils.tryReadLines(mkfile, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
                    } catch (IOException e) {
                        logger.error("Cannot read makefile {}: {}", mkfile.toAbsolutePath(), e.getMessage());
                    }
                    lines.stream().flatMap(l -> p.matcher(l).results())
                            .map(MatchResult::group)
                            .map(String::strip)
                            .map(s -> s.replaceAll("^\\s*(-I)\"?\\$\\(.*\\)\"|\"", ""))
                            .map(s -> s.replace("-I", ""))
                            .filter(s -> !s.isEmpty() && !s.isBlank())
                            .forEach(include -> {
                                i.incrementAndGet();
                                // The key covers everything under the makefile's parent directory,
                                // so the include path applies to files in that subtree.
                                resolutionPathProvider.addMatcher(mkfile.getParent() + "/**", include);
                            });
                    logger.info("Retrieved {} paths from makefile {}", i.get(), mkfile.toAbsolutePath());
                });
    }
}
