package com.meltenia.data.project;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Converter
public class ProjectResultsSummaryYamlConverter implements AttributeConverter<ProjectResultsSummary, String> {

    /**
     * Converts the project summary into a YAML string.
     *
     * @param projectResultsSummary the project summary to convert
     * @return YAML string representation of the project summary
     */
    @Override
    public String convertToDatabaseColumn(ProjectResultsSummary projectResultsSummary) {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setPrettyFlow(false);
        Yaml yaml = new Yaml(dumperOptions);
        // Dumping a bean emits a class tag, which load uses to rebuild the right type. A null
        // summary is written as "null".
        return yaml.dump(projectResultsSummary);
    }


    /**
     * Converts a YAML string into a ProjectResultsSummary object.
     * If the input string is blank or null, returns a new ProjectResultsSummary.
     *
     * @param s the YAML string to convert
     * @return ProjectResultsSummary object
     */
    @Override
    public ProjectResultsSummary convertToEntityAttribute(String s) {
        if (s == null || s.isBlank()) {
            return new ProjectResultsSummary();
        }
        Yaml yaml = new Yaml();
        // Relies on that class tag; YAML describing any other type fails here with
        // ClassCastException.
        return (ProjectResultsSummary) yaml.load(s);
    }
}
