/*
 * Counts the smells present in the current version, grouped by affected component type and smell
 * type, and stores each count on the project node under a composite key. Keys join the prefix,
 * smell type and component type with underscores, and the static helpers build, list and split
 * them. calculate writes the per-type counts first, then returns their sum read back from the
 * project node's latest instant. The base processInternal stores that sum under the algorithm
 * name.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Version;
import com.meltenia.processors.metricsengine.MetricCalculationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@MelteniaStrategyAlgorithm(
  name = NumberOfSmellsMetric.NUM_SMELLS,
  type = MelteniaStrategyAlgorithm.Type.PROJECT_METRIC,
  fullName = "Number of Smells"
)
public class NumberOfSmellsMetric extends AbstractProjectMetric<Long> {

    public final static String NUM_SMELLS = "NumOfSmells";

    private static final String SPLITTER = "_";

    /**
     * For smell type S and component type C the key is NumOfSmells_S_C.
     */
    public static String getNumberOfSmellsKey(String smellType, String affectedComponentType) {
        return "%s%s%s%s%s".formatted(
          NUM_SMELLS,
          SPLITTER,
          smellType,
          SPLITTER,
          affectedComponentType
        );
    }

    public static String getNumberOfSmellsKeyPrefix() {
        return "%s".formatted(
          NUM_SMELLS
          );
    }

    /**
     * Collects matching keys across every instant of the project node, so keys from earlier
     * versions are included; startsWith also matches the bare prefix.
     */
    public static Set<String> getNumberOfSmellsKeys(TemporalGraph graph) {
        return graph.getProjectNode().getAllInstantsSorted().stream()
          .flatMap(i -> i.getPropertyKeys().stream())
          .filter(k -> k.startsWith(NUM_SMELLS))
          .collect(Collectors.toSet());
    }

    /**
     * Splitting NumOfSmells_S_C on underscores gives three parts, so this returns S; keys with
     * fewer than three parts give empty.
     */
    public static Optional<String> extractSmellTypeFromKey(String key) {
        String[] split = key.split(SPLITTER);
        if(split.length >= 3) {
            return Optional.of(split[1]);
        }
        return Optional.empty();
    }

    public static Optional<String> extractAffectedTypeFromKey(String key) {
        String[] split = key.split(SPLITTER);
        if(split.length >= 3) {
            return Optional.of(split[2]);
        }
        return Optional.empty();
    }

    public NumberOfSmellsMetric() {
        super(NUM_SMELLS, 0L);
    }

    /**
     * The result maps affected component type to smell type to count; a smell with no instant in
     * the version is skipped.
     */
    public Map<String, Map<String, Long>> calculateByType(TemporalGraph graph, Version version)
      throws MetricCalculationException {
        Map<String, Map<String, Long>> counter = new HashMap<>();

        graph.getAllSmells().stream()
          .flatMap(s -> s.getInstantOfVersion(version).stream())
          .forEach(i -> {
              Map<String, Long> typeCounter = counter.computeIfAbsent(
                (String) i.getProperty("AffectedComponentType"),
                k -> new HashMap<>()
              );
              String type = (String) i.getProperty("smellType");
              // The first smell of a type starts from the default 0, so it is stored as 1.
              Long count = typeCounter.computeIfAbsent(type, k -> defaultValue);
              typeCounter.put(type, count + 1);
          });

        return counter;
    }

    @Override
    public Long calculate(TemporalGraph graph)
      throws MetricCalculationException {
        Optional<Version> version = graph.getVersion();
        if (version.isEmpty())
            return defaultValue;
        Map<String, Map<String, Long>> counter = calculateByType(graph, version.get());

        saveToGraph(graph, counter);

        // Keys found on older instants but absent from the latest one add the default 0 to the
        // sum.
        return getNumberOfSmellsKeys(graph).stream()
            .flatMapToLong(key -> graph.getProjectNode()
              .getLatestInstant().stream()
                .mapToLong(g -> g.getProperty(key, defaultValue)))
            .sum();
    }

    private static void saveToGraph(TemporalGraph graph, Map<String, Map<String, Long>> counter) {
        counter.forEach((componentType, map) -> map.forEach((smellType, count) -> {
            String key = getNumberOfSmellsKey(smellType, componentType);
            graph.getProjectNode().setInstantProperty(key, count);
        }));
    }

}
