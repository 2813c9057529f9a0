package com.meltenia.lsp.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.Yaml;

/**
 * The language servers listed by a descriptor: a YAML list of {@code {name, languages, command}} entries.
 */
public class LSBuilders {

    public static final Companion Companion = new Companion();

    private static final String RESOURCE = "language-servers.yml";

    private final List<LSBuilder> builders;

    public LSBuilders(List<LSBuilder> builders) {
        this.builders = builders;
    }

    /**
     * @return The first language server that supports the specified {@code ProgrammingLanguage} name
     */
    public Optional<LSBuilder> byLanguage(String language) {
        return builders.stream().filter(b -> b.getLanguagesSupported().contains(language)).findFirst();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Reads the descriptor at the specified path or, when the path is null or empty, the bundled
         * {@code language-servers.yml} resource.
         */
        public LSBuilders loadFromFileOrElseFromResources(String path) {
            try (InputStream is = path == null || path.isEmpty()
                    ? LSBuilders.class.getClassLoader().getResourceAsStream(RESOURCE)
                    : Files.newInputStream(Path.of(path))) {
                return fromYaml(is);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private LSBuilders fromYaml(InputStream is) {
            List<Map<String, Object>> entries = new Yaml().load(is);
            return new LSBuilders(entries.stream()
                    .map(e -> new LSBuilder((String) e.get("name"), (List<String>) e.get("languages"),
                            (List<String>) e.get("command")))
                    .toList());
        }
    }
}
