/*
 * Flags unstable-dependency smells by checking, for each container in a dependency graph, the
 * outgoing dependencies whose instability is higher than its own by more than a gap. A container
 * is reported when those dependencies are both a large enough share of all its dependencies and at
 * least a minimum count. Instability is read from each container's "InstabilityMetric" property.
 * detect computes that property first unless setCalculateInstability(false) was called, in which
 * case the graph must already carry it. Each detect call replaces the previous result set, and
 * getDetectedSmells returns null before the first call.
 */
package com.meltenia.processors.asengine.unstabledependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.UDSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.meltenia.processors.metricsengine.metrics.InstabilityMetric;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "UD", type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR, fullName = "Unstable dependency")
public class UnstableDependencyDetector implements SmellDetector<UDSmell> {
    private static final Logger logger = LogManager.getLogger(UnstableDependencyDetector.class);

    private Set<UDSmell> detectedSmells; // Resulting smell report.
    private final double strengthThreshold;
    private final double instabilityGapThreshold;
    private final double minimumLessStableDepsThreshold;
    private final InstabilityMetric instabilityMetricCalculator = new InstabilityMetric();
    private boolean calculateInstability = true;
    @Inject
    public UnstableDependencyDetector(@Named("udStrengthThreshold") double strengthThreshold,
                                      @Named("udInstabilityGapThreshold") double instabilityGapThreshold,
                                      @Named("udMinLessStableDepThreshold") int minimumLessStableDepsThreshold) {
        this.strengthThreshold = strengthThreshold;
        this.instabilityGapThreshold = instabilityGapThreshold;
        this.minimumLessStableDepsThreshold = minimumLessStableDepsThreshold;
    }

    /**
     * Defaults: strength must exceed 0.3, the instability gap is 0.2, and at least 3 less stable
     * dependencies are needed.
     */
    public UnstableDependencyDetector() {
        this(0.3d, 0.2d, 3);
    }

    @Override
    public void detect(DependencyGraph graph) {
        if (calculateInstability) {
            instabilityMetricCalculator.process(graph);
        }
        detectedSmells = new HashSet<>();

        List<? extends Container> containers = graph.getAllContainers();
        for (Container container : containers) {
            double centreInstability = (Double) container.getProperty("InstabilityMetric");
            HashSet<Container> badDependencies = new HashSet<>();

            Set<Container> dependencies = container.getOutgoingDependencies();
            // Select all dependencies with a higher instability.
            for (Container dependency : dependencies) {
                double dependencyInstability = (Double) dependency.getProperty("InstabilityMetric");
                // The comparison is strict: with a centre at 0.25 and a gap of 0.25, a dependency
                // at 0.5 is not counted, but one at 0.6 is.
                if (centreInstability + instabilityGapThreshold < dependencyInstability) {
                    badDependencies.add(dependency);
                }
            }
            // With no outgoing dependencies this is 0/0, which gives NaN, so the test below is
            // false and such containers are never reported.
            double strength = (double) badDependencies.size() / (double) dependencies.size();
            // With the defaults, 3 bad out of 10 gives 0.3, which is not above 0.3, so it is
            // skipped, while 4 out of 10 is reported; 2 out of 5 passes this check but fails the
            // count check below.
            if (strength > strengthThreshold) {
                if (badDependencies.size() >= minimumLessStableDepsThreshold) {
                    UDSmell smell = UDSmell.newInstance(graph, container, instabilityGapThreshold, strengthThreshold, badDependencies);
                    detectedSmells.add(smell);
                }
            }
        }
    }

    @Override
    public Set<UDSmell> getDetectedSmells() {
        return detectedSmells;
    }

    public double getStrengthThreshold() {
        return strengthThreshold;
    }

    public double getInstabilityGapThreshold() {
        return instabilityGapThreshold;
    }

    public boolean isCalculateInstability() {
        return calculateInstability;
    }

    public void setCalculateInstability(boolean calculateInstability) {
        this.calculateInstability = calculateInstability;
    }
}
