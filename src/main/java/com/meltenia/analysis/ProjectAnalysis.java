/*
 * Runs the analysis of a project's not-yet-analysed versions and reports the outcome in an
 * AnalysisSummary. analyse starts memory logging, hands the per-version loop to analyseInternal,
 * then produces project-wide output and closes the output manager. Before the loop, a temporal
 * graph held by the repository is restored when the project has none, so a later run continues
 * from the last saved version. Each version is checked out, given a dependency graph if it lacks
 * one, and passed through the version processors, the tracker, the project processors, version
 * output and the results summary; progress is saved to the repository after every version, whether
 * or not it parsed.
 */
package com.meltenia.analysis;

import com.meltenia.data.graphs.temporal.ProjectNode;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectResultsSummary;
import com.meltenia.data.project.Version;
import com.meltenia.mkgraph.IGraphBuilder;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.persistence.IProjectRepository;
import com.meltenia.persistence.TransactionException;
import com.meltenia.processors.Processor;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.trackingengine.TrackerProcessor;
import com.meltenia.utils.MemoryUsageLoggerThread;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ProjectAnalysis only defines the policies of analysis of a list of versions
 */
public class ProjectAnalysis {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Processors that work on a single version's dependency graph; pma below holds processors run
     * over the whole project after each version.
     */
    private final VersionAnalysis pva;
    private final IGraphBuilder graphBuilder;
    private final IProjectRepository repository;
    private final OutputManager outputManager;
    /**
     * When true, a parsing error in one version stops the whole analysis; when false, the version
     * is marked as failed and the loop moves on.
     */
    private final boolean failOnError;
    private final TrackerProcessor tracker;
    private final List<Processor<Project>> pma;

    public ProjectAnalysis(AnalysisFactory factory, IProjectRepository repository) {
        this.pva = new VersionAnalysis(factory.getVersionAnalysisProcessors());
        this.pma = factory.getProjectAnalysisProcessors();
        this.graphBuilder = factory.getGraphBuilder();
        this.tracker = factory.getTrackerProcessor();
        this.failOnError = factory.getFailOnError();
        this.outputManager = factory.getOutputManager();
        this.repository = repository;
    }

    /**
     * An IOException is only logged and recorded, so the summary is still returned; parsing and
     * transaction errors are recorded and then rethrown wrapped in AnalysisFailedException. In
     * every case the finally block stops the memory logger and stores the elapsed time.
     */
    public AnalysisSummary analyse(final Project project) {
        AnalysisSummary summary = new AnalysisSummary();

        long start = System.nanoTime();
        try {
            MemoryUsageLoggerThread.getInstance().start();

            // Used only for the log line; analyseInternal asks for the set again after it has
            // restored the saved state.
            final SortedSet<Version> versions = project.nonAnalysedVersions();
            int nVersions = versions.size();
            int totalVersionsInProject = project.getVersions().size();
            logger.info("Analysing {} new versions. Total versions in {}: {}", nVersions, project.getName(), totalVersionsInProject);
            this.analyseInternal(project, summary);
            outputManager.processProjectOutput(project);

            outputManager.close();
            // Reached only when nothing above threw, so the exit status is computed only for a run
            // that got through the loop and the output steps.
            summary.calculateExitStatus();

            logger.info("Analysis completed.");
            logger.info("Versions analysed successfully: {}/{}",summary.getSuccessfullyAnalysedVersions(),summary.getAnalysedVersions());
        }
        catch (IOException e){
            logger.error(e);
            summary.getExceptions().add(e);

        } catch (ParsingErrorException | TransactionException e) {
            summary.getExceptions().add(e);
            throw new AnalysisFailedException(e);
        } finally {
            MemoryUsageLoggerThread.getInstance().stop();

            long end = System.nanoTime();
            summary.setElapsedNano(end - start);
            logger.info("Elapsed time: {} ", summary.getElapsedFormattedString());
        }

        return summary;
    }

    /**
     * Throws TransactionException from the repository and ParsingErrorException only when
     * failOnError is set. versionsCount is pre-incremented inside the log call, so the first of 5
     * versions is shown as 1/5.
     */
    private void analyseInternal(final Project project, AnalysisSummary summary) throws TransactionException, ParsingErrorException {
        this.restoreTemporalGraph(project);
        int versionsCount = 0;

        // Taken after restoreTemporalGraph, so the set reflects the last analysed version recorded
        // in the repository.
        SortedSet<Version> nonAnalysedVersions = project.nonAnalysedVersions();
        int nonAnalysedVersionsCount = nonAnalysedVersions.size();

        // for each version, retrieve and analyze
        for (Version version: nonAnalysedVersions){
            try {

                // Logging
                logger.info("Analysing version '{}' ({}/{})", version.toVersionString(), ++versionsCount, nonAnalysedVersionsCount);

                // checkout version id
                project.getVersionControlSystem().checkoutId(version.getVersionId());

                // version requires a dependency graph
                if (version.getDependencyGraph() == null || version.getDependencyGraph().isEmpty()) {
                    // builds the dependency graph of the version
                    version.setDependencyGraph(this.graphBuilder.buildGraphOf(project, version));
                }

                // Run all version processes
                this.pva.analyse(version);

                // Version analysis finished
                version.setSuccessfullyAnalysed(true);
                // Counted before the tracker, project processors and outputs run; an exception
                // other than ParsingErrorException from those steps still passes through the
                // finally block and then leaves the loop.
                summary.incrementSuccessfullyAnalysedVersions();

                // Run tracker processor to associate units between versions
                tracker.process(project);

                // Run project analysis processors
                this.runProjectProcessors(project, version);

                // Run version-wide outputs
                outputManager.processVersionOutput(project, version);

                // Calculate results summary
                this.calculateProjectResultsSummary(project, version);

            } catch (ParsingErrorException e) {
                // The error is recorded before any rethrow, so with failOnError the finally block
                // still saves this version and analyse then wraps the error.
                summary.getExceptions().add(e);

                logger.error("Parsing error occurred: {}", e.getMessage());
                version.setSuccessfullyAnalysed(false);
                if (failOnError){
                    throw e;
                }
                logger.error(e);
                logger.error("Skipping to next version.");

            } finally {
                // persist progress, then free the dependency graph of this version
                project.setLastVersionAnalysed(version.getVersionIndex());
                // The dependency graph is saved before it is cleared below, so this order must
                // stay. lastVersionAnalysed advances even for a version that failed to parse.
                repository.save(project);
                // Saved on every iteration, so an interrupted run loses at most the version in
                // progress.
                repository.saveDependencyGraph(project, version);
                repository.saveTemporalGraph(project);
                // Dropping the reference keeps one version's dependency graph in memory at a time;
                // restoreTemporalGraph reloads the last one from the repository on a later run.
                version.setDependencyGraph(null);
                logger.trace("Freed dependency graph of '{}'", version.toString());

                // Counted for failed versions too, so the closing log line reads, for example,
                // 8/10 when two of ten versions failed to parse.
                summary.incrementAnalysedVersions();
            }


        }
    }

    /**
     * Builds a ProjectResultsSummary from the project node's values for this version, passing 0 or
     * an empty rating as defaults; the last argument is the whole TechnicalDebtIndexWeighted
     * series as strings. Nothing is set when the temporal graph is empty or the project node has
     * no latest instant.
     */
    private void calculateProjectResultsSummary(Project project, Version version) {
        TemporalGraph t = project.getTemporalGraph();
        ProjectNode pn = t.getProjectNode();

        if (!project.getTemporalGraph().isEmpty() && pn.getLatestInstant().isPresent()){
            // get latest of last analysed version
            ProjectResultsSummary s = new ProjectResultsSummary(
                    version.getVersionId(),
                    pn.value("TechnicalDebtScore", version, 0D).toString(),
                    pn.value("TotalLinesOfCode", version, 0L).toString(),
                    pn.value("TechnicalDebtIndexWeighted", version, 0L).toString(),
                    pn.value("TechnicalDebtRating", version, ""),
                    pn.value("NumOfSmells", version, 0L).toString(),
                    pn.values("TechnicalDebtIndexWeighted", 0L).values().stream().map(Object::toString).toArray(String[]::new)
            );
            // Replaced on each version, so after the loop it reflects the last version that
            // reached this step.
            project.setResultsSummary(s);
        }
    }


    /**
     * Project processors run in list order, and all are skipped while the temporal graph is null
     * or empty.
     */
    private void runProjectProcessors(Project project, Version version) {
        // Run project analysis processors
        if (project.getTemporalGraph() != null && !project.getTemporalGraph().isEmpty()){
            logger.info("Running project processors for version '{}'.", version.toVersionString());
            for (Processor<Project> p: pma){
                logger.debug("Running processor {}", p.getClass().getName());
                p.process(project);
            }
        }
    }


    /**
     * Reloads only when the project has no usable temporal graph, so one already in memory is
     * kept. The last analysed version's dependency graph is also reloaded and handed to
     * recoverLastAnalysisStatus.
     */
    private void restoreTemporalGraph(Project project) {
        // load temporal graph if null
        if (project.getTemporalGraph() == null || project.getTemporalGraph().isEmpty()){
            this.repository.loadTemporalGraph(project).ifPresent(project::setTemporalGraph);

            Optional<Version> lastVersionOpt = project.getLastAnalysedVersion();
            if (lastVersionOpt.isPresent()){
                Version lastVersion = lastVersionOpt.get();
                this.repository.loadDependencyGraph(lastVersion).ifPresent(lastVersion::setDependencyGraph);
                project.getTemporalGraph().recoverLastAnalysisStatus(lastVersion);
            }
        }
    }

}
