/*
 * Runs one analysis from the command line. It builds an analysis configuration from an optional
 * YAML file plus the language and output arguments, and wraps the project folder in a Project
 * whose location has no remote. It hands the project to a Meltenia instance backed by a
 * MapProjectRepository. It then prints the summary's status, version counts, elapsed time and
 * errors, the project's result figures, and the output path.
 */
import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.persistence.MapProjectRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Analyses a project folder through the Meltenia facade and prints the summary.
 * <p>
 * Usage: AnalyseProject PROJECT_DIR LANGUAGE OUTPUT_DIR [CONFIGURATION.yml]
 */
public class AnalyseProject {
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments a required one is missing, so the run ends with exit
        // status 2 before any path is read.
        if (args.length < 3) {
            System.err.println("Usage: AnalyseProject PROJECT_DIR LANGUAGE OUTPUT_DIR [CONFIGURATION.yml]");
            System.exit(2);
        }
        // The path is made absolute and normalised so that its last segment, used below as the
        // project name, is the real folder name; for example "./work/../app" gives "app".
        final Path projectDir = Paths.get(args[0]).toAbsolutePath().normalize();
        final AnalysisConfiguration configuration = args.length > 3
                ? AnalysisConfiguration.fromYAML(Files.readString(Paths.get(args[3])))
                : new AnalysisConfiguration();
        // The argument is upper-cased before the enum lookup, so lower-case input matches; an
        // unknown name makes valueOf throw IllegalArgumentException.
        configuration.getParser().setProgrammingLanguage(ProgrammingLanguage.valueOf(args[1].toUpperCase()));
        configuration.getOutput().setOutputDirPath(args[2]);

        final Project project = new Project(projectDir.getFileName().toString(), configuration.getParser().getProgrammingLanguage(),
                new ProjectLocation(projectDir.toString(), null, null, null, null));
        project.setAnalysisConfiguration(configuration);

        // try-with-resources closes the Meltenia instance even when analyse throws.
        try (Meltenia meltenia = new Meltenia(new MapProjectRepository())) {
            final AnalysisSummary summary = meltenia.analyse(project);
            System.out.printf("Status: %s, versions analysed: %d (%d successfully), in %s%n", summary.getExitStatus(),
                    summary.getAnalysedVersions(), summary.getSuccessfullyAnalysedVersions(), summary.getElapsedFormattedString());
            summary.getErrorMessages().forEach(m -> System.out.println("Error: " + m));
            if (project.getResultsSummary().getNumberOfSmells() != null) // filled when tracking is on
                System.out.printf("Smells: %s, lines of code: %s, technical-debt index: %s, rating: %s%n",
                    project.getResultsSummary().getNumberOfSmells(), project.getResultsSummary().getLinesOfCode(),
                    project.getResultsSummary().getTechDebtIndex(), project.getResultsSummary().getTechDebtRating());
            System.out.println("Output: " + Paths.get(args[2], "melteniaOutput", project.getName()).toAbsolutePath());
        }
    }
}
