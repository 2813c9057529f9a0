/*
 * Drives the entity tracker through a four-commit Git repository that `analyse` builds. It checks
 * the cycle smell's dynasty, renamed and moved classes, project-level technical debt values, the
 * results summary and the written files. `configuration` sets the version enumerator, the entity
 * tracker, a component similarity scorer and the output directory. `analyse` then runs the
 * analysis with a fresh MapProjectRepository, and `component`, `versionsOf` and `namesOf` read the
 * resulting temporal graph. Two more tests exercise TechnicalDebtMetrics and TemporalGraph
 * directly, without a repository.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.RepoFixtures;
import com.meltenia.data.conf.AlgorithmDescriptor;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.ComponentEntityNode;
import com.meltenia.data.graphs.temporal.EntityNode;
import com.meltenia.data.graphs.temporal.ProjectNode;
import com.meltenia.data.graphs.temporal.SmellEntityNode;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectResultsSummary;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.persistence.MapProjectRepository;
import com.meltenia.processors.metricsengine.project.TechnicalDebtMetrics;
import com.meltenia.processors.metricsengine.project.TechnicalDebtRatingResolver;
import com.meltenia.processors.utils.EmpiricalDistribution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.csv;
import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The entity tracker through the facade, over the four versions of a Git repository.
 */
class EntityTrackingTest {

    /**
     * A fresh directory per test holds the Git repository and the output.
     */
    @TempDir
    Path tmp;

    @Test
    void tracksComponentsAndSmellsAcrossVersions() throws Exception {
        // SAMPLE_RECENT with the DIFF_MATCH scorer. The rename assertions below expect it to join
        // Printer and PrinterImpl into one dynasty.
        AnalysisConfiguration configuration = configuration("SAMPLE_RECENT", "DIFF_MATCH");
        // These outputs are checked at the end of the test: the entity-tracking CSV, GraphML and
        // Gryo.
        configuration.getOutput().setWriteEntities(true);
        configuration.getOutput().setWriteTemporalGraph(true);
        configuration.getOutput().setWriteTemporalGraphGryo(true);
        // TechnicalDebt first, before TotalLinesOfCode, whose value its index per KLOC needs.
        List<AlgorithmDescriptor> projectMetrics = new ArrayList<>(configuration.getMetrics().getProjectMetrics());
        // The key is false only for TechnicalDebt, and false sorts before true, so TechnicalDebt
        // moves to the front. `List.sort` is stable, so the other metrics keep their relative
        // order.
        projectMetrics.sort(Comparator.comparing(d -> !d.getName().equals("TechnicalDebt")));
        configuration.getMetrics().setProjectMetrics(projectMetrics);
        Project project = analyse(configuration);
        // A list copy of the versions allows positional access: index 0 is v1 and index 3 is v4.
        List<Version> versions = List.copyOf(project.getVersions());

        // The cycle A <-> B: one dynasty, present in v2 and v3 only.
        List<? extends SmellEntityNode> cycles = project.getTemporalGraph().getAllSmells().stream()
                .filter(s -> s.getSmellType().equals("cyclicDep") && s.getAffectedComponentType().equals("UNIT")).toList();
        assertEquals(1, cycles.size());
        assertEquals(List.of(versions.get(1), versions.get(2)), versionsOf(cycles.get(0)));
        // The age equals the number of versions the dynasty spans, here two.
        assertEquals(2, cycles.get(0).getAge());

        // The renamed class continues the dynasty of Printer; Helper survives its package's move.
        assertEquals(List.of("core.Printer", "core.Printer", "core.PrinterImpl", "core.PrinterImpl"), namesOf(component(project, "core.PrinterImpl")));
        assertEquals(List.of("util.Helper", "util.Helper", "util.Helper", "tools.Helper"), namesOf(component(project, "tools.Helper")));

        // Technical debt of v2, which has the cycle, in a project of 2 KLOC.
        ProjectNode pn = project.getTemporalGraph().getProjectNode();
        Version v2 = versions.get(1);
        // Each read passes a default for a missing value. The defaults are 0 here, -1 where a
        // stored 0 must be told apart.
        long index = pn.value("TechnicalDebtIndexWeighted", v2, 0L);
        long loc = pn.value("TotalLinesOfCode", v2, 0L);
        // Big alone has 1500 field lines, so the total lines fall between 1500 and 2000.
        assertTrue(index > 0 && loc > 1500 && loc < 2000, index + " " + loc);
        long perKloc = pn.value("TechnicalDebtIndexPerKLOC", v2, 0L);
        // The index is divided by 2 KLOC and rounded half up. For example, an index of 101 gives
        // 50.5, then 51.
        assertEquals(Math.round(index / 2.0), perKloc);
        double score = pn.value("TechnicalDebtScore", v2, -1.0);
        // The score is one minus the bundled empirical distribution's CDF at the per-KLOC value.
        assertEquals(1.0 - EmpiricalDistribution.loadFromResources().cdf(perKloc), score, 1e-9);
        assertEquals(TechnicalDebtRatingResolver.loadFromResources().ratingOf(score), pn.value("TechnicalDebtRating", v2, ""));
        // The hours are the weighted index divided by 60.
        assertEquals(index / 60.0, pn.value("TechnicalDebtHours", v2, -1.0), 1e-9);
        // A and B, two of the seven components, carry the debt equally: 100 * (1 - 2 sd / sum) = 51.
        assertEquals(51L, pn.value("TechnicalDebtDispersion", v2, 0L));
        assertTrue(Set.of("core.A", "core.B").contains(pn.value("TechnicalDebtConcentrationName", v2, "")));
        assertEquals(1L, pn.value("NumOfSmells", v2, 0L));
        // The cycle is gone in v4, so its weighted index is 0. The -1 default would show a missing
        // value instead.
        assertEquals(0L, pn.value("TechnicalDebtIndexWeighted", versions.get(3), -1L));

        // The summary describes the last version.
        ProjectResultsSummary results = project.getResultsSummary();
        assertEquals(versions.get(3).getVersionId(), results.getUntilVersionId());
        // The LOC count is cast to long so its string matches the summary's digits without a
        // decimal point.
        assertEquals(String.valueOf((long) pn.value("TotalLinesOfCode", versions.get(3), 0L)), results.getLinesOfCode());
        assertEquals("0", results.getNumberOfSmells());
        // One history entry per version: 0 for v1, v2's index, v3's own value, and 0 again for v4.
        assertEquals(List.of("0", String.valueOf(index), String.valueOf((long) pn.value("TechnicalDebtIndexWeighted", versions.get(2), 0L)), "0"),
                List.of(results.getTechDebtIndexHistory()));

        Path out = tmp.resolve("out").resolve("melteniaOutput").resolve("shop");
        List<CSVRecord> metrics = csv(out.resolve("project-metrics.csv"));
        // One row per version. Row 1 is v2, the version with the cycle.
        assertEquals(4, metrics.size());
        assertEquals(String.valueOf(perKloc), metrics.get(1).get("TechnicalDebtIndexPerKLOC"));
        assertEquals("7", metrics.get(1).get("NumberOfComponents"));
        String printerId = component(project, "core.PrinterImpl").getId().toString();
        // v1 has no smell, and the columns still come from v2's cycle.
        assertEquals("cyclicDep", csv(out.resolve("smell-characteristics.csv")).get(0).get("smellType"));
        // The PrinterImpl dynasty's row shows age 4, one for each version, as Printer and then
        // PrinterImpl.
        assertEquals("4", csv(out.resolve("entity-tracking.csv")).stream().filter(r -> r.get("vertexId").equals(printerId)).findFirst().orElseThrow().get("entityAge"));
        // Both temporal graph files must exist and be non-empty.
        assertTrue(Files.size(out.resolve("temporal-graph.graphml")) > 0);
        assertTrue(Files.size(out.resolve("temporal-graph.gryo")) > 0);
    }

    @Test
    void exactMatchStartsANewDynastyForTheRenamedClass() throws Exception {
        // DATES_INTERVAL with EXACT_MATCH. The 29-day interval is expected to pick all four
        // commits as versions.
        AnalysisConfiguration configuration = configuration("DATES_INTERVAL", "EXACT_MATCH");
        configuration.getVersionEnum().setStartingDate("2023-01-01");
        configuration.getVersionEnum().setIntervalDays(29);
        // Gryo alone: no GraphML output has stripped the tracked objects before it.
        configuration.getOutput().setWriteTemporalGraphGryo(true);
        Project project = analyse(configuration);

        assertEquals(4, project.getVersions().size());
        // The unchanged A stays one dynasty across all four versions.
        assertEquals(List.of("core.A", "core.A", "core.A", "core.A"), namesOf(component(project, "core.A")));
        // Under exact matching, the rename ends Printer's dynasty after two versions and starts a
        // separate PrinterImpl dynasty for the last two.
        assertEquals(List.of("core.Printer", "core.Printer"), namesOf(component(project, "core.Printer")));
        assertEquals(List.of("core.PrinterImpl", "core.PrinterImpl"), namesOf(component(project, "core.PrinterImpl")));
        assertTrue(Files.size(tmp.resolve("out/melteniaOutput/shop/temporal-graph.gryo")) > 0);
    }

    /**
     * With one smell on one component there is no spread, so dispersion takes its default of 0.
     * Concentration names that component, the container "core".
     */
    @Test
    void dispersionOfTheDebtOfASingleComponentIsTheDefault() {
        DependencyGraph graph = new DependencyGraph();
        // Only the smell's ATDI_WEIGHTED property is set, on a smell attached to the single
        // container.
        GCSmell.newInstance(graph, graph.addContainer("core", "/core")).setProperty("ATDI_WEIGHTED", 5.0);
        Version version = new Version("v1", 1L, "2024-01-01");
        version.setDependencyGraph(graph);
        TemporalGraph temporalGraph = new TemporalGraph();
        temporalGraph.setVersion(version);
        // The metrics run directly on a temporal graph holding just this version, with no analysis
        // facade.
        new TechnicalDebtMetrics().process(temporalGraph);
        assertEquals(0L, temporalGraph.getProjectNode().value("TechnicalDebtDispersion", version, -1L));
        assertEquals("core", temporalGraph.getProjectNode().value("TechnicalDebtConcentrationName", version, ""));
    }

    @Test
    void entitiesIncludeDynastiesStartedAfterTheLastRead() {
        DependencyGraph g = new DependencyGraph();
        TemporalGraph tg = new TemporalGraph();
        tg.setVersion(new Version("v1", 1));
        tg.newDynasty(g.addUnit("core.A", "A.java"));
        // The first read sees only the dynasty started so far.
        assertEquals(1, tg.getAllEntities().size());
        // This dynasty is started after `getAllEntities` has been read once.
        tg.newDynasty(g.addUnit("core.B", "B.java"));
        // setVersion reads the smells and components again, clearing their flags
        tg.setVersion(new Version("v2", 2));
        assertEquals(2, tg.getAllEntities().size());
    }

    /**
     * Four commits, 30 days apart: the cycle A <-> B appears in the second and is gone in the
     * fourth; Printer is renamed in the third; the package util moves to tools in the fourth.
     */
    private Project analyse(AnalysisConfiguration configuration) throws Exception {
        Path repo = tmp.resolve("shop");
        Path src = repo.resolve("src");
        // One day in milliseconds. The commits are 0, 30, 60 and 90 days after the first
        // timestamp.
        long day = 24 * 3600 * 1000L;
        StringBuilder big = new StringBuilder("package core; public class Big {");
        // 1500 single-field lines in Big lift the total lines past the 1500 that the LOC check
        // expects.
        for (int i = 0; i < 1500; i++) big.append("\n int f").append(i).append(';');
        write(src, "core/Big.java", big.append("\n}\n").toString());
        // In v1 only A refers to B. B gains the reference back to A in v2 and loses it again in
        // v4.
        write(src, "core/A.java", "package core; public class A { B b; }\n");
        write(src, "core/B.java", "package core; public class B { }\n");
        write(src, "core/Printer.java", body("core", "Printer"));
        write(src, "util/Helper.java", body("util", "Helper"));
        commit(repo, "v1", new Date(1700000000000L));
        write(src, "core/B.java", "package core; public class B { A a; }\n");
        commit(repo, "v2: cycle", new Date(1700000000000L + 30 * day));
        // Deleting Printer and adding PrinterImpl with the same body except the names makes the
        // third commit a rename.
        Files.delete(repo.resolve("src/core/Printer.java"));
        write(src, "core/PrinterImpl.java", body("core", "PrinterImpl"));
        commit(repo, "v3: rename", new Date(1700000000000L + 60 * day));
        write(src, "core/B.java", "package core; public class B { }\n");
        // Helper moves from util to tools with the same body apart from the package name.
        Files.delete(repo.resolve("src/util/Helper.java"));
        write(src, "tools/Helper.java", body("tools", "Helper"));
        commit(repo, "v4: no cycle, moved package", new Date(1700000000000L + 90 * day));

        // The four commits are expected to give four analysed versions.
        return RepoFixtures.analyse(repo, configuration, new MapProjectRepository(), 4);
    }

    private AnalysisConfiguration configuration(String versionEnumerator, String componentScorer) {
        AnalysisConfiguration configuration = new AnalysisConfiguration();
        configuration.getVersionEnum().setVersionEnumerator(Algorithms.fromName(versionEnumerator));
        configuration.getTracker().setTracker(Algorithms.fromName("ENTITY_TRACKER"));
        configuration.getTracker().setComponentSimilarityScorer(Algorithms.fromName(componentScorer));
        configuration.getOutput().setOutputDirPath(tmp.resolve("out").toString());
        return configuration;
    }

    private static ComponentEntityNode component(Project project, String name) {
        // Matches on the latest instant's name and throws NoSuchElementException if no component
        // has that name.
        return project.getTemporalGraph().getAllComponents().stream()
                .filter(c -> c.getLastInstant().map(i -> name.equals(i.getProperty("name"))).orElse(false)).findFirst().orElseThrow();
    }

    private static List<Version> versionsOf(EntityNode<?> entity) {
        // The instants are sorted, so the versions come out in order.
        return entity.getAllInstantsSorted().stream().map(i -> i.getVersion()).collect(Collectors.toList());
    }

    private static List<Object> namesOf(EntityNode<?> entity) {
        return entity.getAllInstantsSorted().stream().map(i -> i.getProperty("name")).collect(Collectors.toList());
    }

    /** Long enough for Git to see a moved or renamed file as a rename. */
    private static String body(String pkg, String name) {
        // Every generated class refers to core.A, giving each one a dependency besides its own
        // fields.
        return "package " + pkg + ";\npublic class " + name + " {\n  core.A a;\n  int pages;\n  int copies;\n  String title;\n  String author;\n"
                + "  void print() { pages++; }\n  void copy() { copies++; }\n  void reset() { pages = 0; copies = 0; }\n}\n";
    }
}
