/*
 * Runs the analysis facade with non-default options on a Java project built once in a Git
 * repository, then inspects the dependency graph stored in a MapProjectRepository. Each option
 * test merges key=value overrides into a fresh project and writes into its own output folder. Two
 * tests call LavalShortestCycles and LongAdaptiveThresholds directly, and one checks how
 * failOnError changes the handling of a parsing error. Shared helpers build the project, run the
 * facade and read CSV headers.
 */
package com.meltenia.data.conf;

import com.meltenia.analysis.AnalysisExitStatus;
import com.meltenia.analysis.AnalysisFailedException;
import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.persistence.MapProjectRepository;
import com.meltenia.processors.asengine.cyclicdependency.LavalShortestCycles;
import com.meltenia.processors.asengine.thresholds.LongAdaptiveThresholds;
import com.meltenia.processors.asengine.thresholds.MetricThresholdMap;
import com.meltenia.processors.asengine.thresholds.Threshold;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Non-default configuration options, each run through the facade on a small Java project.
 */
class AnalysisOptionsTest {
    @TempDir
    static Path tmp;
    /**
     * Set once in makeProject and reused by every analyse(out, keys) call.
     */
    private static Path project;

    /**
     * Builds the shared repository: a package cycle a/b, a bean-only reference to c.C, a hub h.H
     * and a large package g, committed once.
     */
    @BeforeAll
    static void makeProject() throws Exception {
        project = tmp.resolve("shop");
        // a <-> b cycle; a names the Spring bean of c.C only by its id
        write(project, "src/main/java/a/A.java", "package a; public class A { b.B b; String bean = \"cBean\"; class In { b.B b; } }");
        // B points back to A, closing the a <-> b cycle at class and package level.
        write(project, "src/main/java/b/B.java", "package b; public class B { a.A a; }");
        // Nothing names c.C in code; it is reached only through the bean id in A.
        write(project, "src/main/java/c/C.java", "package c; public class C { }");
        // Maps the id cBean to c.C, the link the dynamic bean reference option should turn into an
        // edge.
        write(project, "src/main/resources/spring/beans.xml", "<beans><bean id=\"cBean\" class=\"c.C\"/></beans>");
        // h.H: 5 dependants and 5 dependencies; package g: 1000 lines
        StringBuilder hub = new StringBuilder("package h; class H {");
        // Each pass adds one field of type O<i> to H and one class I<i> holding an H, giving H
        // five dependencies and five dependants.
        for (int i = 0; i < 5; i++) {
            hub.append(" O").append(i).append(" o").append(i).append(';');
            write(project, "src/main/java/h/O" + i + ".java", "package h; class O" + i + " { }");
            write(project, "src/main/java/h/I" + i + ".java", "package h; class I" + i + " { H h; }");
        }
        write(project, "src/main/java/h/H.java", hub + " }");
        // The class body is 1000 lines of "int f;" plus its opening and closing lines.
        write(project, "src/main/java/g/G.java", "package g; class G {\n" + "int f;\n".repeat(1000) + "}");
        // A fixed date keeps the single version the same between runs.
        commit(project, "initial", new Date(1600000000000L));
    }

    @Test
    void parserOptionsDetectorSubsetThresholdsAndMetricSubsets() throws Exception {
        Path out = tmp.resolve("out1");
        // Only UD, HL and GC run; LOW levels and the small UD thresholds let the five-by-five hub,
        // the a/b pair and package g be reported, and "," leaves no index calculators.
        DependencyGraph graph = analyse(out, "parser.parseDynamicBeanReferences=true", "parser.parseNestedUnits=true",
                "detectors.smellDetectors=UD,HL,GC", "detectors.ud_instabilityThreshold=0.1",
                "detectors.ud_minLessStableDepsThreshold=1", "detectors.hl_detectionThreshold=LOW",
                "detectors.gc_detectionThreshold=LOW", "metrics.componentMetrics=FanIn",
                "metrics.smellCharacteristics=Size", "metrics.indexCalculators=,");

        var a = graph.findUnitByName("a.A").orElseThrow();
        // A holds only the string "cBean", so the edge to c.C can come only from the Spring bean
        // mapping.
        var beanEdge = a.findOutgoingDependencyEdgeTo(graph.findUnitByName("c.C").orElseThrow()).orElseThrow();
        // Exactly one location, of type SPRING_BEAN.
        assertEquals(List.of(DependencySourceType.SPRING_BEAN), beanEdge.getLocationList().stream().map(DependencyLocation::getSourceType).toList());
        // parseNestedUnits gives the inner class its own unit, named with '$'.
        assertTrue(graph.findUnitByName("a.A$In").isPresent());

        // no cycle is reported: CD is not among the detectors
        Map<String, Set<String>> smells = graph.getArchSmells().stream()
                .collect(Collectors.toMap(ArchitecturalSmell::getType, ArchitecturalSmell::getAffectedComponentsNames));
        // Collectors.toMap throws on a repeated key, so this also requires at most one smell of
        // each type.
        assertEquals(Set.of("unstableDep", "hubLikeDep", "godComponent"), smells.keySet());
        assertEquals(Set.of("a", "b"), smells.get("unstableDep"));
        assertTrue(smells.get("hubLikeDep").contains("h.H"));
        assertEquals(Set.of("g"), smells.get("godComponent"));

        // Only the chosen metrics appear as columns: FanIn is present, FanOut is not.
        List<String> componentColumns = header(out, "component-metrics.csv");
        assertTrue(componentColumns.contains("FanIn") && !componentColumns.contains("FanOut"), componentColumns.toString());
        List<String> smellColumns = header(out, "smell-characteristics.csv");
        // Size is the only characteristic asked for, and the empty calculator list leaves out
        // ATDI.
        assertTrue(smellColumns.contains("Size") && !smellColumns.contains("NumberOfEdges") && !smellColumns.contains("ATDI"), smellColumns.toString());
    }

    /**
     * Checks how the cycle algorithm list and the shape detector change what CD reports.
     */
    @Test
    void cycleSearchAlgorithmsAndNoShape() throws Exception {
        // one algorithm takes the first label set (containers) only
        DependencyGraph graph = analyse(tmp.resolve("out2"), "detectors.smellDetectors=CD",
                "detectors.cd_detectionAlgorithms=TARJAN_SCC", "detectors.cd_shapeDetector=NO_SHAPE");

        List<? extends ArchitecturalSmell> smells = graph.getArchSmells();
        // One algorithm covers the package level only, so one smell over a and b.
        assertEquals(1, smells.size());
        // NO_SHAPE leaves the cycle UNCLASSIFIED.
        assertEquals(CDSmell.Shape.UNCLASSIFIED, ((CDSmell) smells.get(0)).getShape());
        assertEquals(Set.of("a", "b"), smells.get(0).getAffectedComponentsNames());
        // TINKERPOP with the default two label sets: the package cycle and the class cycle, none mixed
        graph = analyse(tmp.resolve("out5"), "detectors.smellDetectors=CD", "detectors.cd_detectionAlgorithms=TINKERPOP,TINKERPOP");
        // One smell holds packages only and the other classes only.
        assertEquals(Set.of(Set.of("a", "b"), Set.of("a.A", "b.B")),
                graph.getArchSmells().stream().map(ArchitecturalSmell::getAffectedComponentsNames).collect(Collectors.toSet()));
    }

    /**
     * Checks LAVAL's shape result on a ring of mutual dependencies, then its handling of a
     * self-loop inside a cycle.
     */
    @Test
    void ringsOfTinyCyclesAndSelfLoopsInCycleSearch() throws Exception {
        // A separate repository, so the shared project stays unchanged.
        Path shapes = tmp.resolve("shapes");
        // p, q, r and s form a ring of mutual dependencies
        for (String[] n : new String[][]{{"p", "q", "s"}, {"q", "p", "r"}, {"r", "q", "s"}, {"s", "r", "p"}}) {
            // Each class X in package x holds fields of its two ring neighbours, e.g. p.P holds
            // q.Q and s.S, so each neighbour pair depends both ways.
            write(shapes, "src/" + n[0] + "/" + n[0].toUpperCase() + ".java", "package " + n[0] + "; public class " + n[0].toUpperCase() + " { "
                    + n[1] + "." + n[1].toUpperCase() + " x; " + n[2] + "." + n[2].toUpperCase() + " y; }");
        }
        commit(shapes, "initial", new Date(1600000000000L));
        // LAVAL finds only the tiny cycles: a ring of them is one chain
        assertEquals(Set.of("CHAIN [p, q, r, s]", "CHAIN [p.P, q.Q, r.R, s.S]"),
                shapes(shapes, tmp.resolve("out6"), "detectors.cd_detectionAlgorithms=LAVAL,LAVAL"));

        // a vertex of a split component that depends on itself
        Graph g = TinkerGraph.open();
        // An in-memory graph: a triangle a -> b -> c -> a plus a self-loop on b.
        Vertex a = g.addVertex(T.label, "unit", "name", "a"), b = g.addVertex(T.label, "unit", "name", "b"), c = g.addVertex(T.label, "unit", "name", "c");
        a.addEdge("dependsOn", b);
        b.addEdge("dependsOn", c);
        c.addEdge("dependsOn", a);
        b.addEdge("dependsOn", b);
        // Searches only vertices labelled unit and edges labelled dependsOn.
        LavalShortestCycles laval = new LavalShortestCycles(Set.of("unit"), Set.of("dependsOn"));
        // Runs process in another thread and fails it if it has not returned after 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> laval.process(g));
        // Expects two cycles, the triangle and b alone; Set.copyOf makes each comparable
        // regardless of member order.
        assertEquals(Set.of(Set.of(a, b, c), Set.of(b)), laval.getDetectedCycles().stream().map(Set::copyOf).collect(Collectors.toSet()));
    }

    @Test
    void adaptiveThresholdsCutAtTheSparsestBinFromTheMedianUp() {
        // many repeated low values, then 2 to 9 once each: the cut stays at the median bin, 5
        List<Long> entries = Stream.concat(Stream.generate(() -> 1L).limit(20), Stream.iterate(2L, v -> v + 1).limit(8)).toList();
        // Thresholds for the TotDep metric, with the Java benchmark map read from resources.
        var thresholds = new LongAdaptiveThresholds(MetricThresholdMap.fromResources(ProgrammingLanguage.JAVA))
                .calculateAdaptiveThresholds("TotDep", entries);
        // Twenty 1s and then 2 to 9 once each give a LOW system threshold of 7.
        assertEquals(7L, thresholds.get(Threshold.Level.LOW).getSystem());
        // The HIGH cut lands on the largest entry, 9.
        assertEquals(9L, thresholds.get(Threshold.Level.HIGH).getSystem());
    }

    /**
     * The same failing project is run once with the default setting and once with failOnError.
     */
    @Test
    void failOnErrorStopsTheAnalysisAtAParsingError() throws Exception {
        // A repository with only a README gives the parser no Java sources.
        Path noSources = tmp.resolve("docs");
        write(noSources, "README.md", "no sources");
        commit(noSources, "initial", new Date(1600000000000L));

        // By default the failure is reported in the summary, with status FAILED and one exception,
        // instead of being thrown.
        AnalysisSummary summary = new Meltenia(new MapProjectRepository()).analyse(javaProject(noSources, tmp.resolve("out3")));
        assertEquals(AnalysisExitStatus.FAILED, summary.getExitStatus());
        assertEquals(1, summary.getExceptions().size());

        // A separate output folder keeps this run from reusing the first one's output.
        Project failing = javaProject(noSources, tmp.resolve("out4"));
        failing.getAnalysisConfiguration().setFailOnError(true);
        // With failOnError the facade throws AnalysisFailedException.
        assertThrows(AnalysisFailedException.class, () -> new Meltenia(new MapProjectRepository()).analyse(failing));
    }

    /**
     * Analyses the shared project with the given overrides.
     */
    private static DependencyGraph analyse(Path out, String... keys) throws Exception {
        return analyse(project, out, keys);
    }

    /**
     * Merges the caller's keys and then the output path into the default configuration, runs the
     * facade and returns the last version's graph.
     */
    private static DependencyGraph analyse(Path location, Path out, String... keys) throws Exception {
        Project p = javaProject(location, out);
        // The output path is appended after the caller's keys.
        p.setAnalysisConfiguration(ConfigUtils.merge(p.getAnalysisConfiguration(), Stream.concat(Stream.of(keys),
                Stream.of("output.outputDirPath=" + out)).toArray(String[]::new)));
        MapProjectRepository repository = new MapProjectRepository();
        // A fresh repository per call keeps graphs of earlier runs out of the lookup.
        assertEquals(AnalysisExitStatus.COMPLETED, new Meltenia(repository).analyse(p).getExitStatus());
        // orElseThrow fails the test when no graph was stored for the last version.
        return repository.loadDependencyGraph(p.getVersions().last()).orElseThrow();
    }

    /** The cycles found in the project at location, as "SHAPE [sorted names]". */
    private static Set<String> shapes(Path location, Path out, String... keys) throws Exception {
        // Forces CD as the only detector ahead of the extra keys, then renders each smell as its
        // shape plus sorted component names.
        return analyse(location, out, Stream.concat(Stream.of("detectors.smellDetectors=CD"), Stream.of(keys)).toArray(String[]::new))
                .getArchSmells().stream().map(s -> ((CDSmell) s).getShape() + " " + s.getAffectedComponentsNames().stream().sorted().toList())
                .collect(Collectors.toSet());
    }

    /**
     * The project is named after its folder, which also names its output subfolder.
     */
    private static Project javaProject(Path location, Path out) {
        Project p = new Project(location.getFileName().toString(), ProgrammingLanguage.JAVA,
                new ProjectLocation(location.toString(), null, null, null, null));
        // The output path is set here and again through merge in analyse.
        p.getAnalysisConfiguration().getOutput().setOutputDirPath(out.toString());
        return p;
    }

    private static List<String> header(Path out, String file) throws Exception {
        return List.of(Files.readAllLines(out.resolve("melteniaOutput/shop").resolve(file)).get(0).split(","));
    }
}
