/*
 * Describes one C/C++ file as the parser uses it. parse runs first and isParsed reports whether it
 * succeeded. Queries return includes, implemented headers and referenced files with locations, and
 * freeMemory releases results, after which isFreed tells callers to stop querying.
 */
package com.meltenia.parser.cpp;

import com.meltenia.data.graphs.depend.DependencyLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICCppParsableFile {

    void parse();

    List<String> getResolvedIncludes();

    int getResolvedIncludesCount();

    List<String> getDirectIncludes();

    Set<String> getImplementedHeaders();

    Map<String, List<DependencyLocation>> getReferencedFiles();

    Path getFilePath();

    boolean isHeader();

    boolean isImplementationFile();

    boolean isParsed();

    int getUnresolvedIncludesCount();

    void freeMemory();

    boolean isFreed();
}
