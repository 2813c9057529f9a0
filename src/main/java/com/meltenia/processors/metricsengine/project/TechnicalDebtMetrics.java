/*
 * Computes project-level technical debt figures for the current version of a temporal graph and
 * stores them as instant properties on the project node. process records the project's programming
 * language before delegating, so hour conversions use that language. processInternal first
 * rebuilds the per-component weighted index list. The dispersion and concentration steps then read
 * that list, so that call must stay first. The weighted index per KLOC becomes a score through the
 * injected empirical distribution, and the score becomes a rating; calculate itself only returns
 * the default.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.processors.metricsengine.MetricCalculationException;
import com.meltenia.processors.utils.EmpiricalDistribution;
import com.google.common.math.Stats;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@MelteniaStrategyAlgorithm(name= TechnicalDebtMetrics.NAME, type= MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
        fullName = "Technical Debt Index")

public class TechnicalDebtMetrics extends AbstractProjectMetric<Long> {

    public final static String NAME = "TechnicalDebt";
    public final static String INDEX_W = "TechnicalDebtIndexWeighted";
    public final static String INDEX_F = "TechnicalDebtIndexFull";
    public final static String HOURS_W = "TechnicalDebtHours";
    public final static String HOURS_F = "TechnicalDebtHoursFull";
    public final static String SPREAD = "TechnicalDebtSpread";
    public final static String DISPERSION = "TechnicalDebtDispersion";
    public final static String CONCENTRATION_NAME = "TechnicalDebtConcentrationName";

    public final static String SCORE = "TechnicalDebtScore";
    public final static String RATING = "TechnicalDebtRating";
    
    /**
     * Key for the weighted index divided by whole KLOC, also used as the input to the score.
     */
    private static final String INDEX_W_KLOC = "TechnicalDebtIndexPerKLOC";

    private final TechnicalDebtTimeConverter timeConverter;
    private final EmpiricalDistribution ecdf;
    private final TechnicalDebtRatingResolver ratingResolver;

    /**
     * Weighted index per component, in the order of getAllComponents. It is filled by
     * calculateComponentsATDI and shared with techDebtDispersion and
     * techDebtConcentrationComponent.
     */
    private List<Double> componentsATDI;
    /**
     * Stays JAVA until process assigns the project's own language.
     */
    private ProgrammingLanguage programmingLanguage = ProgrammingLanguage.JAVA;

    /**
     * Create a TechnicalDebtMetrics processor that uses a one-to-one time conversion, an empty score distribution
     * and no technical debt ratings.
     */
    public TechnicalDebtMetrics() {
        this(TechnicalDebtTimeConverter.oneToOne(), EmpiricalDistribution.empty(), TechnicalDebtRatingResolver.empty());
    }

    @Inject
    public TechnicalDebtMetrics(@Named("techDebtIndexToTimeConverter") TechnicalDebtTimeConverter timeConverter, @Named("techDebtScoreECDF") EmpiricalDistribution ecdf, TechnicalDebtRatingResolver ratingResolver) {
        super(NAME, 0L);
        this.timeConverter = timeConverter;
        this.ecdf = ecdf;
        this.ratingResolver = ratingResolver;
    }

    @Override
    public void process(Project artefact) {
        // Assigned before super.process, so any hour conversion during that call uses this
        // project's language rather than the previous one.
        programmingLanguage = artefact.getProgrammingLanguage();
        super.process(artefact);
    }

    @Override
    protected void processInternal(TemporalGraph graph) throws MetricCalculationException {

        // Must run before the dispersion and concentration steps below, which read the list this
        // call builds.
        calculateComponentsATDI(graph);

        // Each smell value is truncated to a long before summing, so values 2.9 and 3.9 give 5
        // rather than 6.8.
        final List<Long> tdStream = graph.getCurrentVersionSmellValues("ATDI_WEIGHTED", Double.class)
                .map(Double::longValue).collect(Collectors.toList());

        Stats tdStats = Stats.of(tdStream);

        long indexWeighted = Double.valueOf(tdStats.sum()).longValue();
        double hoursWeighted = indexToHours(indexWeighted);

        // The full index uses the unweighted ATDI values, also truncated per smell.
        long indexFull = graph.getCurrentVersionSmellValues("ATDI", Double.class).mapToLong(Double::longValue).sum();
        double hoursFull = indexToHours(indexFull);

        long tdCoverage = techDebtCoverage(graph);

        long tdDispersion = techDebtDispersion(graph);

        // Falls back to an empty string when no component can be matched.
        String tdConcentCompon = Optional.ofNullable(techDebtConcentrationComponent(graph)).map(Component::getName).orElse("");

        long indexWeightedPerKLOC = calculateTDWeightedPerKLOC(graph, indexWeighted);
        // Higher debt per KLOC gives a lower score. For example, if the distribution puts 70% of
        // its mass at or below the value, the score is 0.3.
        double indexScore = 1.0 - ecdf.cdf(indexWeightedPerKLOC);
        // Null when no rating threshold reaches the score, as happens with the empty resolver.
        String indexRating = ratingResolver.ratingOf(indexScore);

        graph.getProjectNode().setInstantProperty(INDEX_W, indexWeighted);
        graph.getProjectNode().setInstantProperty(HOURS_W, hoursWeighted);
        graph.getProjectNode().setInstantProperty(INDEX_F, indexFull);
        graph.getProjectNode().setInstantProperty(HOURS_F, hoursFull);
        graph.getProjectNode().setInstantProperty(SPREAD, tdCoverage);
        graph.getProjectNode().setInstantProperty(DISPERSION, tdDispersion);
        graph.getProjectNode().setInstantProperty(CONCENTRATION_NAME, tdConcentCompon);
        graph.getProjectNode().setInstantProperty(INDEX_W_KLOC, indexWeightedPerKLOC);
        graph.getProjectNode().setInstantProperty(SCORE, indexScore);
        graph.getProjectNode().setInstantProperty(RATING, indexRating);
    }

    /**
     * Lines of code are rounded up to whole KLOC. For example, 12,345 LOC gives 13 KLOC, and an
     * index of 260 gives 20. The lines of code are counted here, so the result does not depend on
     * whether TotalLinesOfCode has already run on this instant.
     */
    private long calculateTDWeightedPerKLOC(TemporalGraph graph, long tdIndexWeighted) throws MetricCalculationException {
        long totalLinesOfCode = new TotalLinesOfCode().calculate(graph);
        double klocs = Math.ceil(totalLinesOfCode / 1000.0);
        return Math.round(tdIndexWeighted / klocs);
    }

    /**
     * Picks the component with the largest weighted index. Ties keep the first one, because the
     * comparison is strict. Since max starts at -1, an all-zero list still selects index 0, while
     * an empty list leaves maxi at -1 and yields null. The index maps back to a component only
     * because the list was built in getAllComponents order.
     */
    private Component techDebtConcentrationComponent(TemporalGraph graph) {
        int maxi = -1;
        double max = -1.0;
        for (int i = 0; i < componentsATDI.size(); i++) {
            if (componentsATDI.get(i) > max) {
                max =  componentsATDI.get(i);
                maxi = i;
            }
        }

        Optional<Version> version = graph.getVersion();

        if (version.isPresent()) {
            List<Component> components = version.get().getDependencyGraph().getAllComponents();
            // Guards against the list and the component list differing in length.
            if (maxi >= 0 && maxi < components.size()) {
                return components.get(maxi);
            }
        }

        return null;
    }

    /**
     * Dispersion is 100 * (1 - 2 * sd / sum). Values 1 and 1 give 100. Values 0 and 2 give 1 -
     * 1.414 = -0.414, which is -41, so the result can be negative. A zero sum, or a single
     * component, whose standard deviation is undefined, yields the default.
     */
    private long techDebtDispersion(TemporalGraph graph) {

        Stats tdStats = Stats.of(componentsATDI);

        return tdStats.count() > 1 && tdStats.sum() > 0.0
                ? Math.round((1.0 - (2 * tdStats.sampleStandardDeviation() / tdStats.sum())) * 100.0)
                : defaultValue;
    }

    /**
     * Every result is written as a property in processInternal, so this only returns the default
     * of 0.
     */
    @Override
    public Long calculate(TemporalGraph graph) throws MetricCalculationException {
        return defaultValue;
    }

    /**
     * Uses the language set by the latest process call.
     */
    public double indexToHours(long techDebtIndex) {
        return timeConverter.convertToHours(programmingLanguage, techDebtIndex);
    }

    /**
     * The list is rebuilt on each call, for the current version, in the order of getAllComponents.
     */
    private List<Double> calculateComponentsATDI(TemporalGraph temporalGraph) {
        Optional<Version> version = temporalGraph.getVersion();

        if (version.isPresent()) {
            DependencyGraph dependencyGraph = version.get().getDependencyGraph();

            this.componentsATDI = new ArrayList<>();

            for (Component c : dependencyGraph.getAllComponents()) {
                // A component's debt is the sum of the weighted index of its connected smells. A
                // missing property counts as 0.0, and a smell connected to several components adds
                // to each of them.
                final double componentTD = c.getConnectedSmells().stream().mapToDouble(s -> s.getProperty("ATDI_WEIGHTED", 0.0)).sum();

                componentsATDI.add(componentTD);
            }
        }

        return this.componentsATDI;
    }

    /**
     * Returns the percentage of dependency edges that belong to at least one smell. The set counts
     * an edge shared by several smells only once. For example, 15 smelly edges out of 60 edges
     * gives 1500 / 60 = 25.
     */
    public long techDebtCoverage(TemporalGraph temporalGraph) {
        Optional<Version> version = temporalGraph.getVersion();

        if (version.isPresent()) {

            DependencyGraph dependencyGraph = version.get().getDependencyGraph();

            if (dependencyGraph != null && !dependencyGraph.isEmpty()) {

                Set<DependencyEdge> smellyEdges = new HashSet<>();

                for (ArchitecturalSmell s : dependencyGraph.getArchSmells()) {
                    smellyEdges.addAll(s.getSmellDependencyEdges());
                }

                List<? extends DependencyEdge> dependencyEdges = dependencyGraph.getDependencyEdges();

                // With no smelly edges, the method falls through to 0.
                if (smellyEdges.size() > 0) {
                    return Math.round(Math.round((double) (smellyEdges.size() * 100) / dependencyEdges.size()));
                }
            }
        }

        return 0;
    }
}
