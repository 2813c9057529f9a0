package com.meltenia.analysis;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.InvalidRemoteException;
import com.meltenia.inject.InjectionHelper;
import com.meltenia.persistence.IProjectRepository;
import com.meltenia.persistence.TransactionException;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Meltenia implements MelteniaFacade {
    private static final Logger logger = LogManager.getLogger();
    private final IProjectRepository repository;

    /**
     * Create a new instance of Meltenia and use the provided repository for persisting data
     * @param repository a repository to persisting project data
     */
    public Meltenia(IProjectRepository repository) {
        // Defaults the root log level to INFO.
        this(repository, Level.INFO);
    }

    /**
     * Create a new instance of Meltenia and use the provided repository for persisting data and set the logging level
     * @param repository a repository to persisting project data
     * @param loggingLevel the logging level to set
     */
    public Meltenia(IProjectRepository repository, Level loggingLevel) {
        this.repository = repository;
        // Sets the log4j root level for the whole process, not just this instance.
        setLoggingLevel(loggingLevel);
    }

    /**
     * @inheritDoc
     */
    @Override
    public AnalysisSummary analyse(Project project) throws InvalidRemoteException {
        // A fresh injector is built on every call from the project's own analysis configuration.
        final Injector guice = Guice.createInjector(InjectionHelper.getProjectAnalysisModules(project.getAnalysisConfiguration()));

        final AnalysisFactory analysisFactory = guice.getInstance(InjectableAnalysisFactory.class);

        return analyse(project, analysisFactory);
    }

    /**
     * @inheritDoc
     */
    @Override
    public AnalysisSummary analyse(Project project, AnalysisFactory factory) throws InvalidRemoteException {
        // Both helpers get the same factory, so version enumeration and analysis share one
        // configuration.
        final ProjectVersioningManager pvm = new ProjectVersioningManager(factory);
        final ProjectAnalysis pja = new ProjectAnalysis(factory, repository);

        // Update versions
        pvm.updateVersions(project);
        // Save the versions
        save(project);
        // Update versions again: saving may replace the version instances, which drops their
        // version control system and source paths
        pvm.updateVersions(project);

        // Runs even when save returned false, because that result is not checked.
        return pja.analyse(project);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean save(final Project project) {
        // Only TransactionException is caught and reported as false. The project is saved before
        // its version graphs, and null or empty graphs are skipped.
        try {
            repository.save(project);
            // Save the non-empty dependency graph of each version
            for (Version version : project.getVersions()) {
                final DependencyGraph graph = version.getDependencyGraph();
                if (graph != null && !graph.isEmpty())
                    repository.saveDependencyGraph(project, version);

            }

            // Saved once per project, after every version graph.
            if (project.getTemporalGraph() != null && !project.getTemporalGraph().isEmpty())
                repository.saveTemporalGraph(project);

            logger.info("Saved project '{}' and '{}' versions to database.", project.getName(), project.getVersions().size());

            return true;
        } catch (TransactionException e) {
            logger.error("Error while saving project '{}' to database.", project.getName());

            return false;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void fetch(final Project project) throws InvalidRemoteException {
        // Builds the same injector as analyse, but only updates versions; nothing is saved or
        // analysed.
        final Injector guice = Guice.createInjector(InjectionHelper.getProjectAnalysisModules(project.getAnalysisConfiguration()));

        final AnalysisFactory analysisFactory = guice.getInstance(InjectableAnalysisFactory.class);
        final ProjectVersioningManager pvm = new ProjectVersioningManager(analysisFactory);

        // Update versions
        pvm.updateVersions(project);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setLoggingLevel(Level level) {
        // A null level leaves the current root level unchanged.
        if (level != null) {
            Configurator.setRootLevel(level);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IProjectRepository getRepository() {
        return repository;
    }
}
