package com.meltenia.inject;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.MetricsConfiguration;
import com.meltenia.data.conf.TrackerConfiguration;
import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.ves.FileDescriptorEnumerationStrategy;
import com.meltenia.data.ves.IVersionEnumerationStrategy;
import com.meltenia.processors.atdengine.ATDIndex;
import com.meltenia.processors.metricsengine.Metric;
import com.meltenia.processors.metricsengine.ProjectMetricProcessor;
import com.meltenia.processors.metricsengine.VersionMetricProcessor;
import com.meltenia.processors.metricsengine.project.TechnicalDebtRatingResolver;
import com.meltenia.processors.metricsengine.project.TechnicalDebtTimeConverter;
import com.meltenia.processors.trackingengine.SimilarityScorer;
import com.meltenia.processors.trackingengine.TrackerProcessor;
import com.meltenia.processors.utils.EmpiricalDistribution;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This module extends a {@link AbstractModule}.
 * In this extension, there are all the binder for each implementation of strategy required in runtime by the application.
 */

public class AnalysisModule extends AbstractModule {

	private final MetricsConfiguration metricsConf;
	private final VersionEnumConfiguration vEnumConf;
	private final TrackerConfiguration trackerConf;

	private final AnalysisConfiguration analysisConf;

	/** It obtains the configurations of the metrics, the version enumeration, the tracker and the analysis */
	public AnalysisModule(MetricsConfiguration metricsConf, VersionEnumConfiguration vEnumConf, TrackerConfiguration trackerConf, AnalysisConfiguration analysisConf) {
		this.metricsConf = metricsConf;
		this.vEnumConf = vEnumConf;
		this.trackerConf = trackerConf;
		this.analysisConf = analysisConf;
	}

	/**
	 * It calls the module constructor by initializing default configuration for the parameters
	 *
	 * @see AnalysisModule#AnalysisModule(MetricsConfiguration, VersionEnumConfiguration, TrackerConfiguration, AnalysisConfiguration)
	 */
	public AnalysisModule() {
		// Uses default-constructed configurations for all four parts.
		this(new MetricsConfiguration(), new VersionEnumConfiguration(), new TrackerConfiguration(), new AnalysisConfiguration());
	}

	/** This method is overridden to define what is bound to what */
	@Override
	protected void configure() {
		//BIND THE SMELL CHARACTERISTIC SET
		Multibinder<Metric<Version, DependencyGraph>> mbSC =
				Multibinder.newSetBinder(binder(), new TypeLiteral<Metric<Version, DependencyGraph>>() {
				}, Names.named("smellCharacteristicsSet"));
		// Each configured smell characteristic class joins the named set that
		// provideSmellCharacteristicsProcessor consumes.
		metricsConf.getSmellCharacteristics().stream().forEach(a -> mbSC.addBinding().to(a.getAlgorithmClass()));

		//BIND THE COMPONENT METRIC SET
		Multibinder<Metric<Version, DependencyGraph>> mbCM =
				Multibinder.newSetBinder(binder(), new TypeLiteral<Metric<Version, DependencyGraph>>() {
				}, Names.named("componentMetricsSet"));
		// Feeds the set consumed by provideMetricCalculationProcessor.
		metricsConf.getComponentMetrics().stream().forEach(a -> mbCM.addBinding().to(a.getAlgorithmClass()));

		//BIND THE PROJECT METRIC SET
		Multibinder<Metric<Project, TemporalGraph>> mbPM =
				Multibinder.newSetBinder(binder(), new TypeLiteral<Metric<Project, TemporalGraph>>() {
				}, Names.named("projectMetricsSet"));
		// The project metric set is always declared, and filled only when tracking is enabled.
		if (analysisConf.getTracker().isTrackingEnabled()) {
			metricsConf.getProjectMetrics().stream().forEach(a -> mbPM.addBinding().to(a.getAlgorithmClass()));
		}

		// If the converter resource cannot be loaded, a one-to-one converter is used and the
		// IOException is not reported.
		TechnicalDebtTimeConverter timeConverter;
		try {
			timeConverter = TechnicalDebtTimeConverter.fromResources();
		} catch (IOException e) {
			timeConverter = TechnicalDebtTimeConverter.oneToOne();
		}
		bind(TechnicalDebtTimeConverter.class)
				.annotatedWith(Names.named("techDebtIndexToTimeConverter"))
				.toInstance(timeConverter);

		// If the resource cannot be loaded, an empty distribution is bound instead.
		EmpiricalDistribution ecdf;
		try {
			ecdf = EmpiricalDistribution.loadFromResources();
		} catch (IOException e) {
			ecdf = EmpiricalDistribution.empty();
		}
		bind(EmpiricalDistribution.class)
				.annotatedWith(Names.named("techDebtScoreECDF"))
				.toInstance(ecdf);

		// Falls back to an empty resolver. Unlike the two bindings above, this one carries no
		// name.
		TechnicalDebtRatingResolver tdrr;
		try {
			 tdrr = TechnicalDebtRatingResolver.loadFromResources();
		} catch (IOException e) {
			tdrr = TechnicalDebtRatingResolver.empty();
		}
		bind(TechnicalDebtRatingResolver.class)
				.toInstance(tdrr);

		// Configure version enumerator algorithm
		Class<IVersionEnumerationStrategy> algorithmClass = vEnumConf.getVersionEnumerator().getAlgorithmClass();
		// The concrete strategy comes from configuration. Guice resolves its constructor
		// dependencies from bindings anywhere in this module, so the order of the statements does
		// not matter.
		bind(IVersionEnumerationStrategy.class).to(algorithmClass);

		//BIND THE INDEX CALCULATION SET
		Multibinder<ATDIndex> mbIC =
				Multibinder.newSetBinder(binder(), new TypeLiteral<ATDIndex>() {
				}, Names.named("indexCalculatorsSet"));
		metricsConf.getIndexCalculators().stream().forEach(a -> mbIC.addBinding().to(a.getAlgorithmClass()));

		// The file path and flag are bound only when the configured class is exactly
		// FileDescriptorEnumerationStrategy, whose injected constructor needs them. A subclass
		// would not get them.
		if (algorithmClass.equals(FileDescriptorEnumerationStrategy.class)) {
			bind(Path.class)
					.annotatedWith(Names.named("manualVersionEnumerationFile"))
					.toInstance(Paths.get(vEnumConf.getEnumVersionsFile()));

			bindConstant().annotatedWith(Names.named("enumerateFirstNonAnalysedOnly"))
					.to(vEnumConf.getFirstNonAnalysedOnly());
		}

		//BIND THE DATE ENUMERATION STRATEGY
		bindConstant().annotatedWith(Names.named("startDate")).to(vEnumConf.getStartingDate());
		bindConstant().annotatedWith(Names.named("finishDate")).to(vEnumConf.getFinishDate());
		bindConstant().annotatedWith(Names.named("intervalInDays")).to(vEnumConf.getIntervalDays());

		bindConstant().annotatedWith(Names.named("versionControlSystem")).to(vEnumConf.getVcs());
		bindConstant().annotatedWith(Names.named("forceGitCheckout")).to(vEnumConf.getForceGitCheckout());

		// BIND TRACKER ALGORITHMS
		bind(TrackerProcessor.class).to(trackerConf.getTracker().getAlgorithmClass());

		// The anonymous TypeLiteral subclass keeps the generic type argument, so scorers for
		// smells and components are bound separately.
		bind(new TypeLiteral<SimilarityScorer<ArchitecturalSmell>>() {
		})
				.annotatedWith(Names.named("smellSimilarityScorer"))
				.to(trackerConf.getSmellSimilarityScorer().getAlgorithmClass());

		bind(new TypeLiteral<SimilarityScorer<Component>>() {
		})
				.annotatedWith(Names.named("componentSimilarityScorer"))
				.to(trackerConf.getComponentSimilarityScorer().getAlgorithmClass());

		bindConstant().annotatedWith(Names.named("jaccardSimilarityThreshold")).to(trackerConf.getJaccardSimilarityThreshold());

		bindConstant().annotatedWith(Names.named("failOnParsingError")).to(analysisConf.getFailOnError());
	}// end configure

	//FURTHER PROVISION: Annotations & Types

	/**
	 * Provides the set of SmellCharacteristics Calculators through a {@link VersionMetricProcessor} based on the
	 * smellCharacteristicsSet multibinder.
	 *
	 * @param smellCharacteristics the collection of smellCharacteristics calculators
	 * @return a {@link VersionMetricProcessor}
	 */
	@Provides
	@Named("smellCharacteristicsProcessor")
	@Singleton
	public VersionMetricProcessor provideSmellCharacteristicsProcessor(@Named("smellCharacteristicsSet") Set<Metric<Version, DependencyGraph>> smellCharacteristics) {
		// The set is copied into a list in its iteration order. Because of @Singleton, one
		// processor is shared per injector.
		return new VersionMetricProcessor(new ArrayList<>(smellCharacteristics));
	}

	/**
	 * Provides the set of Component Metric Calculators through a {@link VersionMetricProcessor} based on the
	 * componentMetricsSet multibinder.
	 *
	 * @param componentMetrics the collection of component metric calculators
	 * @return a {@link VersionMetricProcessor}
	 */
	@Provides
	@Named("metricCalculationProcessor")
	@Singleton
	public VersionMetricProcessor provideMetricCalculationProcessor(@Named("componentMetricsSet") Set<Metric<Version, DependencyGraph>> componentMetrics) {
		return new VersionMetricProcessor(new ArrayList<>(componentMetrics));
	}

	/**
	 * Provides the set of Project Metric Calculators through a {@link ProjectMetricProcessor} based on the
	 * projectMetricsSet multibinder.
	 *
	 * @param projectMetrics the collection of project metric calculators
	 * @return a {@link ProjectMetricProcessor}
	 */
	@Provides
	@Named("projectMetricCalculationProcessor")
	@Singleton
	public ProjectMetricProcessor provideProjectMetricCalculationProcessor(@Named("projectMetricsSet") Set<Metric<Project, TemporalGraph>> projectMetrics) {
		return new ProjectMetricProcessor(new ArrayList<>(projectMetrics));
	}

	/**
	 * Provide the list of Index Calculation from Guice multi-bindings.
	 *
	 * @param indexCalculators the collection of IndexCalculators.
	 * @return a {@link List} of {@link ATDIndex}.
	 */
	@Provides
	@Named("indexCalculators")
	public List<ATDIndex> provideIndexCalculators(@Named("indexCalculatorsSet") Set<ATDIndex> indexCalculators) {
		// Without @Singleton, each injection receives a new list.
		return new ArrayList<>(indexCalculators);
	}

}
