package com.meltenia.processors.asengine.thresholds;

import com.meltenia.data.project.ProgrammingLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Maps a metric name to its thresholds by level.
 */
public class MetricThresholdMap {
    private static final String PERCENTILE = "percentile";
    private static final String BENCHMARK = "benchmark";
    private static final Logger logger = LogManager.getLogger();
    private final Map<String, Map<Threshold.Level, Threshold<Long>>> thresholdsMap;

    public MetricThresholdMap() {
        this.thresholdsMap = new HashMap<>();
    }

    /**
     * Create a thresholds map from a configuration file
     * @param language the language for which the thresholds must be loaded
     * @return a MetricThresholdMap from the configuration file
     */
    public static MetricThresholdMap fromResources(ProgrammingLanguage language) {
        // An IOException here can only come from closing the stream; errors raised while parsing
        // are not caught.
        try (InputStream is = MetricThresholdMap.class.getClassLoader().getResourceAsStream("thresholdconfig.yml")) {
          return fromYAMLStream(is, language);
        } catch (IOException e) {
            logger.error("Cannot read resource 'thresholdconfig.yml': {}", e.getMessage());
            return new MetricThresholdMap();
        }
    }

    /**
     * Initialise a metric thresholds map based on a YML file.
     * @param inputStream a stream to a YAML file
     * @param language a ProgrammingLanguage to select the proper configurations
     * @return a MetricThresholdMap built from the YAML file
     */
    public static MetricThresholdMap fromYAMLStream(InputStream inputStream, ProgrammingLanguage language) {
      MetricThresholdMap thresholds = new MetricThresholdMap();
      Yaml yaml = new Yaml();

      // Expected layout is language -> metric -> level -> {benchmark, percentile}. The file must
      // contain a top-level key equal to language.toString().
      Map<String, Object> obj = (Map<String, Object>) yaml.load(inputStream);
      Map<String, Object> metrics = (Map<String, Object>) obj.get(language.toString());

      for (String metric : metrics.keySet()) {
          Map<Threshold.Level, Object> levels = toLevelMap((Map<Object, Object>) metrics.get(metric));

          for (Threshold.Level level : levels.keySet()) {
            Map<String, Object> ymlThreshold = (Map<String, Object>) levels.get(level);
            // Values go through toString, so both YAML numbers and quoted digits parse; anything
            // that is not a whole number throws NumberFormatException.
            Long benchmark = Long.valueOf(ymlThreshold.get(BENCHMARK).toString());
            Long percentile = Long.valueOf(ymlThreshold.get(PERCENTILE).toString());

            Threshold<Long> threshold = new Threshold<>(level, benchmark, percentile);
            thresholds.put(metric, level, threshold);
          }
      }
      // Every loaded threshold starts with system 0, so getSystem is non-null before any adaptive
      // calculation.
      for (Map<Threshold.Level, Threshold<Long>> tMap : thresholds.thresholdsMap.values()) {
          tMap.values().forEach(v -> v.setSystem(0L));
      }
      return thresholds;
    }

    private static Map<Threshold.Level, Object> toLevelMap(Map<Object, Object> objectMap) {
        HashMap<Threshold.Level, Object> levelMap = new HashMap<>();
        for (Object k : objectMap.keySet()) {
            // Keys must match the Level names exactly, or valueOf throws IllegalArgumentException.
            levelMap.put(Threshold.Level.valueOf(k.toString()), objectMap.get(k));
        }
        return levelMap;
    }

    /**
     * Retrieve a thresholds value for a given metric name and a given threshold level
     * @param metric The name of the metric
     * @param level The level of Threshold
     * @return Threshold of type level
     */
    public Threshold<Long> getThresholdValue(String metric, Threshold.Level level) {
        // Unlike getThresholdsMap, this does not register unknown metrics; an unknown metric makes
        // this lookup throw NullPointerException.
        return this.thresholdsMap.get(metric).get(level);
    }

    /**
     * Retrieve the map of thresholds for a given metric name
     * @param metric The specific metric name
     * @return a map of tresholds for the given metric
     */
    public Map<Threshold.Level, Threshold<Long>> getThresholdsMap(String metric) {
        // An unknown metric gets an empty map registered. The returned map is the stored one, so
        // changes to it persist.
        return this.thresholdsMap.computeIfAbsent(metric, k -> new HashMap<>());
    }

    /**
     * Add a new threshold to an existing thresholds map
     * @param metric metric name
     * @param level threshold level
     * @param threshold threshold object
     */
    public void put(String metric, Threshold.Level level, Threshold<Long> threshold) {
        this.thresholdsMap.computeIfAbsent(metric, k -> new HashMap<>()).put(level, threshold);
    }
}
