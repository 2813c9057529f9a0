package com.meltenia.data.conf;

import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Every section starts non-null, and failOnError starts false. Setters and the full constructor
 * store values as given, null included.
 */
public class AnalysisConfiguration {
    private MetricsConfiguration metrics = new MetricsConfiguration();
    private SmellDetectorsConfiguration detectors = new SmellDetectorsConfiguration();
    private VersionEnumConfiguration versionEnum = new VersionEnumConfiguration();
    private TrackerConfiguration tracker = new TrackerConfiguration();
    private ParserConfiguration parser = new ParserConfiguration();
    private Boolean failOnError = false;
    private OutputConfiguration output = new OutputConfiguration();

    public AnalysisConfiguration(MetricsConfiguration metrics, SmellDetectorsConfiguration detectors, VersionEnumConfiguration versionEnum, TrackerConfiguration trackerProcessor, ParserConfiguration parser, Boolean ignoreVCS, Boolean failOnError, Boolean forceGitCheckout, OutputConfiguration outputMgr) {
        this.metrics = metrics;
        this.detectors = detectors;
        this.versionEnum = versionEnum;
        this.tracker = trackerProcessor;
        this.parser = parser;
        this.failOnError = failOnError;
        this.output = outputMgr;
    }

    public AnalysisConfiguration(){

    }

    public MetricsConfiguration getMetrics() {
        return metrics;
    }

    public void setMetrics(MetricsConfiguration metrics) {
        this.metrics = metrics;
    }

    public SmellDetectorsConfiguration getDetectors() {
        return detectors;
    }

    public void setDetectors(SmellDetectorsConfiguration detectors) {
        this.detectors = detectors;
    }

    public VersionEnumConfiguration getVersionEnum() {
        return versionEnum;
    }

    public void setVersionEnum(VersionEnumConfiguration versionEnum) {
        this.versionEnum = versionEnum;
    }

    public TrackerConfiguration getTracker() {
        return tracker;
    }

    public void setTracker(TrackerConfiguration tracker) {
        this.tracker = tracker;
    }

    public ParserConfiguration getParser() {
        return parser;
    }

    public void setParser(ParserConfiguration parser) {
        this.parser = parser;
    }

    public OutputConfiguration getOutput() {
        return output;
    }

    public void setOutput(OutputConfiguration outputConfiguration) {
        this.output = outputConfiguration;
    }

    public Boolean getFailOnError() {
        return failOnError;
    }

    public void setFailOnError(Boolean failOnError) {
        this.failOnError = failOnError;
    }


    /**
     * Convert an instance of AnalysisConfiguration to YAML format.
     * @param configuration the AnalysisConfiguration instance to convert.
     * @param prettyFormat whether to format the YAML output in a human-readable way.
     * @return the YAML representation of the AnalysisConfiguration instance.
     */
    public static String toYAML(AnalysisConfiguration configuration, boolean prettyFormat) {
        // Goes through ConfigUtils.toMap, so the YAML holds only the keys that map contains.
        Map<String, Object> config = ConfigUtils.toMap(configuration);

        final DumperOptions dumperOptions = new DumperOptions();
        // prettyFlow only changes how flow-style collections are laid out.
        dumperOptions.setPrettyFlow(prettyFormat);
        final Yaml yaml = new Yaml(dumperOptions);

        return yaml.dump(config);
    }

    /**
     * Convert a YAML representation of an AnalysisConfiguration to an instance of AnalysisConfiguration.
     * @param yamlString the YAML representation of the AnalysisConfiguration instance.
     * @return the AnalysisConfiguration instance.
     */
    public static AnalysisConfiguration fromYAML(String yamlString) {
        // Null or empty input gives a configuration with all defaults.
        if (yamlString == null || yamlString.isEmpty()){
            return new AnalysisConfiguration();
        }
        // SafeConstructor builds only standard YAML types such as maps, lists and scalars, never
        // arbitrary Java classes. Unquoted dates stay strings as written, as the configuration holds them.
        final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()) {{
            this.yamlConstructors.put(Tag.TIMESTAMP, this.yamlConstructors.get(Tag.STR));
        }});
        final Map<String, Object> configMap = yaml.load(yamlString);
        return ConfigUtils.fromMap(configMap);
    }
}
