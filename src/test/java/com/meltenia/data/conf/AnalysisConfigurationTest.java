/*
 * Tests that an AnalysisConfiguration survives conversion to and from YAML, maps and the stored
 * column form, that key=value strings merge into typed settings of every section, that printMap
 * lays out values with their possible values, and that the algorithm registry resolves, filters
 * and validates names. Every section is changed from its default before a round trip, so a section
 * dropped on the way fails the comparison instead of matching defaults.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.AlgorithmNotFoundException;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.processors.asengine.cyclicdependency.TarjanSCCAlgorithm;
import com.meltenia.processors.asengine.thresholds.Threshold;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AnalysisConfigurationTest {

    @Test
    void yamlAndMapRoundTripsKeepEverySection() {
        // Each setting below differs from its default, one or more per section, so every section
        // of the map carries a non-default value.
        AnalysisConfiguration c = new AnalysisConfiguration();
        c.getMetrics().setComponentMetrics(Algorithms.fromNames("FanIn"));
        c.getMetrics().setIndexCalculators(List.of());
        SmellDetectorsConfiguration d = c.getDetectors();
        d.setSmellDetectors(Algorithms.fromNames("HL"));
        d.setCD_detectionAlgorithms(Algorithms.fromNames("TARJAN_SCC"));
        d.setCD_shapeDetector(Algorithms.fromName("NO_SHAPE"));
        d.setHL_detectionThreshold(Threshold.Level.LOW);
        d.setUD_strengthThreshold(0.5);
        VersionEnumConfiguration v = c.getVersionEnum();
        v.setVersionEnumerator(Algorithms.fromName("DATES_INTERVAL"));
        v.setVcs(VersionControlSystems.GIT);
        v.setStartingDate("2020-01-01");
        v.setIntervalDays(7);
        c.getTracker().setTracker(Algorithms.fromName("ENTITY_TRACKER"));
        c.getTracker().setJaccardSimilarityThreshold(0.8);
        c.getParser().setProgrammingLanguage(ProgrammingLanguage.CPP);
        c.getParser().setParseDynamicBeanReferences(true);
        c.getParser().setSourcePathScannerYAML("scanners: []");
        c.getOutput().setOutputDirPath("/tmp/out");
        c.getOutput().setWriteDependencyGraph(true);
        c.setFailOnError(true);

        // The map form is the common ground: each round trip is checked by comparing the maps, not
        // the configuration objects.
        Map<String, Object> map = ConfigUtils.toMap(c);
        Map<String, Object> defaults = ConfigUtils.toMap(new AnalysisConfiguration());
        // Guards the round trips: if any section equalled its default, losing it in conversion
        // would go unnoticed.
        defaults.forEach((section, value) -> assertNotEquals(value, map.get(section), section));

        // Writes c to YAML and parses it back; the parsed configuration must give the same map.
        assertEquals(map, ConfigUtils.toMap(AnalysisConfiguration.fromYAML(AnalysisConfiguration.toYAML(c, true))));
        // an unquoted date is read as written
        assertEquals("2024-01-05", AnalysisConfiguration.fromYAML("versionEnum: {startingDate: 2024-01-05}").getVersionEnum().getStartingDate());
        // Map to configuration and back must also be lossless.
        assertEquals(map, ConfigUtils.toMap(ConfigUtils.fromMap(map)));
        // the stored form is read back the same way
        ConfigurationToYamlConverter converter = new ConfigurationToYamlConverter();
        assertEquals(map, ConfigUtils.toMap(converter.convertToEntityAttribute(converter.convertToDatabaseColumn(c))));
    }

    /**
     * Each key is section.field=value; the values are typed on the way in: dates stay text,
     * numbers become int or double, enums and algorithm names are resolved, and "," gives an empty
     * list.
     */
    @Test
    void mergeTypesKeyValuesOfEverySection() {
        AnalysisConfiguration c = ConfigUtils.merge(new AnalysisConfiguration(), new String[]{
                "versionEnum.startingDate=2020-01-01", "versionEnum.intervalDays=7",
                "detectors.cd_shapeDetector=NO_SHAPE", "detectors.hl_detectionThreshold=LOW",
                "detectors.smellDetectors=CD,UD", "detectors.ud_strengthThreshold=0.5",
                "metrics.componentMetrics=FanIn", "metrics.indexCalculators=,",
                "parser.parseNestedUnits=true", "parser.sourcePathScannerYAML=scanners",
                "tracker.tracker=ENTITY_TRACKER", "output.outputDirPath=out", "failOnError=true"});

        assertEquals("2020-01-01", c.getVersionEnum().getStartingDate());
        assertEquals(7, c.getVersionEnum().getIntervalDays());
        // The shape detector name is turned into a descriptor whose name reads back unchanged.
        assertEquals("NO_SHAPE", c.getDetectors().getCD_shapeDetector().getName());
        assertEquals(Threshold.Level.LOW, c.getDetectors().getHL_detectionThreshold());
        assertEquals(Algorithms.fromNames("CD", "UD"), c.getDetectors().getSmellDetectors());
        assertEquals(0.5, c.getDetectors().getUD_strengthThreshold());
        assertEquals(Algorithms.fromNames("FanIn"), c.getMetrics().getComponentMetrics());
        // "metrics.indexCalculators=," splits into no names, so the list is empty rather than
        // holding a blank entry.
        assertEquals(List.of(), c.getMetrics().getIndexCalculators());
        assertTrue(c.getParser().getParseNestedUnits());
        assertEquals("scanners", c.getParser().getSourcePathScannerYAML());
        // Choosing ENTITY_TRACKER as tracker is expected to switch tracking on.
        assertTrue(c.getTracker().isTrackingEnabled());
        assertEquals("out", c.getOutput().getOutputDirPath());
        assertTrue(c.getFailOnError());
    }

    /**
     * Each printed row shows the key, the current value and the allowed values; " +" in the
     * patterns accepts any padding width.
     */
    @Test
    void printMapShowsValuesAndTheirPossibleValues() {
        StringWriter sw = new StringWriter();
        ConfigUtils.printMap(ConfigUtils.toMap(new AnalysisConfiguration()), new PrintWriter(sw));
        String out = sw.toString();

        assertTrue(out.matches("(?s).*\\.cd_shapeDetector +CLASSIC_SHAPE_DETECTION +\\{CLASSIC_SHAPE_DETECTION, NO_SHAPE}.*"), out);
        assertTrue(out.matches("(?s).*\\.startingDate +1111-01-01 +<date in YYYY-MM-DD format>.*"), out);
        // The default detector list is printed as "all", followed by the joinable names.
        assertTrue(out.matches("(?s).*\\.smellDetectors +all +\\{CD, GC, HL, UD} joinable with ','.*"), out);

        // A list under the longest key lines up with the other rows.
        Map<String, Object> lists = new LinkedHashMap<>();
        // This key is longer than the other, so the value column is padded to its width.
        lists.put("aListUnderTheLongestKey", List.of("CD"));
        lists.put("shape", "CLASSIC_SHAPE_DETECTION");
        sw.getBuffer().setLength(0);
        ConfigUtils.printMap(lists, new PrintWriter(sw));
        List<String> rows = sw.toString().lines().toList();
        // Compares where "all" appears in the third printed line with where CLASSIC starts in the
        // fourth; equal offsets mean the value column lines up for both entries.
        assertEquals(rows.get(2).indexOf("all"), rows.get(3).indexOf("CLASSIC"), sw::toString);
    }

    /**
     * fromName accepts a lower-case name, while validate is case-sensitive and also rejects names
     * that belong to another type.
     */
    @Test
    void registryLooksUpAndValidatesNames() {
        AlgorithmDescriptor tarjan = Algorithms.fromName("tarjan_scc");
        assertEquals(new AlgorithmDescriptor("TARJAN_SCC", Type.CYCLE_SEARCH), tarjan);
        assertEquals(TarjanSCCAlgorithm.class, tarjan.getAlgorithmClass());
        // A descriptor with the same name and type is equal and hashes alike, so the set keeps
        // one.
        assertEquals(1, new HashSet<>(List.of(tarjan, new AlgorithmDescriptor("TARJAN_SCC", Type.CYCLE_SEARCH))).size());
        // An unknown single name throws, unlike fromNames, which skips it.
        assertThrows(AlgorithmNotFoundException.class, () -> Algorithms.fromName("NOPE"));

        // unknown names and names of other types are skipped
        assertEquals(List.of("CD", "LAVAL"), names(Algorithms.fromNames("CD", "NOPE", "LAVAL")));
        // With a type given, LAVAL is dropped because it is a cycle search, not a smell detector.
        assertEquals(List.of("CD"), names(Algorithms.fromNames(Type.SMELL_DETECTOR, "CD", "LAVAL")));
        // Sorted before comparing, since the test does not fix the order of all().
        assertEquals(List.of("CD", "GC", "HL", "UD"), names(Algorithms.all(Type.SMELL_DETECTOR)).stream().sorted().toList());
        // Compared in order: the cycle search names are expected alphabetically.
        assertEquals(List.of("LAVAL", "SEDGEWICK_WAYNE", "TARJAN_SCC", "TINKERPOP"), Algorithms.getNamesFor(Type.CYCLE_SEARCH));

        // Valid names return without throwing.
        Algorithms.validate(Type.SMELL_DETECTOR, "CD", "HL");
        assertThrows(InvalidAlgorithmNameException.class, () -> Algorithms.validate(Type.SMELL_DETECTOR, "CD", "LAVAL"));
        assertThrows(InvalidAlgorithmNameException.class, () -> Algorithms.validate(Type.SMELL_DETECTOR, "cd"));
        // a YAML list drops the invalid name and keeps the others
        assertEquals(List.of("CD"), names(AnalysisConfiguration.fromYAML("detectors: {smellDetectors: [CD, NOPE]}").getDetectors().getSmellDetectors()));
    }

    /**
     * Reduces descriptors to their names so lists can be compared as plain strings.
     */
    private static List<String> names(List<AlgorithmDescriptor> descriptors) {
        return descriptors.stream().map(AlgorithmDescriptor::getName).toList();
    }
}
