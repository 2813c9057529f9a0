/*
 * Gives the CDT parser the content of a source file. With replacement off, CDT reads the file from
 * its location. With replacement on, the file's lines are read through IOUtils.tryReadLines with
 * UTF-8 and ISO-8859-1. Each include line that uses angle brackets is then rewritten to use double
 * quotes, and the result is wrapped as in-memory content. The file on disk is not changed.
 */
package com.meltenia.parser.cpp;

import com.meltenia.utils.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.internal.core.parser.scanner.CharArray;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;

/**
 * File content that replaces angle brackets with double quotes in include directives.
 */
public class CustomFileContent extends InternalFileContent {

    private static final Logger logger = LogManager.getLogger();

    public static FileContent getFileContent(Path filePath,
                                             boolean replaceAngleBrackets) throws IOException {
        return replaceAngleBrackets
                ? new CustomFileContent(filePath, replaceAngleBrackets(filePath))
                : FileContent.createForExternalFileLocation(filePath.toString());
    }

    public CustomFileContent(Path filePath, CharArray charArray) throws IOException {
        super(filePath.toString(), charArray);
    }

    public static CharArray replaceAngleBrackets(Path filePath) throws IOException {
        List<String> lines = IOUtils.tryReadLines(filePath, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
        String fileContent = lines
                .stream()
                .map((String s) -> {
                    // Matches any line with #, optional spaces, include, optional spaces and then
                    // <. Every < and > on that line is replaced, so "#include <map> // a<b"
                    // becomes "#include "map" // a"b".
                    if (s.matches(".*#\\s*include\\s*<.*")) {
                        return s.replaceAll("[<>]", "\"");
                    }

                    return s;
                })
                .collect(Collectors.joining(System.lineSeparator()));

        return new CharArray(fileContent.toCharArray());
    }
}
