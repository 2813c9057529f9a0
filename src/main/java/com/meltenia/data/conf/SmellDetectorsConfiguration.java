/*
 * Holds the settings for the smell detectors and for cycle detection, with defaults set in the
 * field initialisers. A single mutable list of algorithm descriptors backs two views: smell
 * detectors and cycle-search algorithms. Each view's getter filters the list by algorithm type,
 * and its setter replaces only the entries of that type, so setting one view never disturbs the
 * other. The remaining fields are plain values with matching getters and setters, grouped by
 * prefix.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.processors.asengine.cyclicdependency.SedgewickWayneDFSCycleDetectionAlg;
import com.meltenia.processors.asengine.cyclicdependency.ShapeDetectionAlgorithm;
import com.meltenia.processors.asengine.thresholds.Threshold;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class SmellDetectorsConfiguration {

    /**
     * Collected into an ArrayList rather than an immutable list because both setters change this
     * list in place with removeIf and addAll. It starts with every smell-detector descriptor plus
     * the descriptors built from the Sedgewick-Wayne cycle detection class.
     */
    private List<AlgorithmDescriptor> algorithms = Stream.concat(
                    Algorithms.all(MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR).stream(),
                    Algorithms.of(SedgewickWayneDFSCycleDetectionAlg.class, SedgewickWayneDFSCycleDetectionAlg.class).stream())
            .collect(ArrayList::new, List::add, List::addAll);

    private Integer HL_fanSumDenom = 4;
    private Threshold.Level HL_detectionThreshold = Threshold.Level.HIGH;
    /**
     * Stored as one comma-joined string, so the default reads "unit,container".
     */
    private String HL_vertexLabelsEncoded = String.join(",", "unit", "container");
    private Threshold.Level GC_detectionThreshold = Threshold.Level.HIGH;
    /**
     * Edge and vertex labels are kept encoded by ConfigUtils.encodeArrays, one list per argument,
     * and are stored and returned as the encoded string.
     */
    private String CD_edgeLabelsEncoded = ConfigUtils.encodeArrays(List.of("containerIsAfferentOf"), List.of("dependsOn"));
    private String CD_vertexLabelsEncoded = ConfigUtils.encodeArrays(List.of("container"), List.of("unit"));
    private AlgorithmDescriptor CD_shapeDetector = Algorithms.of(ShapeDetectionAlgorithm.class);

    private Double UD_strengthThreshold = 0.3;
    private Double UD_instabilityThreshold = 0.2;
    private int UD_minLessStableDepsThreshold = 3;

    // algorithms
    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getSmellDetectors() {
        // Builds a new, unmodifiable list on each call, so changing the returned list cannot
        // change this configuration.
        return algorithms.stream().filter(a -> a.getType().is(MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR)).toList();
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setSmellDetectors(List<AlgorithmDescriptor> smellDetectors) {
        // Drops the old smell detectors before appending the new ones, so entries of other types
        // keep their place and the new ones go to the end. Duplicates in the argument are kept,
        // and a null argument makes addAll throw NullPointerException after the old entries are
        // already gone.
        algorithms.removeIf(a -> a.getType().is(MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR));
        algorithms.addAll(smellDetectors);
    }

    public Integer getHL_fanSumDenom() {
        return HL_fanSumDenom;
    }

    public void setHL_fanSumDenom(Integer HL_fanSumDenom) {
        this.HL_fanSumDenom = HL_fanSumDenom;
    }

    public Threshold.Level getHL_detectionThreshold() {
        return HL_detectionThreshold;
    }

    public void setHL_detectionThreshold(Threshold.Level HL_detectionThreshold) {
        this.HL_detectionThreshold = HL_detectionThreshold;
    }

    public String getHL_vertexLabelsEncoded() {
        return HL_vertexLabelsEncoded;
    }

    public void setHL_vertexLabelsEncoded(String HL_vertexLabelsEncoded) {
        this.HL_vertexLabelsEncoded = HL_vertexLabelsEncoded;
    }

    public Threshold.Level getGC_detectionThreshold() {
        return GC_detectionThreshold;
    }

    public void setGC_detectionThreshold(Threshold.Level GC_detectionThreshold) {
        this.GC_detectionThreshold = GC_detectionThreshold;
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public List<AlgorithmDescriptor> getCD_detectionAlgorithms() {
        // Same filtering as getSmellDetectors, but keeps only descriptors whose type is
        // CYCLE_SEARCH.
        return algorithms.stream().filter(a -> a.getType().is(MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH)).toList();
    }

    @JsonDeserialize(using = AlgorithmNameListDeserializer.class)
    public void setCD_detectionAlgorithms(List<AlgorithmDescriptor> detectionAlgorithms) {
        // Replaces only CYCLE_SEARCH entries, leaving smell detectors untouched. For example, a
        // list holding two detectors and one cycle algorithm, given two new cycle algorithms, ends
        // with the two detectors followed by the two new algorithms.
        algorithms.removeIf(a -> a.getType().is(MelteniaStrategyAlgorithm.Type.CYCLE_SEARCH));
        algorithms.addAll(detectionAlgorithms);
    }

    public String getCD_edgeLabelsEncoded() {
        return CD_edgeLabelsEncoded;
    }

    public void setCD_edgeLabelsEncoded(String CD_edgeLabels) {
        this.CD_edgeLabelsEncoded = CD_edgeLabels;
    }

    public String getCD_vertexLabelsEncoded() {
        return CD_vertexLabelsEncoded;
    }

    public void setCD_vertexLabelsEncoded(String CD_vertexLabels) {
        this.CD_vertexLabelsEncoded = CD_vertexLabels;
    }

    public AlgorithmDescriptor getCD_shapeDetector() {
        return CD_shapeDetector;
    }

    public void setCD_shapeDetector(AlgorithmDescriptor CD_shapeDetector) {
        this.CD_shapeDetector = CD_shapeDetector;
    }

    public Double getUD_strengthThreshold() {
        return UD_strengthThreshold;
    }

    public void setUD_strengthThreshold(Double UD_strengthThreshold) {
        this.UD_strengthThreshold = UD_strengthThreshold;
    }

    public Double getUD_instabilityThreshold() {
        return UD_instabilityThreshold;
    }

    public void setUD_instabilityThreshold(Double UD_instabilityThreshold) {
        this.UD_instabilityThreshold = UD_instabilityThreshold;
    }

    public int getUD_minLessStableDepsThreshold() {
        return UD_minLessStableDepsThreshold;
    }

    public void setUD_minLessStableDepsThreshold(int UD_minLessStableDepsThreshold) {
        this.UD_minLessStableDepsThreshold = UD_minLessStableDepsThreshold;
    }
}
