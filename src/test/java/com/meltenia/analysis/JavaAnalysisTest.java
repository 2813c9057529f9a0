package com.meltenia.analysis;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.UDSmell;
import com.meltenia.parser.java.JavaSourceCodeParser;
import com.meltenia.parser.java.springbeans.BeansMap;
import com.meltenia.parser.java.springbeans.SpringBeanDependencyInjectionProcessor;
import com.meltenia.persistence.MapProjectRepository;
import com.meltenia.processors.metricsengine.characteristics.MeanContainmentTreeDistance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.meltenia.RepoFixtures.analyse;
import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.csv;
import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The library's main job: a Java project kept in Git, analysed through the facade on the default
 * configuration, with every output switched on.
 */
class JavaAnalysisTest {

    @TempDir
    Path tmp;

    @Test
    void analysesAJavaProjectThroughTheFacade() throws Exception {
        Path repo = tmp.resolve("shop");
        Path src = repo.resolve("src");
        // A <-> B is a class cycle, and through Helper -> B the packages core and util form one too.
        write(src, "core/A.java", "package core; import util.Helper; public class A { B b; Helper h; }\n");
        write(src, "core/B.java", "package core; public class B { A a; }\n");
        write(src, "util/Helper.java", "package util; import core.B; public class Helper { B b; }\n");
        // Hub is used by 16 classes and uses 16 others, past the hub-like benchmark of 30.
        StringBuilder hub = new StringBuilder("package hub; public class Hub {");
        for (int i = 0; i < 16; i++) {
            write(src, "users/User" + i + ".java", "package users; public class User" + i + " { hub.Hub hub; }\n");
            write(src, "lib/parts/Part" + i + ".java", "package lib.parts; public class Part" + i + " { }\n");
            hub.append(" lib.parts.Part").append(i).append(" p").append(i).append(';');
        }
        write(src, "hub/Hub.java", hub.append(" }\n").toString());
        commit(repo, "first", new Date(1700000000000L));

        AnalysisConfiguration configuration = new AnalysisConfiguration();
        configuration.getOutput().setOutputDirPath(tmp.resolve("out").toString());
        configuration.getOutput().setWriteMembership(true);
        configuration.getOutput().setWriteDependency(true);
        configuration.getOutput().setWriteDependencyGraph(true);
        configuration.getOutput().setWriteDependencyGraphGryo(true);
        analyse(repo, configuration, new MapProjectRepository(), 1);

        Path out = tmp.resolve("out").resolve("melteniaOutput").resolve("shop");

        Map<String, CSVRecord> smells = csv(out.resolve("smell-characteristics.csv")).stream()
                .collect(Collectors.toMap(r -> r.get("smellType") + " " + (r.get("smellType").equals("hubLikeDep") ? r.get("CentralComponent") : r.get("AffectedElements")), r -> r));
        assertTrue(smells.containsKey("cyclicDep [core.B, core.A]") || smells.containsKey("cyclicDep [core.A, core.B]"), smells.keySet()::toString);
        assertTrue(smells.containsKey("cyclicDep [core, util]") || smells.containsKey("cyclicDep [util, core]"), smells.keySet()::toString);
        assertTrue(smells.containsKey("hubLikeDep hub.Hub"), smells.keySet()::toString);
        // The severity model and both index calculators ran on every smell.
        smells.values().forEach(s -> {
            assertTrue(Double.parseDouble(s.get("Severity")) > 0, s::toString);
            assertTrue(Double.parseDouble(s.get("ATDI")) > 0, s::toString);
        });
        // The three weighted PageRanks differ from the third decimal digit on, so they rank apart.
        assertEquals(Set.of("1", "2", "3"), smells.values().stream().map(s -> s.get("PageRankWeightedRanking")).collect(Collectors.toSet()));
        // A and B share their package: no distance between them.
        assertEquals("0.0", smells.values().stream().filter(s -> s.get("AffectedElements").contains("core.A")).findFirst().orElseThrow().get("MeanContTreeDistance"));

        Map<String, CSVRecord> components = csv(out.resolve("component-metrics.csv")).stream()
                .collect(Collectors.toMap(r -> r.get("name"), r -> r));
        assertEquals("16", components.get("hub.Hub").get("FanIn"));
        assertEquals("16", components.get("hub.Hub").get("FanOut"));
        assertEquals("1", components.get("core.B").get("LinesOfCode"));
        // lib holds no classes of its own, only lib.parts
        assertEquals(0.0, Double.parseDouble(components.get("lib").get("InstabilityMetric")));

        assertTrue(csv(out.resolve("component-dependencies.csv")).stream()
                .anyMatch(r -> r.get("from").equals("core.A") && r.get("to").equals("util.Helper")));
        assertTrue(csv(out.resolve("component-membership.csv")).stream()
                .anyMatch(r -> r.get("edgeLabel").equals("belongsTo")));
        try (Stream<Path> files = Files.list(out)) {
            List<String> graphs = files.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("dependency-graph-1_")).sorted().toList();
            assertEquals(2, graphs.size(), graphs::toString);
            assertTrue(graphs.get(0).endsWith(".graphml") && graphs.get(1).endsWith(".gryo"));
            assertTrue(Files.size(out.resolve(graphs.get(1))) > 0);
        }
    }

    @Test
    void minesSpringBeansOfEachVersionWithOneProcessor() throws Exception {
        Path src = tmp.resolve("shop");
        write(src, "core/Cart.java", "package core; public class Cart { }\n");
        JavaSourceCodeParser parser = new JavaSourceCodeParser();
        parser.parse(Set.of(src), Set.of(src.resolve("core/Cart.java")));
        SpringBeanDependencyInjectionProcessor processor = new SpringBeanDependencyInjectionProcessor(new BeansMap(List.of()), parser);
        Project project = new Project("shop", ProgrammingLanguage.JAVA, new ProjectLocation(src.toString(), null, null, null, null));
        processor.process(project, new Version("v1", 1L), new DependencyGraph());
        processor.process(project, new Version("v2", 2L), new DependencyGraph());
        assertTrue(processor.getBeansMap().isEmpty());
    }

    @Test
    void measuresDistancesInTheContainmentTree() {
        DependencyGraph graph = new DependencyGraph();
        // a holds a.x and a.y, and a.x holds a.x.z; b, holding b.q, is a second root.
        List<Container> c = Stream.of("a", "a.x", "a.y", "a.x.z", "b", "b.q").map(n -> graph.addContainer(n, "/" + n)).toList();
        c.get(0).putComponents(c.get(1), c.get(2));
        c.get(1).putComponent(c.get(3));
        c.get(4).putComponent(c.get(5));
        for (int[] pair : new int[][]{{1, 2}, {1, 3}, {2, 3}, {4, 0}, {4, 1}, {1, 5}}) {
            CDSmell.newInstance(graph, CDSmell.Shape.TINY, c.get(pair[0]), c.get(pair[1]));
        }
        new MeanContainmentTreeDistance().process(graph);
        // Containers without a common ancestor are 0 apart.
        assertEquals(List.of(2.0, 1.0, 3.0, 0.0, 0.0, 0.0),
                graph.getArchSmells().stream().map(s -> s.getProperty("MeanContTreeDistance")).toList());
    }

    @Test
    void graphElementsAndSmellsKeepTheirContracts() {
        DependencyGraph g = new DependencyGraph();
        Unit a = g.addUnit("core.A", "A.java");
        Unit b = g.addUnit("core.B", "B.java");
        Unit c = g.addUnit("core.C", "C.java");
        DependencyEdge ab = a.addDependency(b);
        b.addDependency(c);
        c.addDependency(a);
        // A parallel edge with another weight is equal, so it hashes alike.
        DependencyEdge parallel = g.addFramedEdge(a, b, "dependsOn", DependencyEdge.class);
        parallel.setWeight(5);
        assertEquals(ab, parallel);
        assertEquals(1, new HashSet<>(List.of(ab, parallel)).size());

        // A container read through getAllContainers alone still shows in the components.
        assertEquals(3, g.getAllComponents().size());
        Container core = g.addContainer("core", "core");
        Container util = g.addContainer("util", "util");
        g.getAllContainers();
        assertEquals(5, g.getAllComponents().size());

        // Two smells of one type and shape over the same components are equal and hash alike.
        CDSmell cycle = CDSmell.newInstance(g, CDSmell.Shape.CIRCLE, a, b, c);
        assertEquals(1, new HashSet<>(List.of(cycle, CDSmell.newInstance(g, CDSmell.Shape.CIRCLE, a, b, c))).size());
        // Listed in this order, no edge leads from one component back to the one before it, so
        // none is found; asking again finds none either.
        assertEquals(List.of(), cycle.getEdgesCreatingTheCycle());
        assertEquals(List.of(), cycle.getEdgesCreatingTheCycle());

        assertEquals(1, UDSmell.newInstance(g, core, util).getNumberOfLessStableElements());
    }

    @Test
    void typesWithTheSameSimpleNameKeepTheirOwnDependencies() throws Exception {
        Path repo = tmp.resolve("ring");
        // p, q, r and s each hold a class C and form a ring; p.C and r.C differ only in their package
        for (String[] n : new String[][]{{"p", "q", "s"}, {"q", "p", "r"}, {"r", "q", "s"}, {"s", "r", "p"}}) {
            write(repo.resolve("src"), n[0] + "/C.java", "package " + n[0] + "; public class C { " + n[1] + ".C x; " + n[2] + ".C y; }\n");
        }
        commit(repo, "first", new Date(1700000000000L));
        AnalysisConfiguration configuration = new AnalysisConfiguration();
        configuration.getOutput().setOutputDirPath(tmp.resolve("out").toString());
        configuration.getOutput().setWriteDependency(true);
        analyse(repo, configuration, new MapProjectRepository(), 1);
        assertEquals(Set.of("p.C q.C", "p.C s.C", "q.C p.C", "q.C r.C", "r.C q.C", "r.C s.C", "s.C r.C", "s.C p.C"),
                csv(tmp.resolve("out/melteniaOutput/ring/component-dependencies.csv")).stream()
                        .filter(r -> r.get("to").endsWith(".C")).map(r -> r.get("from") + " " + r.get("to")).collect(Collectors.toSet()));
    }
}
