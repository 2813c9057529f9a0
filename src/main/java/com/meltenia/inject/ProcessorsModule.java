/*
 * Provides the ordered processor lists run on each version and on the whole project. Both lists
 * are assembled in provider methods from processors injected by name, with the programming
 * language deciding whether an extra scoped-instability step leads the version list.
 */
package com.meltenia.inject;

import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.processors.Processor;
import com.meltenia.processors.asml.ScopedInstabilityProcessor;
import com.meltenia.processors.asengine.ArchitecturalSmellDetectionProcessor;
import com.meltenia.processors.atdengine.ATDIndex;
import com.meltenia.processors.metricsengine.ProjectMetricProcessor;
import com.meltenia.processors.metricsengine.VersionMetricProcessor;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

public class ProcessorsModule extends AbstractModule {

    public ProcessorsModule() {}

    /**
     * Left empty because this module contributes bindings only through its provider methods.
     */
    @Override
    protected void configure() {

    }

    /**
     * Unscoped, so each injection builds a new list from the injected processors.
     */
    @Provides
    @Named("versionAnalysisProcessors")
    public List<Processor<Version>> provideVersionAnalysisProcessors(
            @Named("metricCalculationProcessor") VersionMetricProcessor componentMetrics,
            ArchitecturalSmellDetectionProcessor detectionProcessor,
            @Named("smellCharacteristicsProcessor") VersionMetricProcessor smellCharacteristics,
            @Named("indexCalculators") List<ATDIndex> indexCalculators,
            @Named("programmingLanguage") ProgrammingLanguage language
    ) {

        // List order: for ASML the scoped instability processor, then component metrics, smell
        // detection, smell characteristics, then the index calculators in their given order.
        // Consumers see exactly this order.
        List<Processor<Version>> processors = new ArrayList<>();
        if (language == ProgrammingLanguage.ASML) {
            // Created with new rather than by the injector, so it receives no injected
            // dependencies and a fresh instance each time the list is built.
            processors.add(new ScopedInstabilityProcessor());
        }
        processors.add(componentMetrics);
        processors.add(detectionProcessor);
        processors.add(smellCharacteristics);
        processors.addAll(indexCalculators);

        return processors;
    }

    /**
     * Yields a new single-element list holding the project metric processor on each injection.
     */
    @Provides
    @Named("projectAnalysisProcessors")
    public List<Processor<Project>> provideProjectAnalysisProcessors(
            @Named("projectMetricCalculationProcessor") ProjectMetricProcessor projectMetricProcessor
            ) {

        List<Processor<Project>> processors = new ArrayList<>();

        processors.add(projectMetricProcessor);

        return processors;
    }



}
