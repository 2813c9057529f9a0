/*
 * Builds the five Guice modules for a project analysis, each fed the matching part of one
 * AnalysisConfiguration.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.AnalysisConfiguration;

public class InjectionHelper {

    public static com.google.inject.Module[] getProjectAnalysisModules(AnalysisConfiguration configuration) {
        // The parser configuration goes to both ParsersModule and DetectorsModule, and
        // AnalysisModule receives the whole configuration besides its parts.
        return new com.google.inject.Module[]{
                new ProcessorsModule(),
                new ParsersModule(configuration.getParser()),
                new AnalysisModule(
                        configuration.getMetrics(),
                        configuration.getVersionEnum(),
                        configuration.getTracker(),
                        configuration
                ),
                new OutputModule(configuration.getOutput()),
                new DetectorsModule(configuration.getDetectors(), configuration.getParser()),
        };

    }

}
