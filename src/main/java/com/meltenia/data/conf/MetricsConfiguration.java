package com.meltenia.data.conf;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import static com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type.ATD_ESTIMATOR;
import static com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC;
import static com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type.PROJECT_METRIC;
import static com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC;

/**
 * The configuration for the metrics computation. Metrics include: component metrics, project metrics, smell
 * characteristics and index calculators.
 */
public class MetricsConfiguration {
    @JsonIgnore
    // not serialized directly, exposed through the typed getters and setters below
    private List<AlgorithmDescriptor> metrics = new ArrayList<>();

    /**
     * Initialize all the algorithms that count the metrics. By default, set to all possible
     * algorithms to be computed.
     */
    public MetricsConfiguration() {
        // By default every algorithm of the four types is enabled. Each setter replaces only the
        // entries of its own type.
        metrics.addAll(Algorithms.all(COMPONENT_METRIC, SMELL_CHARACTERISTIC, ATD_ESTIMATOR, PROJECT_METRIC));
    }


    /**
     * The list of metrics used for the computing component metrics (i.e., those that are directly linked to a
     * specific component).
     *
     * @return a list of component metric algorithms
     */
    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getComponentMetrics() {
        return get(COMPONENT_METRIC);
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setComponentMetrics(List<AlgorithmDescriptor> componentMetrics) {
        set(componentMetrics, COMPONENT_METRIC);
    }

    /**
     * The list of algorithms used for computing the smell characteristics.
     *
     * @return a list of smell characteristic algorithms
     */
    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getSmellCharacteristics() {
        return get(SMELL_CHARACTERISTIC);
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setSmellCharacteristics(List<AlgorithmDescriptor> smellCharacteristics) {
        set(smellCharacteristics, SMELL_CHARACTERISTIC);
    }

    /**
     * Sets the algorithms used for computing the index (for smells).
     *
     * @param indexCalculators the algorithms that will be used to calculate the index
     */
    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setIndexCalculators(List<AlgorithmDescriptor> indexCalculators) {
        set(indexCalculators, ATD_ESTIMATOR);
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getIndexCalculators() {
        return get(ATD_ESTIMATOR);
    }


    /**
     * Sets the project metrics strategies to be computed
     *
     * @param projectMetrics the project metric algorithms
     */
    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setProjectMetrics(List<AlgorithmDescriptor> projectMetrics) {
        set(projectMetrics, PROJECT_METRIC);
    }


    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getProjectMetrics() {
        return get(PROJECT_METRIC);
    }

    private void set(List<AlgorithmDescriptor> metrics, Type type) {
        // Every entry of the given type is removed before the new list is appended as is. Entries
        // of other types in the list are kept and show up in their own getters. A null list throws
        // NullPointerException after the removal.
        this.metrics.removeIf(a -> a.getType().is(type));
        this.metrics.addAll(metrics);
    }

    private List<AlgorithmDescriptor> get(Type type) {
        // Returns an unmodifiable snapshot; changing the selection requires the matching setter.
        return metrics.stream().filter(a -> a.getType().is(type)).toList();
    }
}
