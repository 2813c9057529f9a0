package com.meltenia.data.project;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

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
        Yaml yaml = new Yaml(new Constructor() {
            @Override
            protected Class<?> getClassForName(String name) throws ClassNotFoundException {
                // Only the summary's own class tag is built; a tag naming any other class fails
                // with YAMLException before anything is created.
                if (!ProjectResultsSummary.class.getName().equals(name)) {
                    throw new ClassNotFoundException(name);
                }
                return super.getClassForName(name);
            }
        });
        // Relies on that class tag; YAML describing a plain value or collection fails here with
        // ClassCastException.
        return (ProjectResultsSummary) yaml.load(s);
    }
}
