/*
 * Checks that a project analysed through Meltenia can be found again through a new repository on
 * the same store. The stores are PostgreSQL (only when MELTENIA_PG_URL is set), an H2 file and an
 * in-memory map. `analyseAndFindAgain` is the shared path. It builds a one-commit Git project
 * under the temporary directory, analyses it with the entity tracker through one repository from
 * the supplier, then asks the supplier again and compares each persisted field. Further tests
 * cover resuming after a new commit, deleting a version or the project, re-analysing a deleted
 * version, the summary converter's refusal of other YAML class tags, and owner and name
 * uniqueness.
 */
package com.meltenia.persistence;

import static com.meltenia.RepoFixtures.commit;
import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.ProjectResultsSummary;
import com.meltenia.data.project.ProjectResultsSummaryYamlConverter;
import com.meltenia.data.project.Version;
import com.meltenia.processors.trackingengine.EntityTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A project analysed through Meltenia is found again, with its versions, configuration, results
 * summary and graphs, through a new repository on the same store; a later analysis resumes it.
 */
class ProjectRepositoryTest {
    /**
     * JUnit gives each test a new directory. The source repository, the H2 database and the output
     * all live under it, so the stores never share files across tests.
     */
    @TempDir
    Path tmp;

    @Test
    void postgreSQL() throws Exception {
        String url = System.getenv("MELTENIA_PG_URL");
        // The test is skipped, not failed, when no PostgreSQL URL is given.
        assumeTrue(url != null, "MELTENIA_PG_URL not set");
        EntityManagerFactory emf = EMFactories.createPostgresSQLServerEMFFactory(url,
                System.getenv("MELTENIA_PG_USER"), System.getenv("MELTENIA_PG_PASSWORD"));
        // The factory is closed in `finally`, so it is released even when an assertion fails.
        try {
            // Each supplier call opens a new EntityManager, so the lookup in the helper runs in a
            // different session from the analysis.
            analyseAndFindAgain(() -> new EMProjectRepository(emf.createEntityManager()));
        } finally {
            emf.close();
        }
    }

    @Test
    void h2File() throws Exception {
        Path db = Files.createDirectory(tmp.resolve("db"));
        EntityManagerFactory emf = EMFactories.createH2FileEMFactory(db);
        analyseAndFindAgain(() -> new EMProjectRepository(emf.createEntityManager()));
        // The first factory is closed before the second opens the same directory. A project found
        // afterwards must have come from the file.
        emf.close();
        // The file outlives the factory: a new one still finds the project.
        EntityManagerFactory again = EMFactories.createH2FileEMFactory(db);
        assertEquals(1, new EMProjectRepository(again.createEntityManager()).findAll().size());
        again.close();
    }

    /**
     * The supplier hands out the same map both times. The second lookup therefore reads the very
     * instance the analysis wrote to.
     */
    @Test
    void inMemory() throws Exception {
        MapProjectRepository repository = new MapProjectRepository();
        analyseAndFindAgain(() -> repository);
    }

    @Test
    void storedSummaryLoadsOnlyItsOwnClassTag() {
        ProjectResultsSummaryYamlConverter converter = new ProjectResultsSummaryYamlConverter();
        ProjectResultsSummary summary = new ProjectResultsSummary("v1", "0.5", "10", "3", "A", "1", new String[]{"2", "3"});
        assertEquals(summary, converter.convertToEntityAttribute(converter.convertToDatabaseColumn(summary)));
        // The same converter refuses YAML tagged with another class, here ProjectLocation, by
        // throwing YAMLException.
        assertThrows(YAMLException.class, () -> converter.convertToEntityAttribute("!!com.meltenia.data.project.ProjectLocation {branch: main}"));
    }

    @Test
    void resumedAnalysisAnalysesOnlyTheNewCommitThenDeletes() throws Exception {
        EntityManagerFactory emf = EMFactories.createH2FileEMFactory(Files.createDirectory(tmp.resolve("db")));
        // The helper creates `src` with one commit. The steps below add a second commit on top of
        // it.
        String first = analyseAndFindAgain(() -> new EMProjectRepository(emf.createEntityManager())).getVersions().first().getVersionId();
        write(tmp.resolve("src"), "C.java", "package p;\npublic class C { A a = new A(); }");
        // The second commit is dated one day after the helper's commit, so it comes later in the
        // history.
        String second = commit(tmp.resolve("src"), "C.java", new Date(1672531200000L + 2 * 86400000L));

        // LAST_VERSION (the default) enumerates the newest commit after the last analysed index.
        // The project is loaded in a new session, so its temporal graph is restored from the store.
        EMProjectRepository repository = new EMProjectRepository(emf.createEntityManager());
        // The store holds only the project from the helper, so index 0 is that project.
        Project project = repository.findAll().get(0);
        try (Meltenia meltenia = new Meltenia(repository)) {
            AnalysisSummary summary = meltenia.analyse(project);
            // The failure message lists the analysis errors, so a failed run shows why.
            assertEquals(1, summary.getAnalysedVersions(), summary.getErrorMessages().toString());
            assertEquals(1, summary.getSuccessfullyAnalysedVersions());
        }
        Project reloaded = new EMProjectRepository(emf.createEntityManager()).findByName(null, project.getName()).orElseThrow();
        // The versions come back in commit order, the resumed one last.
        assertEquals(List.of(first, second), reloaded.getVersions().stream().map(Version::getVersionId).toList());
        assertEquals(second, reloaded.getResultsSummary().getUntilVersionId());
        // The debt history holds one entry per analysed version, so it has 2 after the resumed
        // run.
        assertEquals(2, reloaded.getResultsSummary().getTechDebtIndexHistory().length);

        // Deleting the last version moves the marker back; deleting the project drops its graphs too.
        repository = new EMProjectRepository(emf.createEntityManager());
        reloaded = repository.findAll().get(0);
        Version last = reloaded.getVersions().last();
        repository.deleteVersion(reloaded, last);
        // The marker falls back to the only remaining version.
        assertEquals(reloaded.getVersions().first().getVersionIndex(), reloaded.getLastAnalysedVersionIndex());
        // The graph of the deleted version can no longer be loaded.
        assertTrue(repository.loadDependencyGraph(last).isEmpty());
        repository.delete(reloaded);
        assertTrue(new EMProjectRepository(emf.createEntityManager()).findAll().isEmpty());
        emf.close();
    }

    @Test
    void deletedVersionIsAnalysedAgainAndTrackingGoesOn() throws Exception {
        Path src = tmp.resolve("src");
        // Three classes in three commits, dated one, two and three days after the same base.
        for (int i = 1; i <= 3; i++) {
            write(src, "A" + i + ".java", "package p;\npublic class A" + i + " { }");
            commit(src, "A" + i + ".java", new Date(1672531200000L + i * 86400000L));
        }
        EntityManagerFactory emf = EMFactories.createH2FileEMFactory(Files.createDirectory(tmp.resolve("db")));
        // The same scenario runs against H2 and the in-memory map. A fresh Project is built in
        // each iteration.
        for (IProjectRepository repository : List.of(new EMProjectRepository(emf.createEntityManager()), new MapProjectRepository())) {
            Project project = new Project("p", ProgrammingLanguage.JAVA, new ProjectLocation(src.toString(), null, null, null, null));
            project.getAnalysisConfiguration().getOutput().setOutputDirPath(tmp.resolve("out").toString());
            project.getAnalysisConfiguration().getTracker().setTracker(Algorithms.of(EntityTracker.class));
            project.getAnalysisConfiguration().getVersionEnum().setVersionEnumerator(Algorithms.fromName("SAMPLE_RECENT"));
            try (Meltenia meltenia = new Meltenia(repository)) {
                assertEquals(3, meltenia.analyse(project).getSuccessfullyAnalysedVersions());
                // Removes the third version, leaving two analysed versions for the next run to
                // extend.
                repository.deleteVersion(project, project.getVersions().last());
                AnalysisSummary summary = meltenia.analyse(project);
                // Only the deleted commit is analysed again.
                assertEquals(1, summary.getSuccessfullyAnalysedVersions(), summary.getErrorMessages().toString());
            }
            // The last analysed index is back at 3 after the re-analysis.
            assertEquals(3, project.getLastAnalysedVersionIndex());
            // The A1 component, present since the first commit, must have age 3. That holds only
            // if the re-analysed version joined its dynasty, not a new one.
            assertEquals(3, project.getTemporalGraph().getAllComponents().stream()
                    .filter(c -> c.getLastInstant().map(i -> "p.A1".equals(i.getProperty("name"))).orElse(false)).findFirst().orElseThrow().getAge());
        }
        emf.close();
    }

    @Test
    void ownerlessProjectsStayApartAndAFailedSaveLeavesTheStoreUsable() throws Exception {
        EntityManagerFactory emf = EMFactories.createH2FileEMFactory(Files.createDirectory(tmp.resolve("db")));
        EMProjectRepository store = new EMProjectRepository(emf.createEntityManager());
        for (IProjectRepository repository : List.of(store, new MapProjectRepository())) {
            // Each store gets its own project named "p" with no owner.
            repository.save(new Project("p", ProgrammingLanguage.JAVA, new ProjectLocation("p", null, null, null, null)));
            // A project without an owner is found by name only when no owner is given.
            assertTrue(repository.findByName("alice", "p").isEmpty());
            assertTrue(repository.findByName(null, "p").isPresent());
        }
        // An owner's second project of the same name is refused; the next save still goes through.
        List<Project> owned = List.of("q", "q", "r").stream()
                .map(n -> new Project(n, ProgrammingLanguage.JAVA, new ProjectLocation(n, null, null, null, null))).toList();
        owned.forEach(project -> project.setOwnerId("alice"));
        store.save(owned.get(0));
        // Saving the duplicate fails with TransactionException.
        assertThrows(TransactionException.class, () -> store.save(owned.get(1)));
        // A save after the failure still succeeds, so the store stays usable.
        store.save(owned.get(2));
        // A new session sees the first "q" and "r", but not the refused duplicate.
        assertEquals(2, new EMProjectRepository(emf.createEntityManager()).findAll("alice").size());
        emf.close();
    }

    /** Analyses a one-commit Git project through one repository and checks it through a new one. */
    private Project analyseAndFindAgain(Supplier<IProjectRepository> repositories) throws Exception {
        // `createDirectory` fails if `src` exists, so the helper can run only once per test
        // directory.
        Path src = Files.createDirectory(tmp.resolve("src"));
        write(src, "A.java", "package p;\npublic class A { B b; }\nclass B { A a; }");
        String commitId = commit(src, "A.java", new Date(1672531200000L + 86400000L));
        // The name includes the temporary directory's name. Runs against a shared PostgreSQL
        // database then look up different names.
        Project project = new Project("p-" + tmp.getFileName(), ProgrammingLanguage.JAVA,
                new ProjectLocation(src.toString(), null, null, null, null));
        project.getAnalysisConfiguration().getOutput().setOutputDirPath(tmp.resolve("out").toString());
        // Only a tracker fills the temporal graph, from which the results summary is computed.
        project.getAnalysisConfiguration().getTracker().setTracker(Algorithms.of(EntityTracker.class));

        try (Meltenia meltenia = new Meltenia(repositories.get())) {
            AnalysisSummary summary = meltenia.analyse(project);
            assertEquals(1, summary.getSuccessfullyAnalysedVersions(), summary.getErrorMessages().toString());
        }

        // Asks the supplier again. For the EntityManager stores this gives a repository on a new
        // session.
        IProjectRepository repository = repositories.get();
        Project found = repository.findByName(null, project.getName()).orElseThrow();
        assertEquals(project.getId(), found.getId());
        assertEquals(List.of(commitId), found.getVersions().stream().map(Version::getVersionId).toList());
        Version version = found.getVersions().first();
        assertTrue(version.getIsSuccessfullyAnalysed());
        assertEquals(version.getVersionIndex(), found.getLastAnalysedVersionIndex());
        // The stored location is compared as a Path with the source directory.
        assertEquals(src, found.getProjectLocations().get(0).getLocation());
        assertEquals(ProgrammingLanguage.JAVA, found.getProgrammingLanguage());
        assertEquals(tmp.resolve("out").toString(), found.getAnalysisConfiguration().getOutput().getOutputDirPath());
        assertEquals("ENTITY_TRACKER", found.getAnalysisConfiguration().getTracker().getTracker().getName());
        assertEquals(commitId, found.getResultsSummary().getUntilVersionId());
        // The reloaded summary must equal the one left on the analysed project object.
        assertEquals(project.getResultsSummary(), found.getResultsSummary());
        // Both the version's dependency graph and the project's temporal graph must be stored and
        // non-empty.
        assertFalse(repository.loadDependencyGraph(version).orElseThrow().isEmpty());
        assertFalse(repository.loadTemporalGraph(found).orElseThrow().isEmpty());
        return found;
    }
}
