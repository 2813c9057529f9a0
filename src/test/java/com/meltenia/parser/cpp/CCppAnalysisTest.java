/*
 * Writes small C, C++ and ASML source trees into a Git repository under the temp folder, runs the
 * full analysis through RepoFixtures.analyse, and reads the CSV files it writes (dependencies,
 * smells, metrics, membership) into sets and maps for comparison. tree lays out the shared C/C++
 * shape with per-language bodies, and checkGraphAndSmells asserts the edges, cycles, fan-in and
 * container membership expected from it. The local write wraps each header in an include guard
 * before delegating to RepoFixtures.write. One further test drives the LUFOMap cache directly.
 */
package com.meltenia.parser.cpp;

import com.meltenia.RepoFixtures;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.persistence.MapProjectRepository;
import com.meltenia.utils.collections.LUFOMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C, C++ and ASML projects kept in Git, parsed with Eclipse CDT and analysed through the facade.
 */
class CCppAnalysisTest {

    /**
     * A fresh folder for each test; the repository, the scope file and the analysis output all go
     * under it.
     */
    @TempDir
    Path tmp;

    @Test
    void analysesACppProjectThroughTheFacade() throws Exception {
        // Headers are found in any project folder (the default include resolution).
        Path out = analyse(tree("cpp", "class Log { public: void write(const char* m); };", "void Log::write(const char* m) { }",
                "class Parser; class Engine { public: Parser* parser; void run(); };", "void Engine::run() { Log log; parser->parse(); log.write(\"ran\"); }",
                "class Parser { public: Engine* engine; void parse(); };", "void Parser::parse() { engine->run(); }",
                "Log l; l.write(\"hi\");"), ProgrammingLanguage.CPP, c -> { });
        checkGraphAndSmells(out, "cpp");
    }

    /**
     * The users and lib matchers give only include, core also gives parse, and parse gives core,
     * which is how engine.c and parser.c reach each other's headers.
     */
    @Test
    void analysesACProjectWithIncludePathsFromYaml() throws Exception {
        // Headers are found only in the folders that parser.auxiliaryPathsYAML gives each file.
        Path out = analyse(tree("c", "void log_write(const char *m);", "void log_write(const char *m) { }",
                "struct engine { int runs; }; void engine_run(struct engine *e);", "void engine_run(struct engine *e) { struct parser p; e->runs++; parser_parse(&p); log_write(\"ran\"); }",
                "struct parser { int depth; }; void parser_parse(struct parser *p);", "void parser_parse(struct parser *p) { struct engine e; p->depth++; engine_run(&e); }",
                "log_write(\"hi\");"), ProgrammingLanguage.C, c -> c.getParser().setAuxiliaryPathsYAML("""
                matchers:
                  - {pattern: "**/users/**", paths: [include]}
                  - {pattern: "**/lib/**", paths: [include]}
                  - {pattern: "**/core/**", paths: [include, parse]}
                  - {pattern: "**/parse/**", paths: [core]}
                """));
        checkGraphAndSmells(out, "c");
    }

    @Test
    void analysesAnASMLProjectWithItsComponentScope() throws Exception {
        // Components are the folders above com/ and ext/; xifs/<component>x*.h are their interfaces.
        Path repo = tmp.resolve("asml");
        // Each xifs header is named after its component followed by x.
        write(repo, "xifs/abcx.h", "void abc_start(int n);");
        write(repo, "xifs/defx.h", "void def_run(int n);");
        // abc_main.c calls def_run and def_core.c calls abc_start, which forms the file cycle and
        // the abc <-> def component cycle asserted below.
        write(repo, "abc/com/abc_main.c", "#include <defx.h>\n#include \"abcx.h\"\nvoid abc_start(int n) { if (n > 0) def_run(n - 1); }");
        write(repo, "def/com/def_core.c", "#include \"abcx.h\"\n#include \"defx.h\"\nvoid def_run(int n) { abc_start(n); }");
        write(repo, "def/ext/def_api.c", "#include \"defx.h\"\nvoid def_api(void) { def_run(1); }");
        // ghi uses abc, but ghi is missing from the scope file below.
        write(repo, "ghi/com/ghi_tool.c", "#include \"abcx.h\"\nvoid ghi_tool(void) { abc_start(2); }");
        commit(repo, "first", new Date(1700000000000L));
        // Lists abc and def, one per line.
        Path scope = Files.writeString(tmp.resolve("scope.txt"), "abc\ndef\n");

        Path out = analyse(repo, ProgrammingLanguage.ASML, c -> c.getParser().setComponentsOutOfScopeFileDescriptor(scope.toString()));

        Set<String> edges = edges(out);
        assertTrue(edges.containsAll(List.of("abc_main.c -> def_core.c", "def_core.c -> abc_main.c", "def_api.c -> defx.h",
                "abc -> def", "def -> abc")), edges::toString);
        assertEquals(Set.of("cyclicDep [abc, def]", "cyclicDep [abc_main.c, def_core.c]"), smells(out));
        // ghi is out of scope: its file was parsed, then removed before the component metrics.
        Map<String, CSVRecord> metrics = metrics(out);
        // Neither ghi nor ghi_tool.c may appear among the metric rows.
        assertEquals(Set.of("abc", "def", "abcx.h", "defx.h", "abc_main.c", "def_core.c", "def_api.c"), metrics.keySet());
        metrics.values().forEach(r -> assertEquals("true", r.get("isFCScope")));
        assertEquals("0.6666666666666666", metrics.get("abc").get("NotInScopeInstabilityMetric"));
        // The interface header abcx.h is expected to belong to component abc.
        assertEquals("abc", membership(out).get("abcx.h"));
    }

    /** The C and C++ trees have one shape: a cycle core <-> parse and a header in include/ used by every file. */
    @Test
    void parsedFilesCacheKeepsItsSize() {
        // The parser's cache of parsed files: reads neither count absent keys nor evict.
        LUFOMap<String, Integer> cache = new LUFOMap<>(2);
        assertNull(cache.get("x"));
        cache.put("a", 1);
        cache.put("b", 2);
        // b and a are each read once before c is inserted, and c must evict b, leaving {a, c}.
        cache.get("b");
        assertEquals(1, cache.get("a"));
        cache.put("c", 3);
        assertEquals(Set.of("a", "c"), cache.keySet());
        // The parser clears the cache for every version.
        cache.clear();
        // With no reads after the clear, inserting a third key evicts the first one put, d,
        // leaving {e, f}.
        List.of("d", "e", "f").forEach(k -> cache.put(k, 0));
        assertEquals(Set.of("e", "f"), cache.keySet());
    }

    /**
     * ext is the source file extension, "c" or "cpp"; containers are named by their folder path
     * under "proj", with dots between parts.
     */
    private void checkGraphAndSmells(Path out, String ext) throws IOException {
        Set<String> edges = edges(out);
        assertTrue(edges.containsAll(List.of("engine." + ext + " -> parser.h", "engine." + ext + " -> log.h",
                "parser." + ext + " -> engine." + ext, "engine." + ext + " -> parser." + ext, // through the headers' implementors
                "user0." + ext + " -> log.h", "user0." + ext + " -> log." + ext, "log." + ext + " -> log.h",
                "proj.core -> proj.parse", "proj.parse -> proj.core", "proj.users -> proj.include")), edges::toString);
        Set<String> smells = smells(out);
        assertTrue(smells.containsAll(Set.of("cyclicDep [proj.core, proj.parse]", "cyclicDep [engine." + ext + ", parser." + ext + "]")), smells::toString);
        Map<String, CSVRecord> metrics = metrics(out);
        assertEquals("10", metrics.get("log.h").get("FanIn"), "8 users, log." + ext + " and engine." + ext);
        assertEquals("HEADER", metrics.get("log.h").get("constructType"));
        assertEquals("proj.include", membership(out).get("log.h"));
        // lib/ holds no source file, only io/: its container is made for io/ and still belongs to the root
        Map<String, String> membership = membership(out);
        assertEquals(List.of("proj.lib.io", "proj.lib", "proj"), Stream.of("log." + ext, "proj.lib.io", "proj.lib").map(membership::get).toList());
        // Every smell must have an ATDI greater than zero.
        csv(out.resolve("smell-characteristics.csv")).forEach(s -> assertTrue(Double.parseDouble(s.get("ATDI")) > 0, s::toString));
        assertFalse(csv(out.resolve("smell-affects.csv")).isEmpty());
    }

    /**
     * The arguments are bodies only: include lines are prepended here and header guards are added
     * by write, so the C and C++ trees differ only in these bodies.
     */
    private Path tree(String ext, String logH, String logImpl, String engineH, String engineImpl, String parserH, String parserImpl, String use) throws Exception {
        Path repo = tmp.resolve("proj");
        write(repo, "include/log.h", logH);
        // The angle-bracket include leaves header lookup to the configured include resolution.
        write(repo, "lib/io/log." + ext, "#include <log.h>\n" + logImpl);
        write(repo, "core/engine.h", "#include \"log.h\"\n" + engineH);
        write(repo, "core/engine." + ext, "#include \"engine.h\"\n#include \"parser.h\"\n" + engineImpl);
        write(repo, "parse/parser.h", "#include \"engine.h\"\n" + parserH);
        write(repo, "parse/parser." + ext, "#include \"parser.h\"\n" + parserImpl);
        // Eight users, each wrapping use in a function use0..use7 that includes log.h; together
        // with log.x and engine.x they give log.h its expected fan-in of 10.
        for (int i = 0; i < 8; i++) {
            write(repo, "users/user" + i + "." + ext, "#include \"log.h\"\nvoid use" + i + "(void) { " + use + " }");
        }
        // Fixed commit time, so each run sees the same single version.
        commit(repo, "first", new Date(1700000000000L));
        return repo;
    }

    /**
     * Sets language and output folder and turns on the membership and dependency files that the
     * readers below need, and only then lets configure add or override settings; the result is the
     * output folder named after the analysed project.
     */
    private Path analyse(Path repo, ProgrammingLanguage language, Consumer<AnalysisConfiguration> configure) throws Exception {
        AnalysisConfiguration configuration = new AnalysisConfiguration();
        configuration.getParser().setProgrammingLanguage(language);
        configuration.getOutput().setOutputDirPath(tmp.resolve("out").toString());
        configuration.getOutput().setWriteMembership(true);
        configuration.getOutput().setWriteDependency(true);
        configure.accept(configuration);
        return tmp.resolve("out").resolve("melteniaOutput").resolve(RepoFixtures.analyse(repo, configuration, new MapProjectRepository(), 1).getName());
    }

    private static Set<String> edges(Path out) throws IOException {
        // Drops unitIsAfferentOf rows and keeps every other edge as "from -> to".
        return csv(out.resolve("component-dependencies.csv")).stream()
                .filter(r -> !r.get("edgeLabel").equals("unitIsAfferentOf"))
                .map(r -> r.get("from") + " -> " + r.get("to")).collect(Collectors.toSet());
    }

    /** Each smell as "type [affected elements, sorted]". */
    private static Set<String> smells(Path out) throws IOException {
        // Strips the brackets and sorts the elements, so the order of the affected elements in the
        // file does not matter.
        return csv(out.resolve("smell-characteristics.csv")).stream()
                .map(r -> r.get("smellType") + " " + List.of(r.get("AffectedElements").replaceAll("[\\[\\]]", "").split(", ")).stream().sorted().toList())
                .collect(Collectors.toSet());
    }

    private static Map<String, CSVRecord> metrics(Path out) throws IOException {
        // Keyed by element name; a name that appears twice makes toMap throw
        // IllegalStateException.
        return csv(out.resolve("component-metrics.csv")).stream().collect(Collectors.toMap(r -> r.get("name"), r -> r));
    }

    /** Each unit's container. */
    private static Map<String, String> membership(Path out) throws IOException {
        // Maps each contained element (to) to its container (from); duplicate keys make toMap
        // throw.
        return csv(out.resolve("component-membership.csv")).stream().collect(Collectors.toMap(r -> r.get("to"), r -> r.get("from")));
    }

    private static void write(Path root, String file, String content) throws IOException {
        // The guard comes from the file name, for example "include/log.h" gives LOG_H.
        String guard = Path.of(file).getFileName().toString().replace('.', '_').toUpperCase();
        // Headers get #ifndef/#define/#endif around the content; every file ends with a newline.
        RepoFixtures.write(root, file, file.endsWith(".h") ? "#ifndef " + guard + "\n#define " + guard + "\n" + content + "\n#endif\n" : content + "\n");
    }
}
