/*
 * Checks dependency graphs built through language servers from two-commit Git repositories, one in
 * Python and one in C#, and checks that a parser's post-processors run on each build. `analyse`
 * runs the analysis from a YAML configuration and returns the output directory. For every version
 * it also records the hierarchy edges of the stored dependency graph in the shared `hierarchy`
 * map. `assertOutputs` reads that map, so it must run after `analyse`. It then compares the
 * component, dependency and smell CSVs, grouped by version index through `perVersion`, with the
 * expected sets for versions 1 and 2.
 */
package com.meltenia.parser.ls;

import com.meltenia.RepoFixtures;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.NewGraphBuilder;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.EmptySourceCodeParser;
import com.meltenia.persistence.MapProjectRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.csv;
import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Python and C# projects kept in Git, analysed over two versions through the facade with the language servers that the
 * wrapper starts itself: pyright (on PATH) and the C# stand-in in stubs/csharp-ls.
 */
class LanguageServerAnalysisTest {

    /**
     * JUnit gives each test a fresh directory. The repository, the copied descriptor and the
     * analysis output all live under it.
     */
    @TempDir
    Path tmp;

    /** The hierarchy edges of each version's graph, by version index. */
    private final Map<Long, Set<String>> hierarchy = new HashMap<>();

    /**
     * The first commit holds three modules, where service and helpers import each other. The
     * second commit adds a module whose class extends Base.
     */
    @Test
    void analysesAPythonProjectThroughPyright() throws Exception {
        // The folder name matches the last element of the output path that `analyse` returns.
        Path repo = tmp.resolve("shop");
        write(repo, "shop/core/models.py", """
                class Base:
                    def describe(self):
                        return "base"


                class Item(Base):
                    def describe(self):
                        return Base.describe(self) + "item"
                """);
        // `service` imports `fmt` from `helpers`, and `helpers` imports `total` from `service`.
        // This gives the two-way module_body dependency expected in both versions' cycles.
        write(repo, "shop/core/service.py", """
                from shop.core.models import Item
                from shop.util.helpers import fmt


                def run():
                    return fmt(Item())


                def total(text):
                    return text
                """);
        write(repo, "shop/util/helpers.py", """
                from shop.core.service import total


                def fmt(item):
                    return total(item.describe())
                """);
        // The fixed timestamps put the two commits in a known order, the second 100000000 ms after
        // the first.
        commit(repo, "first", new Date(1700000000000L));
        write(repo, "shop/util/report.py", """
                from shop.core.models import Base


                class Report(Base):
                    pass
                """);
        commit(repo, "second", new Date(1700100000000L));

        // An empty descriptor is passed here, so no descriptor file is named for the Python run.
        Path out = analyse(repo, "PYTHON", "");
        // Each module counts as a unit, and so does its module_body, next to its classes.
        Set<String> units1 = Set.of("shop.core.models", "shop.core.models.Base", "shop.core.models.Item", "shop.core.models.module_body",
                "shop.core.service", "shop.core.service.module_body", "shop.util.helpers", "shop.util.helpers.module_body");
        // Item -> Base: two uses (one of them the class header, dropped as redundant with the hierarchy edge) and a call
        Set<String> dependencies1 = Set.of("shop.core.models.Item > shop.core.models.Base 2",
                "shop.core.service.module_body > shop.core.models.Item 2",
                "shop.core.service.module_body > shop.util.helpers.module_body 1",
                "shop.util.helpers.module_body > shop.core.service.module_body 1");
        // The arguments come in pairs, version 1 then version 2. Version 2 adds the report units,
        // Report's dependency on Base and its isChildOf edge. The cycles are the same for both
        // versions.
        assertOutputs(out, Set.of("shop.core", "shop.util"),
                units1, plus(units1, "shop.util.report", "shop.util.report.Report", "shop.util.report.module_body"),
                dependencies1, plus(dependencies1, "shop.util.report.module_body > shop.core.models.Base 1"),
                Set.of("shop.core.models.Item isChildOf shop.core.models.Base"),
                Set.of("shop.core.models.Item isChildOf shop.core.models.Base", "shop.util.report.Report isChildOf shop.core.models.Base"),
                Set.of("shop.core.service.module_body, shop.util.helpers.module_body", "shop.core, shop.util"));
    }

    /**
     * The interface and Wallet use block-scoped namespaces, and Card uses a file-scoped one. Card
     * and Wallet refer to each other, and the second commit adds an implementation and a subclass.
     */
    @Test
    void analysesACSharpProjectThroughTheStandIn() throws Exception {
        Path repo = tmp.resolve("shop");
        write(repo, "Payments/IPayment.cs", """
                namespace Shop.Payments
                {
                    public interface IPayment
                    {
                        decimal Pay(decimal amount);
                    }
                }
                """);
        // Card reaches Wallet through `using Shop.Accounts` and a field, a constructor parameter
        // and a call. The expected Card > Wallet row lists 3 locations.
        write(repo, "Payments/Card.cs", """
                using Shop.Accounts;

                namespace Shop.Payments;

                public class Card : IPayment
                {
                    private readonly Wallet wallet;

                    public Card(Wallet wallet)
                    {
                        this.wallet = wallet;
                    }

                    public decimal Pay(decimal amount)
                    {
                        return wallet.Withdraw(amount);
                    }
                }
                """);
        write(repo, "Accounts/Wallet.cs", """
                using Shop.Payments;

                namespace Shop.Accounts
                {
                    public class Wallet
                    {
                        public decimal Balance { get; private set; }

                        public decimal Withdraw(decimal amount)
                        {
                            Balance -= amount;
                            return amount;
                        }

                        public IPayment CardFor() => new Card(this);
                    }
                }
                """);
        // Shop.Payments and Shop.Accounts are declared apart from Shop, yet named after it
        write(repo, "Currency.cs", "namespace Shop { public enum Currency { Eur, Usd } }");
        commit(repo, "first", new Date(1700000000000L));
        // GiftCard names Wallet by its fully qualified name, with no `using`. It still yields the
        // one-location GiftCard > Wallet dependency expected in version 2.
        write(repo, "Payments/Cash.cs", """
                namespace Shop.Payments
                {
                    public class Cash : IPayment
                    {
                        public decimal Pay(decimal amount) => amount;
                    }

                    public class GiftCard : Card
                    {
                        public GiftCard(Shop.Accounts.Wallet wallet) : base(wallet) { }
                    }
                }
                """);
        commit(repo, "second", new Date(1700100000000L));

        // The stub descriptor is copied into the temporary directory. `String.replace` swaps every
        // CLONE for the absolute working directory, so paths in the copy do not depend on where
        // the analysis runs.
        Path descriptor = tmp.resolve("language-servers.yml");
        Files.writeString(descriptor, Files.readString(Path.of("stubs/csharp-ls/language-servers.yml"))
                .replace("CLONE", Path.of("").toAbsolutePath().toString()));
        Path out = analyse(repo, "CSHARP", descriptor.toString());
        // Only types are units here. The namespaces Shop, Shop.Payments and Shop.Accounts appear
        // as containers instead.
        Set<String> units1 = Set.of("Shop.Payments.IPayment", "Shop.Payments.Card", "Shop.Accounts.Wallet", "Shop.Currency");
        Set<String> dependencies1 = Set.of("Shop.Payments.Card > Shop.Accounts.Wallet 3",
                "Shop.Accounts.Wallet > Shop.Payments.Card 2", "Shop.Accounts.Wallet > Shop.Payments.IPayment 1");
        // A C# class implementing an interface is expected as isImplementationOf, and a class
        // extending a class as isChildOf.
        Set<String> hierarchy1 = Set.of("Shop.Payments.Card isImplementationOf Shop.Payments.IPayment");
        assertOutputs(out, Set.of("Shop", "Shop.Payments", "Shop.Accounts"),
                units1, plus(units1, "Shop.Payments.Cash", "Shop.Payments.GiftCard"),
                dependencies1, plus(dependencies1, "Shop.Payments.GiftCard > Shop.Accounts.Wallet 1"),
                hierarchy1, plus(hierarchy1, "Shop.Payments.Cash isImplementationOf Shop.Payments.IPayment",
                        "Shop.Payments.GiftCard isChildOf Shop.Payments.Card"),
                Set.of("Shop.Accounts.Wallet, Shop.Payments.Card", "Shop.Accounts, Shop.Payments"));
    }

    /**
     * The builder gets a parser whose only post-processor appends each graph it receives to
     * `processed`.
     */
    @Test
    void runsTheParsersPostProcessorsOncePerBuild() throws Exception {
        List<DependencyGraph> processed = new ArrayList<>();
        NewGraphBuilder builder = new NewGraphBuilder(new EmptySourceCodeParser() {
            @Override
            public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
                return List.of(processed::add);
            }
        });
        // The empty file only gives each build a source file to run over.
        Path file = Files.writeString(tmp.resolve("a.py"), "");
        builder.buildGraphFromSourceFiles(Set.of(tmp), Set.of(file));
        builder.buildGraphFromSourceFiles(Set.of(tmp), Set.of(file));
        // Two builds over the same file must give two calls. A count of 2 means one
        // post-processing run per build.
        assertEquals(2, processed.size());
    }

    /**
     * Checks the outputs of version 1 and version 2 (a pair of arguments each); both versions have the same containers and
     * cycles.
     */
    private void assertOutputs(Path out, Set<String> containers, Set<String> units1, Set<String> units2,
                               Set<String> dependencies1, Set<String> dependencies2, Set<String> hierarchy1, Set<String> hierarchy2,
                               Set<String> cycles) throws IOException {
        // Containers and units share one CSV and are told apart by the vertexLabel column.
        Path components = out.resolve("component-metrics.csv");
        // The keys are strings because `versionIndex` is read as CSV text. The `hierarchy` map is
        // keyed by Long, because `analyse` fills it from `getVersionIndex`.
        assertEquals(Map.of("1", containers, "2", containers), perVersion(components, "vertexLabel", "container", r -> r.get("name")));
        assertEquals(Map.of("1", units1, "2", units2), perVersion(components, "vertexLabel", "unit", r -> r.get("name")));
        // Each dependency becomes "from > to n", where n is the number of ';'-separated entries in
        // LocationList. For example, "a;b" gives 2. A value with no ';' gives 1, and so does an
        // empty one, since splitting "" yields one element.
        assertEquals(Map.of("1", dependencies1, "2", dependencies2), perVersion(out.resolve("component-dependencies.csv"),
                "edgeLabel", "dependsOn", r -> r.get("from") + " > " + r.get("to") + " " + r.get("LocationList").split(";").length));
        assertEquals(Map.of(1L, hierarchy1, 2L, hierarchy2), hierarchy);
        // The brackets are stripped, and the elements are split, sorted and rejoined, so their
        // order in the file does not matter. For example, "[shop.util, shop.core]" becomes
        // "shop.core, shop.util".
        assertEquals(Map.of("1", cycles, "2", cycles), perVersion(out.resolve("smell-characteristics.csv"), "smellType", "cyclicDep",
                r -> Stream.of(r.get("AffectedElements").replaceAll("[\\[\\]]", "").split(", ")).sorted().collect(Collectors.joining(", "))));
    }

    private Path analyse(Path repo, String language, String descriptor) throws Exception {
        // The descriptor and the output path are placed inside single quotes in the inline YAML.
        // `writeDependency` asks for the dependency output that `assertOutputs` reads.
        AnalysisConfiguration configuration = AnalysisConfiguration.fromYAML(
                "parser: {programmingLanguage: " + language + ", langServersDescriptor: '" + descriptor + "'}\n"
                + "versionEnum: {versionEnumerator: SAMPLE_RECENT}\n"
                + "output: {outputDirPath: '" + tmp.resolve("out") + "', writeDependency: true}\n");
        // The in-memory repository keeps the graphs after the analysis, so each version's
        // dependency graph can be loaded below.
        MapProjectRepository repository = new MapProjectRepository();
        for (Version version : RepoFixtures.analyse(repo, configuration, repository, 2).getVersions()) {
            // Each edge is encoded as "child label parent", and a repeated version index
            // overwrites the earlier entry. `orElseThrow` fails the test if a version has no
            // stored graph.
            hierarchy.put(version.getVersionIndex(), repository.loadDependencyGraph(version).orElseThrow().getHierarchyEdges().stream()
                    .map(e -> e.getChildren().getName() + " " + e.getLabel() + " " + e.getParent().getName()).collect(Collectors.toSet()));
        }
        return tmp.resolve("out").resolve("melteniaOutput").resolve("shop");
    }

    /**
     * Keeps the rows whose `column` equals `value`, groups them by versionIndex and maps each row
     * through `cell` into a set, so duplicate cells collapse. A version with no matching row is
     * absent from the map, not mapped to an empty set.
     */
    private static Map<String, Set<String>> perVersion(Path file, String column, String value, Function<CSVRecord, String> cell) throws IOException {
        return csv(file).stream().filter(r -> r.get(column).equals(value)).collect(Collectors.groupingBy(r -> r.get("versionIndex"),
                Collectors.mapping(cell, Collectors.toSet())));
    }

    /**
     * Returns the union as a new set, and duplicates among the added strings vanish.
     */
    private static Set<String> plus(Set<String> set, String... more) {
        return Stream.concat(set.stream(), Stream.of(more)).collect(Collectors.toSet());
    }
}
