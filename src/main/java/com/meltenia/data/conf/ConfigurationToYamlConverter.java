/*
 * Lets JPA store an AnalysisConfiguration in one string column as YAML and rebuild it on load,
 * handing both directions to AnalysisConfiguration's static toYAML and fromYAML methods; the
 * converter holds no state besides a logger.
 */
package com.meltenia.data.conf;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts an {@link AnalysisConfiguration} to and from YAML for persistence.
 */
@Converter
public class ConfigurationToYamlConverter implements AttributeConverter<AnalysisConfiguration, String> {
    private final static Logger logger = LogManager.getLogger();


    @Override
    public String convertToDatabaseColumn(AnalysisConfiguration analysisConfiguration) {
        return AnalysisConfiguration.toYAML(analysisConfiguration, false);
    }

    @Override
    public AnalysisConfiguration convertToEntityAttribute(String s) {
        // Must read the text that convertToDatabaseColumn writes, so a change to the YAML format
        // has to be made in both directions together.
        return AnalysisConfiguration.fromYAML(s);
    }

}
