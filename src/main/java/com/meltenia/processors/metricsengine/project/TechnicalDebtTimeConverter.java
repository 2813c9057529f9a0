/*
 * Converts a technical debt index into minutes or hours using a minutes-per-unit factor looked up
 * by language name. A language-specific entry is preferred, then the "all" entry, then 1.0. A YAML
 * document without the "minutes-per-loc" key gives the one-to-one converter.
 */
package com.meltenia.processors.metricsengine.project;

import com.meltenia.data.project.ProgrammingLanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class TechnicalDebtTimeConverter {
    /**
     * Keys are language names as produced by ProgrammingLanguage.toString, plus an optional "all".
     */
    private final Map<String, Double> minutesPerLineOfCode;

    public static TechnicalDebtTimeConverter fromResources() throws IOException {
        try(InputStream is = TechnicalDebtTimeConverter.class.getClassLoader().getResourceAsStream("minutes-per-loc.yml")) {
            return fromYaml(is);
        }
    }

    public static TechnicalDebtTimeConverter fromYaml(String yaml) throws IOException {
        try(ByteArrayInputStream is = new ByteArrayInputStream(yaml.getBytes())) {
            return fromYaml(is);
        }
    }

    public static TechnicalDebtTimeConverter fromYaml(InputStream is) {
        Yaml yaml = new Yaml();
        Map<String, Object> obj = yaml.load(is);
        if(obj.containsKey("minutes-per-loc")) {
            Map<String, Double> mpl = (Map<String, Double>) obj.get("minutes-per-loc");
            return new TechnicalDebtTimeConverter(mpl);
        }
        return oneToOne();
    }

    public TechnicalDebtTimeConverter(Map<String, Double> minutesPerLineOfCode) {
        this.minutesPerLineOfCode = minutesPerLineOfCode;
    }

    public static TechnicalDebtTimeConverter oneToOne() {
        return new TechnicalDebtTimeConverter(Map.of("all", 1.0));
    }

    public double convertToMinutes(ProgrammingLanguage language, double atdi) {
        // A language entry overrides "all", which in turn overrides 1.0.
        double conversionFactor = minutesPerLineOfCode.getOrDefault("all", 1.0);
        String l = language.toString();
        if(minutesPerLineOfCode.containsKey(l)) {
            conversionFactor = minutesPerLineOfCode.get(l);
        }
        return conversionFactor * atdi;
    }

    public double convertToHours(ProgrammingLanguage language, double atdi) {
        // For example, a factor of 1.5 and an index of 200 give 300 minutes, which is 5 hours.
        return convertToMinutes(language, atdi) / 60.0;
    }
}
