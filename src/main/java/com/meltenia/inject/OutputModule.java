/*
 * Chooses which result files an analysis writes and how each is produced. Each output kind is a
 * provider method returning an OutputDescriptor that pairs a record or graph generator with a CSV,
 * GraphML or Gryo writer, under either a fixed file name or a per-version name. Boolean flags in
 * the output configuration filter these into a project-level list and a version-level list. The
 * OutputManager provider wraps both lists with the output folder, or returns EmptyOutputManager
 * when no directory is set.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.OutputConfiguration;
import com.meltenia.processors.outputengine.AffectsEdgeRecordGenerator;
import com.meltenia.processors.outputengine.ArchitecturalSmellRecordGenerator;
import com.meltenia.processors.outputengine.CSVOutputWriter;
import com.meltenia.processors.outputengine.ComponentsRecordGenerator;
import com.meltenia.processors.outputengine.DependencyEdgeRecordGenerator;
import com.meltenia.processors.outputengine.DependencyGraphGenerator;
import com.meltenia.processors.outputengine.EmptyOutputManager;
import com.meltenia.processors.outputengine.EntityTrackingRecordGenerator;
import com.meltenia.processors.outputengine.GraphMLGraphWriter;
import com.meltenia.processors.outputengine.GryoGraphWriter;
import com.meltenia.processors.outputengine.MembershipEdgeRecordGenerator;
import com.meltenia.processors.outputengine.OutputDescriptor;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.outputengine.OutputManagerImpl;
import com.meltenia.processors.outputengine.ProjectNodeRecordGenerator;
import com.meltenia.processors.outputengine.TemporalGraphGenerator;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class OutputModule extends AbstractModule {

    /**
     * Source of the output directory and of the write flags that decide which descriptors reach
     * the two lists.
     */
    private final OutputConfiguration configuration;

    public OutputModule(OutputConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Falls back to a freshly constructed OutputConfiguration, so the output directory and flags
     * are whatever that class defaults to.
     */
    public OutputModule() {
        this(new OutputConfiguration());
    }

    /**
     * Not scoped, so each injection builds a new manager; the two lists it receives are singletons
     * and therefore shared between those managers.
     */
    @Provides
    public OutputManager provideOutputManager(
            @Named("projectOutputDescriptors")
            List<OutputDescriptor> projectOutputDescriptors,
            @Named("versionOutputDescriptors")
            List<OutputDescriptor> versionOutputDescriptors
    ) {

        // With no output directory nothing is written. Otherwise files go to an absolute
        // "melteniaOutput" folder inside that directory, so "out" resolves to <working
        // dir>/out/melteniaOutput.
        if (configuration.getOutputDirPath() != null) {
            return new OutputManagerImpl(
                    projectOutputDescriptors, versionOutputDescriptors,
                    Paths.get(configuration.getOutputDirPath(), "melteniaOutput").toAbsolutePath()
            );
        }
        return new EmptyOutputManager();
    }

    /**
     * Guice builds all three descriptors to call this method, but a descriptor enters the list
     * only when its flag is set, in the order entities, temporal GraphML, temporal Gryo. With
     * every flag off the list is empty, and as a singleton the same list is handed to every
     * manager.
     */
    @Provides
    @Named("projectOutputDescriptors")
    @Singleton
    public List<OutputDescriptor> projectOutputDescriptors(@Named("entityVerticesOutputDescriptor") OutputDescriptor entityVertices,
                                                           @Named("temporalGraphOutputDescriptor") OutputDescriptor temporalGraph,
                                                           @Named("temporalGraphGryoOutputDescriptor") OutputDescriptor temporalGraphGryo) {
        ArrayList<OutputDescriptor> od = new ArrayList<>();
        if (configuration.getWriteEntities()) od.add(entityVertices);
        if (configuration.getWriteTemporalGraph()) od.add(temporalGraph);
        if (configuration.getWriteTemporalGraphGryo()) od.add(temporalGraphGryo);
        return od;
    }

    /**
     * The list follows the order of the flag checks, not of the parameters, so the Gryo dependency
     * graph comes last, after project metrics. For example, with only dependency graph, project
     * metrics and Gryo graph enabled, the list is dependencyGraph, projectMetrics,
     * dependencyGraphGryo.
     */
    @Provides
    @Named("versionOutputDescriptors")
    @Singleton
    public List<OutputDescriptor> versionOutputDescriptors(@Named("smellCharacteristicsOutputDescriptor") OutputDescriptor smellCharacteristics,
                                                           @Named("componentMetricsOutputDescriptor") OutputDescriptor componentMetrics,
                                                           @Named("affectsEdgeOutputDescriptor") OutputDescriptor affectsEdges,
                                                           @Named("membershipEdgeOutputDescriptor") OutputDescriptor membershipEdges,
                                                           @Named("dependsOnEdgeOutputDescriptor") OutputDescriptor dependsOnEdges,
                                                           @Named("dependencyGraphOutputDescriptor") OutputDescriptor dependencyGraph,
                                                           @Named("dependencyGraphGryoOutputDescriptor") OutputDescriptor dependencyGraphGryo,
                                                           @Named("projectMetricsOutputDescriptor") OutputDescriptor projectMetrics) {

        ArrayList<OutputDescriptor> od = new ArrayList<>();
        if (configuration.getWriteSmellCharacteristics()) od.add(smellCharacteristics);
        if (configuration.getWriteComponentMetrics()) od.add(componentMetrics);
        if (configuration.getWriteAffected()) od.add(affectsEdges);
        if (configuration.getWriteMembership()) od.add(membershipEdges);
        if (configuration.getWriteDependency()) od.add(dependsOnEdges);
        if (configuration.getWriteDependencyGraph()) od.add(dependencyGraph);
        if (configuration.getWriteProjectMetrics()) od.add(projectMetrics);
        if (configuration.getWriteDependencyGraphGryo()) od.add(dependencyGraphGryo);

        return od;
    }

    /**
     * The CSV descriptors from here through the dependency-edge one are singletons, so one
     * generator and writer pair serves every injection; each pairs a record generator with a
     * CSVOutputWriter under a fixed file name.
     */
    @Provides
    @Named("smellCharacteristicsOutputDescriptor")
    @Singleton
    private OutputDescriptor provideSmellCharacteristicsOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "smell-characteristics.csv",
                new ArchitecturalSmellRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    @Provides
    @Named("componentMetricsOutputDescriptor")
    @Singleton
    private OutputDescriptor provideComponentsMetricOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "component-metrics.csv",
                new ComponentsRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    @Provides
    @Named("affectsEdgeOutputDescriptor")
    @Singleton
    private OutputDescriptor provideAffectsEdgeOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "smell-affects.csv",
                new AffectsEdgeRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    @Provides
    @Named("membershipEdgeOutputDescriptor")
    @Singleton
    private OutputDescriptor provideMembershipEdgeOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "component-membership.csv",
                new MembershipEdgeRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    @Provides
    @Named("dependsOnEdgeOutputDescriptor")
    @Singleton
    private OutputDescriptor provideDependsOnEdgeOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "component-dependencies.csv",
                new DependencyEdgeRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    /**
     * Produces entity-tracking.csv under the name entityVerticesOutputDescriptor. It is unscoped,
     * so each injection creates a new generator and writer; within this module only the singleton
     * project list requests it.
     */
    @Provides
    @Named("entityVerticesOutputDescriptor")
    public OutputDescriptor provideTemporalGraphDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "entity-tracking.csv",
                new EntityTrackingRecordGenerator(),
                new CSVOutputWriter()
        );
    }

    /**
     * Writes one GraphML file per version, named from the version's index and id: index 3 with id
     * a1b2 gives dependency-graph-3_a1b2.graphml, so each version gets its own file as long as
     * index and id differ.
     */
    @Provides
    @Named("dependencyGraphOutputDescriptor")
    public OutputDescriptor provideDependencyGraphOutputDescriptor() {
        return
                OutputDescriptor.multiStreamOutput(
                        new DependencyGraphGenerator(),
                        new GraphMLGraphWriter(),
                        (p, v) -> String.format("dependency-graph-%d_%s.graphml",
                                v.getVersionIndex(),
                                v.getVersionId())
                );
    }
    /**
     * Project-level metrics land in one CSV, project-metrics.csv, although this descriptor is
     * placed in the version list above.
     */
    @Provides
    @Named("projectMetricsOutputDescriptor")
    public OutputDescriptor provideProjectMetricsOutputDescriptor() {
        return
                OutputDescriptor.singleStreamOutput(
                        "project-metrics.csv", new ProjectNodeRecordGenerator(), new CSVOutputWriter()
                );
    }

    /**
     * The same TemporalGraphGenerator class feeds two descriptors; this one writes GraphML and the
     * next one Gryo, each into a single file.
     */
    @Provides
    @Named("temporalGraphOutputDescriptor")
    public OutputDescriptor provideTemporalGraphOutputDescriptor() {
        return
                OutputDescriptor.singleStreamOutput(
                        "temporal-graph.graphml", new TemporalGraphGenerator(), new GraphMLGraphWriter()
                );
    }

    @Provides
    @Named("temporalGraphGryoOutputDescriptor")
    public OutputDescriptor provideTemporalGraphGryoOutputDescriptor() {
        return OutputDescriptor.singleStreamOutput(
                "temporal-graph.gryo",
                new TemporalGraphGenerator(),
                new GryoGraphWriter()
        );
    }

    /**
     * Mirrors the GraphML dependency graph with a Gryo writer and a .gryo extension, again one
     * file per version; index 0 with id v1 gives dependency-graph-0_v1.gryo.
     */
    @Provides
    @Named("dependencyGraphGryoOutputDescriptor")
    public OutputDescriptor provideDependencyGraphGryoOutputDescriptor() {
        return
                OutputDescriptor.multiStreamOutput(
                        new DependencyGraphGenerator(),
                        new GryoGraphWriter(),
                        (p, v) -> String.format("dependency-graph-%d_%s.gryo",
                                v.getVersionIndex(),
                                v.getVersionId())
                );
    }


}
