/*
 * Turns the smell-detector configuration into Guice bindings: cycle-detection algorithms collected
 * in a map binding, a set of smell detectors, the shape detector, named threshold constants and
 * the adaptive-threshold type. A provider method then reads the algorithm map, gives each
 * algorithm its vertex and edge labels decoded from configuration strings, and exposes them as one
 * shared array. From the parser configuration only the programming language is used; it is bound
 * as a constant and also selects the resources for the metric threshold map.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.AlgorithmDescriptor;
import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.conf.SmellDetectorsConfiguration;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.meltenia.processors.asengine.cyclicdependency.CycleDetectionAlgorithm;
import com.meltenia.processors.asengine.cyclicdependency.IShapeDetectionAlgorithm;
import com.meltenia.processors.asengine.thresholds.AdaptiveThresholds;
import com.meltenia.processors.asengine.thresholds.LongAdaptiveThresholds;
import com.meltenia.processors.asengine.thresholds.MetricThresholdMap;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DetectorsModule extends AbstractModule {

    private final SmellDetectorsConfiguration configuration;
    private final ParserConfiguration parserConfiguration;

    public DetectorsModule(SmellDetectorsConfiguration configuration, ParserConfiguration parserConfiguration) {
        this.configuration = configuration;
        this.parserConfiguration = parserConfiguration;
    }

    @Override
    protected void configure() {

        MapBinder<Integer, CycleDetectionAlgorithm> cycleAlgorithmBinder =
                MapBinder.newMapBinder(binder(), Integer.class, CycleDetectionAlgorithm.class);

        // Bind cycle detection algorithms
        List<AlgorithmDescriptor> algorithmNames = configuration.getCD_detectionAlgorithms();
        // Map keys come from a new Random, so they carry no meaning; only the map's values are
        // read by the provider below.
        Random rng = new Random();
        algorithmNames.stream()
                .forEach(algorithm -> cycleAlgorithmBinder.addBinding(rng.nextInt()).to(algorithm.getAlgorithmClass()));

        // Bind smell detectors
        Multibinder<SmellDetector<? extends ArchitecturalSmell>> mb =
                Multibinder.newSetBinder(binder(), new TypeLiteral<>() {
                });

        configuration.getSmellDetectors().stream()
                .forEach(smellDetector -> mb.addBinding().to(smellDetector.getAlgorithmClass()));


        bind(IShapeDetectionAlgorithm.class).to(configuration.getCD_shapeDetector().getAlgorithmClass());

        // intValue and doubleValue turn the configured values into the primitive types these named
        // constants are bound as.
        bindConstant().annotatedWith(Names.named("hlFanSumDenominator")).to(configuration.getHL_fanSumDenom().intValue());
        bindConstant().annotatedWith(Names.named("hlThresholdLevel")).to(configuration.getHL_detectionThreshold());
        bindConstant().annotatedWith(Names.named("gcThresholdLevel")).to(configuration.getGC_detectionThreshold());
        bindConstant().annotatedWith(Names.named("udStrengthThreshold")).to(configuration.getUD_strengthThreshold().doubleValue());
        bindConstant().annotatedWith(Names.named("udInstabilityGapThreshold")).to(configuration.getUD_instabilityThreshold().doubleValue());
        bindConstant().annotatedWith(Names.named("udMinLessStableDepThreshold")).to(configuration.getUD_minLessStableDepsThreshold());

        // The TypeLiteral keeps the Long argument in the key, so only AdaptiveThresholds<Long>
        // named adaptiveThreshold resolves to LongAdaptiveThresholds.
        bind(new TypeLiteral<AdaptiveThresholds<Long>>(){})
                .annotatedWith(Names.named("adaptiveThreshold"))
                .to(LongAdaptiveThresholds.class);


        bindConstant().annotatedWith(Names.named("programmingLanguage")).to(parserConfiguration.getProgrammingLanguage());
    }


    /**
     * Labels are matched to algorithms by position in the map's value order: group i of each
     * semicolon-separated string, split on commas, goes to algorithm i, for as many positions as
     * the shortest of the three lists. With vertices A,B;C, edges x;y,z and three algorithms,
     * algorithm 0 gets [A,B] and [x], algorithm 1 gets [C] and [y,z], and algorithm 2 keeps its
     * own labels. As a singleton, the array and its configured algorithms are shared.
     */
    @Provides
    @Singleton
    CycleDetectionAlgorithm[]
    provideCycleDetectionAlgorithms(Map<Integer, CycleDetectionAlgorithm> algs) {
        String[] vertexSets = configuration.getCD_vertexLabelsEncoded().split(";");
        String[] edgesSets = configuration.getCD_edgeLabelsEncoded().split(";");
        List<CycleDetectionAlgorithm> algorithms = new ArrayList<>(algs.values());
        for (int i = 0; i < Collections.min(List.of(vertexSets.length, edgesSets.length, algorithms.size())); i++) {
            String[] vLabels = vertexSets[i].split(",");
            String[] eLabels = edgesSets[i].split(",");
            algorithms.get(i).setVertexLabels(vLabels);
            algorithms.get(i).setEdgeLabels(eLabels);
        }
        return algorithms.toArray(CycleDetectionAlgorithm[]::new);
    }

    /**
     * Unlike the cycle labels, these form a single comma-separated list with no semicolon groups,
     * split once and shared.
     */
    @Provides
    @Named("hlVertexLabels")
    @Singleton
    String[] provideHLVertexLabels() {
        return configuration.getHL_vertexLabelsEncoded().split(",");
    }

    /**
     * Loaded once from the resources for the configured language and then shared.
     */
    @Provides
    @Named("thresholdsMap")
    @Singleton
    public MetricThresholdMap provideThresholdMap() {
        return MetricThresholdMap.fromResources(parserConfiguration.getProgrammingLanguage());
    }
}
