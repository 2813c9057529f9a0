package com.meltenia.data.paths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a source path scanner that takes a DirTree instance to generate the sub-ranges included/excluded.
 */
public class DirTreeSourcePathScanner extends RangeSourcePathScanner {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Empty scanner, only use when loading.
     */
    DirTreeSourcePathScanner() {
    }

    /**
     * @param dirTree <code>DirTree</code> instance, contains a tree view that is used to scan for
     *                directories included/excluded.
     */
    public DirTreeSourcePathScanner(DirTree dirTree) {
        // The first matcher is built from included directories and the second from excluded ones,
        // both without padding.
        super(
                new AnyPathMatcher(false, getDirs(dirTree, true)),
                new AnyPathMatcher(false, getDirs(dirTree, false))
        );
    }

    /**
     * Returns all dir paths, relative to the starting root, whose included flag equals the given one.
     *
     * @param dirTree   Tree to collect the dirs from.
     * @param included  Included flag the dirs must have.
     * @return an array of all dirs / folders included/excluded
     */
    private static String[] getDirs(DirTree dirTree, boolean included) {
        DirTree startingRoot;
        // A pathless project root is skipped. Only its first child, the first project location, is
        // used, so other locations are ignored.
        if (dirTree.getPath() == null) {
            /* Ignore project root that might have been inserted */
            startingRoot = dirTree.getChildren().get(0);
        } else {
            startingRoot = dirTree;
        }

        // Paths are relative to the starting root, e.g. root /p and node /p/src give "src". The
        // root itself relativizes to "" and is filtered out. The set removes duplicates and leaves
        // the order unspecified.
        return startingRoot
                .stream()
                .filter(d -> d.isIncluded() == included)
                .map(child -> startingRoot.getPath().relativize(child.getPath()).toString())
                // remove trailing / empty file paths
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet())
                .toArray(String[]::new);
    }

    /**
     * Serialize the scanner of the given tree to a YAML string.
     *
     * @param dirTree Tree instance to serialize.
     * @return YAML encoded string.
     */
    public static String toYAML(DirTree dirTree) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            // On failure the error is logged and whatever was written so far is returned, which
            // may be an empty string.
            new MultiRangeSourcePathScanner(new DirTreeSourcePathScanner(dirTree)).save(s);
        } catch (IOException e) {
            logger.error("Could not convert DirTree to a YAML object");
        }
        return s.toString(StandardCharsets.UTF_8);
    }

    /**
     * Import DirTree scanner from give yaml encoded string.
     *
     * @param yamlString Yaml encoded scanner object as obtained from {@link #save(OutputStream)}.
     * @return Scanner instance.
     */
    public static DirTreeSourcePathScanner fromYAMLString(String yamlString) {
        DirTreeSourcePathScanner scanner = new DirTreeSourcePathScanner();
        try {
            // Read as UTF-8. On failure the scanner is returned in the state the empty constructor
            // left it.
            scanner.load(new ByteArrayInputStream(yamlString.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.error("Could not convert YAML object to DirTreeSourcePathScanner.");
        }
        return scanner;
    }
}
