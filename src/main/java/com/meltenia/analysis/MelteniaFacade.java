package com.meltenia.analysis;

import com.meltenia.data.project.Project;
import com.meltenia.data.vcs.InvalidRemoteException;
import com.meltenia.persistence.IProjectRepository;
import com.meltenia.persistence.TransactionException;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.Level;

/**
 * Closeable, so a facade can be used in try-with-resources.
 */
public interface MelteniaFacade extends Closeable {
    /**
     * Analyse a previously existing or new project
     * @param project a new or existing project
     * @return a summary of the analysis
     * @throws InvalidRemoteException if the given project has an invalid remote URL
     */
    AnalysisSummary analyse(final Project project) throws InvalidRemoteException;

    /**
     * Analyse a previously existing or new project using the given factory. Has the same functionality as {@link #analyse(Project)}
     * @param project a new or existing project
     * @param factory a custom factory
     * @return a summary of the analysis
     * @throws InvalidRemoteException if the given project has an invalid remote URL
     */
    AnalysisSummary analyse(final Project project, final AnalysisFactory factory) throws InvalidRemoteException;

    /**
     * Save the project and all of its versions to the repository
     * @param project a project to save to the repository
     * @return true if no exception occurred
     */
    boolean save(final Project project);

    /**
     * Fetch the versions of a project. Does not perform any analysis. Use in tandem with {@link #analyse(Project, AnalysisFactory)}
     * @param project the project to fetch
     * @throws InvalidRemoteException if the given project has an invalid remote URL
     */
    void fetch(final Project project) throws InvalidRemoteException;

    /**
     * Set the root logging level for log4j
     * @param level a log level
     */
    void setLoggingLevel(final Level level);

    /**
     * Get the associated repository
     * @return the current repository
     */
    IProjectRepository getRepository();

    /**
     * Closing the facade closes the repository returned by getRepository. TransactionException is
     * wrapped in IOException to fit the Closeable signature.
     */
    @Override
    default void close() throws IOException {
        try {
            getRepository().close();
        } catch (TransactionException e) {
            throw new IOException(e);
        }
    }
}
