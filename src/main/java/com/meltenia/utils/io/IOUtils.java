package com.meltenia.utils.io;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * File helpers shared by the parsers, walkers and metrics.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Whether the file's extension is one of the given ones (without the dot). An empty set matches
     * every file, and the empty extension matches names without one.
     */
    public static boolean hasExtension(Path path, Set<String> extensions) {
        return extensions.isEmpty() || extensions.contains(getFileExtension(path));
    }

    /**
     * The extension of the file name without the dot, or "" if it has none.
     */
    public static String getFileExtension(Path path) {
        final Path fileName = path.getFileName();
        if (fileName == null)
            return "";
        final String name = fileName.toString();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Reads all the lines of a file with the first of the charsets that can decode it.
     */
    public static List<String> tryReadLines(Path path, Charset... charsets) throws IOException {
        CharacterCodingException lastError = null;
        for (Charset charset : charsets) {
            try {
                return Files.readAllLines(path, charset);
            } catch (CharacterCodingException e) {
                lastError = e;
            }
        }
        throw lastError != null ? lastError : new IOException("No charset given to read " + path);
    }

    public static Path uriToPath(String uri) {
        return Paths.get(URI.create(uri));
    }

    /**
     * The deepest of the root directories that contains the path.
     */
    public static Optional<Path> getContainingDirectory(Set<Path> roots, Path path) {
        return roots.stream()
                .filter(path::startsWith)
                .max(Comparator.comparingInt(Path::getNameCount));
    }
}
