package com.meltenia.data.conf;

import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.processors.asengine.thresholds.Threshold;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Helper methods for converting a {@link AnalysisConfiguration} to and from a map, merging key=value properties into
 * it and printing it.
 */
public final class ConfigUtils {
    private static final Logger logger = LogManager.getLogger();
    /**
     * Separator of elements in Analysis Config encoded arrays
     */
    public static final String ARRAY_ELEMENT_SEP = ",";
    /**
     * Separators of arrays in Analysis Config encoded arrays
     */
    public static final String ARRAYS_SEP = ";";

    private ConfigUtils() {
    }


    /**
     * Convenience method for {@link #encodeStrings(Collection)}
     *
     * @param strings the strings to encode to a single String
     * @return the strings list encoded into a single string separated by {@link #ARRAY_ELEMENT_SEP}
     */
    public static String encodeStrings(String... strings) {
        // Elements that contain ',' are not escaped, so they come back as several elements when
        // decoded.
        return String.join(ARRAY_ELEMENT_SEP, strings);
    }

    /**
     * Encodes a list of strings into a single string. Tho encoded string can be decoded by {@link #decodeString(String)}
     *
     * @param strings list of strings
     * @return the strings list encoded into a single string separated by {@link #ARRAY_ELEMENT_SEP}
     */
    public static String encodeStrings(Collection<String> strings) {
        return String.join(ARRAY_ELEMENT_SEP, strings);
    }

    /**
     * Decodes what it is encoded by {@link #encodeStrings(Collection)}
     *
     * @param encodedValue the encoded string
     * @return the decoded string into a set of strings
     */
    public static Set<String> decodeString(String encodedValue) {
        // Null gives an empty immutable set; any other input gives a new mutable set, so
        // duplicates collapse and order is lost. String.split drops trailing empty parts: "a,b,"
        // decodes to {a, b}, while "" decodes to a set holding one empty string.
        if (encodedValue == null)
            return Set.of();
        else
            return new HashSet<>(List.of(encodedValue.split(ARRAY_ELEMENT_SEP)));
    }

    /**
     * Encodes a list of lists of strings into a single string. The encoded string can be decoded by {@link #decodeArrays(String)}
     *
     * @param arrays the list of lists of strings
     * @return the encoded string
     */
    public static String encodeArrays(Collection<? extends Collection<String>> arrays) {
        return arrays.stream().
                map(ConfigUtils::encodeStrings).
                collect(Collectors.joining(ARRAYS_SEP));
    }

    /**
     * Encodes a list of lists of strings into a single string. The encoded string can be decoded by {@link #decodeArrays(String)}
     *
     * @param arrays the list of lists of strings
     * @return the encoded string
     */
    public static String encodeArrays(Collection<String>... arrays) {
        return encodeArrays(Arrays.asList(arrays));
    }


    /**
     * Decodes a string encoded by {@link #encodeArrays(Collection[])}
     *
     * @param encodedValue the encoded string
     * @return the decoded string into a collection of collections of strings
     */
    public static Set<Set<String>> decodeArrays(String encodedValue) {
        // Splits on ';' first, then each part on ',': "a,b;c" gives {{a, b}, {c}}. Equal inner
        // sets collapse, so "a;a" gives {{a}}.
        return encodedValue == null ? Set.of() : Arrays.stream(encodedValue.split(ARRAYS_SEP)).map(ConfigUtils::decodeString).collect(Collectors.toSet());
    }


    /**
     * Converts an AnalysisConfiguration to a map of keys and values. The keys are the property names and the values are the property values
     *
     * @param conf the configuration to convert
     * @return the map of keys and values
     */
    public static Map<String, Object> toMap(AnalysisConfiguration conf) {
        ObjectMapper mapper = new ObjectMapper();
        // The empty TypeReference takes its type from the return type. Nested beans become nested
        // maps, which merge walks by key path.
        return mapper.convertValue(conf, new TypeReference<>() {
        });
    }


    /**
     * Converts a map of properties to an AnalysisConfiguration object
     *
     * @param conf the map of properties in {@link ObjectMapper} format
     * @return the AnalysisConfiguration object
     */
    public static AnalysisConfiguration fromMap(Map<String, Object> conf) {
        ObjectMapper mapper = new ObjectMapper();
        // Keys with no matching property are ignored, so a misspelled merge key is dropped without
        // an error.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper.convertValue(conf, AnalysisConfiguration.class);
    }

    /**
     * Merges a list of properties into an AnalysisConfiguration object
     *
     * @param ac         the current AnalysisConfiguration object
     * @param configKeys the properties to merge in format key=value
     *                   The key should be a path key to the property, the value should be the property value.
     *                   The matching is case-sensitive.
     *                   Example: "parser.sourcePathScannerYAML"="src/main/resources/config.yaml"
     * @return the merged AnalysisConfiguration object
     */
    public static AnalysisConfiguration merge(AnalysisConfiguration ac, String[] configKeys) {
        // With no keys the same instance is returned, skipping the map round trip.
        if (configKeys.length == 0)
            return ac;

        Map<String, String> configMap = new HashMap<>();
        for (String configKey : configKeys) {
            // Only entries that split into exactly two parts are kept, so "k=a=b" and "k=" are
            // ignored. A repeated key keeps its last value.
            String[] split = configKey.split("=");
            if (split.length == 2) {
                String k = split[0];
                String v = split[1];
                configMap.put(k, v);
            }
        }
        return merge(ac, configMap);
    }

    /**
     * Merges a list of properties into an AnalysisConfiguration object
     *
     * @param ac         the current AnalysisConfiguration object
     * @param configKeys a map of properties to merge in format key=value
     *                   The key should be a path key to the property, the value should be the property value.
     *                   The matching is case-sensitive.
     *                   Example: "parser.sourcePathScannerYAML"="src/main/resources/config.yaml"
     * @return the merged AnalysisConfiguration object
     */
    public static AnalysisConfiguration merge(AnalysisConfiguration ac, Map<String, String> configKeys) {
        Map<String, Object> acMap = toMap(ac);
        // example path1.path2=value
        for (var entry : configKeys.entrySet()) {
            // we try to set value on acMap in path style, multiple level if needed
            String k = entry.getKey();
            String v = entry.getValue();
            String[] keySplits = k.split("\\."); // each path element
            Map<String, Object> mapToSet = acMap;
            // Descends only into segments that name an existing map. Any other segment is passed
            // over and the walk stays at the current level, so "a.x.b=1" with no map x still
            // writes b into a. The last segment is always the key that gets written.
            for (int i = 0; i < keySplits.length - 1; i++) {
                // search map for keySplit at current level
                String keySplit = keySplits[i];
                if (mapToSet.get(keySplit) instanceof Map) {
                    // found a map at keySplit, we can go deeper
                    mapToSet = (Map<String, Object>) mapToSet.get(keySplit);
                }
            }
            k = keySplits[keySplits.length - 1];
            // Values are typed by tryParse before Jackson binds them, e.g. "true" becomes Boolean
            // and "5" becomes Integer. Dates stay strings, as the configuration holds them.
            Object value = tryParse(v);
            mapToSet.put(k, value instanceof LocalDate ? v : value);
        }
        try {
            return fromMap(acMap);
        } catch (IllegalArgumentException e) { // fromMap throws runtimeException if the map is not valid
            // The passed configuration is not changed here; the exception reaches the caller after
            // logging.
            logger.error("Failed to merge config keys with configuration: {}", e.getMessage());
            throw e;
        }

    }

    /**
     * Tries the converters in order and returns the first non-null result. A converter that throws
     * counts as no match, and the input string itself is the fallback. Order matters: a level name
     * wins over every other reading, and Integer precedes Long, so "5" is Integer and "5000000000"
     * is Long. "1.5", "NaN" and "1e3" become Double.
     */
    private static Object tryParse(String value) {
        return Stream.<Function<String, Object>>of(Threshold.Level::valueOf,
                        Integer::parseInt,
                        Long::parseLong,
                        Double::parseDouble,
                        LocalDate::parse,
                        (String s) -> {
                            // Returns null rather than false for any other text, so this step does
                            // not claim every string.
                            if (s.equalsIgnoreCase("true"))
                                return true;
                            else if (s.equalsIgnoreCase("false"))
                                return false;
                            else return null;
                        }
                        , Algorithms::fromName)
                .map(f -> {
                    try {
                        return f.apply(value);
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst().orElse(value);
    }


    /**
     * Prints a map to a PrintWriter
     *
     * @param map the map to print
     * @param sw  the writer to print
     */
    public static void printMap(Map<String, Object> map, PrintWriter sw) {
        // Widths come from leaf entries at every nesting level, so nested rows line up with
        // top-level rows.
        int maxKeyLength = calculateMaxLength(map, e -> e.getKey().length());
        int maxValueLength = calculateMaxLength(map, e -> e.getValue() == null ? 0 : e.getValue().toString().length());

        String keyHeader = "Config Key";
        keyHeader += " ".repeat(maxKeyLength - keyHeader.length() + 3);
        String valueHeader = "Default Value";
        valueHeader += " ".repeat(maxValueLength - valueHeader.length() + 2);
        String possibleHeader = "Possible values";

        sw.println(keyHeader + valueHeader + possibleHeader);
        String hline = "-".repeat(valueHeader.length() + keyHeader.length() + possibleHeader.length() + 10);
        sw.println(hline);
        printMapRecursive(map, sw, "", maxKeyLength, maxValueLength, 0);
        sw.println(hline);
        sw.flush();
    }

    /**
     * Nested maps contribute their own maximum instead of their key.
     */
    private static int calculateMaxLength(Map<String, Object> map, Function<Map.Entry<String, Object>, Integer> lengthProvider) {
        int n = 0;
        for (var e : map.entrySet()) {
            if (e.getValue() instanceof Map)
                // recurse on sub-objects
            {
                var n2 = calculateMaxLength((Map<String, Object>) e.getValue(), lengthProvider);
                if (n2 > n)
                    n = n2;
            } else if (e.getValue() instanceof List) {
                // A list's own text is never shorter than the "all" or "[]" shown for it
                n = Math.max(n, lengthProvider.apply(e));
            } else if (lengthProvider.apply(e) > n)
                n = lengthProvider.apply(e);
        }
        return n;
    }

    /**
     * A nested map prints its key on a line of its own, then its entries indented one space per
     * depth with a leading '.'. Entries with null values are not printed.
     */
    private static void printMapRecursive(Map<String, Object> map, PrintWriter sw, String parentKey, int maxKeyLength, int maxValueLength, int depth) {
        if (depth != 0) {
            sw.println(parentKey);
        }
        for (var e : map.entrySet()) {
            if (e.getValue() instanceof Map)
                // recurse on sub-objects
            {
                printMapRecursive((Map<String, Object>) e.getValue(), sw, e.getKey(), maxKeyLength, maxValueLength, depth + 1);
            } else if (e.getValue() != null) {
                String dot = depth > 0 ? "." : "";
                // Top-level keys lack the '.' prefix, hence one extra column. Values start at
                // column maxKeyLength + 3: with maxKeyLength 20 and key "abc", depth 0 pads 20
                // spaces after 3 characters, and depth 1 pads 18 after " .abc".
                int paddingKey = depth == 0 ? maxKeyLength + 1 : maxKeyLength;
                paddingKey = paddingKey - depth - e.getKey().length() + 2;
                String keyString = " ".repeat(depth) + dot + e.getKey();
                String paddingString = " ".repeat(paddingKey);
                String valueString = e.getValue().toString();

                Object valueToParse = valueString;
                // A non-empty list shows "all", and its first element drives the hint. An empty
                // list shows "[]".
                if (e.getValue() instanceof List<?> values && values.size() > 0) {
                    valueString = "all";
                    valueToParse = values.get(0);
                }
                String possibleValues = " ".repeat(maxValueLength - valueString.length() + 2);

                // TODO add more possible values description
                Object parsedValue = tryParse(decodeString(valueToParse.toString()).toArray(String[]::new)[0]);
                if (parsedValue instanceof AlgorithmDescriptor a) {
                    possibleValues += "{" + String.join(", ", Algorithms.getNamesFor(a.getType())) + "}";
                    if (e.getValue() instanceof java.util.List) {
                        possibleValues += " joinable with '%s'".formatted(ARRAY_ELEMENT_SEP);
                    }
                } else if (parsedValue instanceof Integer || parsedValue instanceof Long) {
                    // The hint text is descriptive only; nothing here checks the sign.
                    possibleValues += "<positive integer>";
                } else if (parsedValue instanceof Double || parsedValue instanceof Float) {
                    possibleValues += "<positive floating point>";
                } else if (parsedValue instanceof Boolean) {
                    possibleValues += "{true, false}";
                } else if (parsedValue instanceof LocalDate) {
                    possibleValues += "<date in YYYY-MM-DD format>";
                } else if (VersionControlSystems.isValueOf(parsedValue.toString())) {
                    possibleValues += VersionControlSystems.valuesAsString();
                } else if (parsedValue instanceof String) {
                    possibleValues += "<string or graph label>";
                }
                sw.println(keyString + paddingString + valueString + possibleValues);
            }
        }
    }
}
