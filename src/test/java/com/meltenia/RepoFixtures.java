package com.meltenia;

import com.meltenia.analysis.AnalysisExitStatus;
import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.persistence.IProjectRepository;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Inputs and outputs of the tests: source files, Git commits with fixed dates, CSV outputs.
 */
public final class RepoFixtures {

    private RepoFixtures() {
    }

    /** Writes content to root/file, creating its folders. */
    public static void write(Path root, String file, String content) throws IOException {
        Path path = root.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /** Commits every change in repo (a new repository on branch main when absent) at the given date; returns the commit id. */
    public static String commit(Path repo, String message, Date date) throws Exception {
        try (Git git = Files.exists(repo.resolve(".git")) ? Git.open(repo.toFile()) : Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.add().setUpdate(true).addFilepattern(".").call();
            PersonIdent who = new PersonIdent("dev", "dev@example.org", date, TimeZone.getTimeZone("UTC"));
            return git.commit().setMessage(message).setAuthor(who).setCommitter(who).call().getName();
        }
    }

    /** Analyses the project in repo, named after its folder, through the facade; checks that all its versions were analysed. */
    public static Project analyse(Path repo, AnalysisConfiguration configuration, IProjectRepository repository, int versions) throws Exception {
        Project project = new Project(repo.getFileName().toString(), configuration.getParser().getProgrammingLanguage(),
                new ProjectLocation(repo.toString(), null, null, null, null));
        project.setAnalysisConfiguration(configuration);
        try (Meltenia meltenia = new Meltenia(repository)) {
            AnalysisSummary summary = meltenia.analyse(project);
            assertEquals(AnalysisExitStatus.COMPLETED, summary.getExitStatus(), summary.getErrorMessages()::toString);
            assertEquals(versions, summary.getSuccessfullyAnalysedVersions());
        }
        return project;
    }

    /** The records of a CSV file with a header. */
    public static List<CSVRecord> csv(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader).getRecords();
        }
    }
}
