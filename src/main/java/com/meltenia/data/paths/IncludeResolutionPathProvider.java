package com.meltenia.data.paths;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.meltenia.utils.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Persistent auxiliary path provider implementation.
 */
public class IncludeResolutionPathProvider implements IAuxiliaryPathsProvider {

    private static final Logger logger = LogManager.getLogger();
    private static final String PATTERN = "pattern";
    private static final String PATHS = "paths";


    private final boolean addParentFolderToAuxiliaryPaths;
    /**
     * Matchers that return the configured paths when their pattern matches the given <code>file</code> path.
     */
    private final Map<AnyPathMatcher, Set<Path>> matchers;

    {
        // The initializer runs before every constructor body, so the map exists before load is
        // called.
        matchers = new HashMap<>();
    }


    /**
     * Creates the provider using a given config.yaml string and additional parameters.
     *
     * @param yaml String representation of a <code>Yaml</code>.
     * @throws IOException from load method.
     */
    @Inject
    public IncludeResolutionPathProvider(@Named("auxiliaryPathsYAML") String yaml) throws IOException {
        // The YAML constructor never adds parent folders.
        this(false);
        this.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Blank instance without {@link #addParentFolderToAuxiliaryPaths}.
     */
    public IncludeResolutionPathProvider() {
        this(false);
    }

    /**
     * @param addParentFolderToAuxiliaryPaths If set all files will add their parent folder to
     *                                        the include dirs.
     */
    public IncludeResolutionPathProvider(boolean addParentFolderToAuxiliaryPaths) {
        this.addParentFolderToAuxiliaryPaths = addParentFolderToAuxiliaryPaths;
    }

    /**
     * Create new instance from YAML.
     *
     * @param path Path to YAML file that usually is loaded.
     * @return Instance created out of content of path loaded as String.
     * @throws IOException When file cannot be read.
     */

    public static IncludeResolutionPathProvider fromYaml(Path path) throws IOException {
        return new IncludeResolutionPathProvider(Files.readString(path));
    }

    @Override
    public Path[] getAuxiliaryPathsFor(Path file) {
        Set<Path> paths = null;
        AnyPathMatcher matcher = null;
        for (AnyPathMatcher anyPathMatcher : matchers.keySet()) {
            if (anyPathMatcher.matches(file)) {
                if (matcher == null || anyPathMatcher.getPatternsAsString().get(0).length() > matcher.getPatternsAsString().get(0).length()) {
                    matcher = anyPathMatcher;
                    paths = matchers.get(anyPathMatcher);
                }
            }
        }
        // The result is a copy, so callers cannot change the stored set. With no match the array
        // is empty unless the parent folder is added.
        Set<Path> result = paths == null ? new HashSet<>() : new HashSet<>(paths);
        if (addParentFolderToAuxiliaryPaths) {
            // getParent is null for a path without a parent, and that null then goes into the
            // array.
            result.add(file.getParent());
        }
        return result.toArray(Path[]::new);
    }

    @Override
    public void resolveToAbsolutePaths(Path... projectLocations) {
        for (AnyPathMatcher key : matchers.keySet()) {
            // Absolute paths are kept even if they do not exist. A relative path is joined to each
            // location and kept only where it exists, so one entry can become several or none,
            // e.g. "inc" with locations /a and /b becomes /a/inc and /b/inc when both exist.
            matchers.compute(key, (k, v) -> {
                if (v != null) {
                    return v.stream()
                            .flatMap(p -> {
                                if (p.isAbsolute()) {
                                    return Stream.of(p);
                                } else {
                                    return Arrays.stream(projectLocations).map(l -> Paths.get(l.toString(), p.toString())).filter(Files::exists);
                                }
                            })
                            .collect(Collectors.toSet());
                }
                return null;
            });
        }
        // Remove any broken/blank entries from matchers
        matchers.entrySet().removeIf(e -> e.getValue().size() == 0);
        logger.debug("Resolved {} include directive paths.", matchers.size());
    }

    /**
     * Add a new pattern matching against <code>file</code>s under <code>globPattern</code>
     * to additional paths (<code>include</code>) given.
     *
     * @param globPattern  Pattern to match files against.
     * @param includePaths Additional paths to be added.
     */
    public void addMatcher(String globPattern, String... includePaths) {
        if (globPattern != null && includePaths != null) {
            // Paths.get throws InvalidPathException for strings the file system rejects.
            Path[] paths = Arrays.stream(includePaths).map(Paths::get).toArray(Path[]::new);
            if (paths.length > 0) {
                // Keys compare by pattern string, so adding the same glob again merges its paths
                // into the existing set. Null arguments and empty path lists are ignored.
                matchers.compute(new AnyPathMatcher(globPattern), (k, v) -> {
                    if (v == null) {
                        return new HashSet<>(Arrays.asList(paths));
                    } else {
                        v.addAll(Arrays.asList(paths));
                        return v;
                    }
                });
            }
        }
    }

    @Override
    public void load(InputStream inputStream) {
        Yaml yaml = new Yaml();
        logger.trace("Loading include resolution path provider configuration.");
        // The document holds a top-level "matchers" list of maps; an empty document or one without
        // it gives no matchers. Entries without "pattern" or "paths" are logged and skipped.
        Map<String, List<Map<String, Object>>> matchers = yaml.load(inputStream);
        for (Map<String, Object> matcher : matchers == null ? List.<Map<String, Object>>of() : matchers.getOrDefault("matchers", List.of())) {
            if (!matcher.containsKey(PATTERN) || !matcher.containsKey(PATHS)) {
                logger.error("Could not parse matcher object from yaml file. Make sure that every " +
                        "matcher has the following keys defined: '{}' and '{}'", PATTERN, PATHS);
                continue;
            }
            // The value is handed to addMatcher as a glob.
            String globPattern = (String) matcher.get(PATTERN);
            // "paths" must be a list of strings. Other shapes fail at the cast or at toArray.
            List<String> includePaths = (List<String>) matcher.get(PATHS);
            this.addMatcher(globPattern, includePaths.toArray(String[]::new));
        }
    }

    @Override
    public void save(OutputStream outputStream) throws IOException {
        Yaml yaml = new Yaml();
        // Written as UTF-8, as fromYaml reads it.
        outputStream.write(yaml.dumpAs(toMap(), Tag.MAP, DumperOptions.FlowStyle.AUTO).getBytes(StandardCharsets.UTF_8));
    }

    private Map<? extends Object, ? extends Object> toMap() {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>(); // use linked because of insertion order
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<AnyPathMatcher, Set<Path>> e : matchers.entrySet()) {
            Map<String, Object> m = new HashMap<>();
            // Only the first pattern string is stored, which is the glob given to addMatcher. The
            // order of entries and of paths follows hash order.
            m.put(PATTERN, e.getKey().getPatternsAsString().get(0));
            m.put(PATHS, e.getValue().stream().map(Path::toString).toArray(String[]::new));
            list.add(m);
        }
        map.put("matchers", list);
        return map;
    }

    /**
     * @return the matchers
     */
    public Map<AnyPathMatcher, Set<Path>> getMatchers() {
        return matchers;
    }

    /**
     * Loads all mappings from all given <code>paths</code> to makefiles in those paths to
     * this instance. Attaches any lines with -I  to the resolved paths such as
     * {@code "C:\..\..\**"} maps to {@code "-Isomelookuppath"}.
     *
     * @param projectDirs Path to folders holding / containing makefiles.
     * @throws IOException from {@link Files#walk(Path, FileVisitOption...)} and mapping of path names.
     */
    public void loadFromMakefiles(Path... projectDirs) throws IOException {
        // A file counts as a makefile when any of these globs matches its absolute real path.
        AnyPathMatcher makeFilePatterns = new AnyPathMatcher("**/Makefile*", "**/Makefile", "*Makefile",
                "**/*makefile", "**/makefile*", "**/*makefile*", "*makefile*", "**/*Makefile*");
        /* This regex captures "-I" followed by an optional '"', a file path
         * made of "[.\\w\\d\\\\/_\\-:]*" and an optional closing '"'. */
        Pattern p = Pattern.compile("(-I)\"?[.\\w\\d\\\\/_\\-:]*\"?");
        for (Path projectDir : projectDirs) {
            // The walk starts from the real path with symbolic links resolved, so makefile folders
            // and the globs built from them are absolute. The try closes the walk's directory
            // handles.
            try (Stream<Path> stream = Files.walk(projectDir.toAbsolutePath().toRealPath())) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(makeFilePatterns::matches)
                        .forEach(mkFile -> {
                            try {
                                List<String> lines = IOUtils.tryReadLines(mkFile, StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
                                // Example: a line with -I"./inc" and -I/usr/inc yields "./inc" and
                                // "/usr/inc".
                                lines.stream()
                                        .flatMap(l -> p.matcher(l).results())
                                        .map(MatchResult::group)
                                        .map(String::strip)
                                        // Remove illegal shell variable expressions
                                        .map(s -> s.replaceAll("^\\s*(-I)\"?\\$\\(.*\\)\"|\"", ""))
                                        .map(s -> s.replace("-I", ""))
                                        .filter(s -> !s.isEmpty() && !s.isBlank())
                                        .map(Paths::get)
                                        .map(Path::toString)
                                        .map(s -> s.startsWith(".") ? Paths.get(mkFile.getParent().toString(), s).toString() : s)
                                        .forEach(include -> addMatcher(mkFile.getParent() + File.separator + "**", include));
                            } catch (IOException e) {
                                logger.warn("Could not read makefile {}: {}", mkFile, e.getMessage());
                            }
                        });
            }
        }
    }
}
