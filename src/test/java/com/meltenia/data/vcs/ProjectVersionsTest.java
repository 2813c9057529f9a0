/*
 * Builds throwaway Git and SVN repositories under the JUnit temp directory, runs projects through
 * the Meltenia facade's fetch or analyse, and compares the listed version ids with the expected
 * ones. The list c is shared state: gitRemote and commit append each new commit id to it in
 * creation order, so a test must create its commits before it indexes into c. The helper fetch
 * picks an enumeration strategy by name, applies a per-test tweak to that configuration, sets the
 * output folder and fetches. Other tests run the two change metrics over successive versions, and
 * check a date-ranged folder scanner, diff hunk parsing and glob matching.
 */
package com.meltenia.data.vcs;

import com.meltenia.analysis.Meltenia;
import com.meltenia.analysis.ProjectVersioningManager;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.paths.AnyPathMatcher;
import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.DiffChangeHunk;
import com.meltenia.data.vcs.diff.DiffSummary;
import com.meltenia.data.vcs.diff.Edit;
import com.meltenia.data.ves.CurrentVersionEnumerationStrategy;
import com.meltenia.persistence.MapProjectRepository;
import com.meltenia.processors.metricsengine.metrics.ChangeHasOccurred;
import com.meltenia.processors.metricsengine.metrics.TotalAmountOfChanges;
import com.meltenia.utils.io.DFSFileWalker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

import static com.meltenia.RepoFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Versions of a project (Git, SVN, plain folder), the enumeration strategies, fetch and the diffs
 * the change metrics read.
 */
class ProjectVersionsTest {

    /**
     * A fresh folder for each test; every remote, clone, working copy and output folder goes under
     * it, so tests never see each other's repositories.
     */
    @TempDir
    Path tmp;

    /** Commit ids on main (c[0..3]) and on dev (c[4], branched from c[1]). */
    private final List<String> c = new ArrayList<>();

    /**
     * Clones the bare remote twice: main should list c0..c3 with indices 1..4, and dev should list
     * the shared c0 and c1 followed by its own c4.
     */
    @Test
    void gitClonesBranchFromRemoteAndPulls() throws Exception {
        Path remote = gitRemote();
        // A null branch yields main's history here, the branch the remote was created with.
        Project main = fetch(project(tmp.resolve("clone"), "file://" + remote, null), "SAMPLE_RECENT", e -> {});
        assertEquals(c.subList(0, 4), ids(main));
        assertEquals(List.of(1L, 2L, 3L, 4L), main.getVersions().stream().map(Version::getVersionIndex).toList());
        assertEquals(List.of(c.get(0), c.get(1), c.get(4)), ids(fetch(project(tmp.resolve("dev"), "file://" + remote, "dev"), "SAMPLE_RECENT", e -> {})));

        // a new commit on the remote arrives with the next fetch
        try (Git work = Git.open(tmp.resolve("work").toFile())) {
            // This commit is appended to c as c[5], because c[4] already holds dev's commit.
            commit(work, "src/a/A.java", "package a;\nclass A { int z; }\n", "2022-05-01");
            // Only main is pushed, so the remote's dev branch is unchanged.
            work.push().setRemote(remote.toUri().toString()).add("main").call();
        }
        // Fetches again into the same Project object with a new facade; the four known ids must
        // keep their places and the new commit must come last.
        new Meltenia(new MapProjectRepository()).fetch(main);
        assertEquals(c.subList(0, 4), ids(main).subList(0, 4));
        assertEquals(c.get(5), main.getVersions().last().getVersionId());
    }

    @Test
    void gitListsTheCheckedOutBranchOnly() throws Exception {
        // gitRemote leaves the work tree checked out on main, with local branches main and dev.
        gitRemote();
        try (Git work = Git.open(tmp.resolve("work").toFile())) {
            // "feature" descends from main's tip; "hotfix-main" ends with "main" and comes before it
            work.checkout().setCreateBranch(true).setName("feature").call();
            commit(work, "src/a/A.java", "package a;\nclass A { int f; }\n", "2022-04-01");
            work.checkout().setCreateBranch(true).setName("hotfix-main").setStartPoint(c.get(1)).call();
            commit(work, "src/a/A.java", "package a;\nclass A { int h; }\n", "2021-04-01");
            // Switching back to main matters because the test expects only the history of the
            // checked-out branch, c0..c3, and neither c5 on feature nor c6 on hotfix-main.
            work.checkout().setName("main").call();
        }
        // A null remote makes the work tree itself the project location, with nothing cloned.
        assertEquals(c.subList(0, 4), ids(fetch(project(tmp.resolve("work"), null, null), "SAMPLE_RECENT", e -> {})));
    }

    @Test
    void svnListsTrunkBranchAndWorkingCopyWithoutRemote() throws Exception {
        // svnRepository returns the repository folder, built with revisions r1..r5 as its Javadoc
        // lists.
        String remote = "file://localhost" + svnRepository();
        // The VCS is forced to SVN through the enumeration configuration; trunk is expected to
        // list revisions 1, 2 and 3, because r4 and r5 touch only branches/.
        Project trunk = fetch(project(tmp.resolve("svnwc"), remote, null), "SAMPLE_RECENT", e -> e.setVcs(VersionControlSystems.SVN));
        assertEquals(List.of("1", "2", "3"), ids(trunk));
        // The branch lists only r4, the copy that creates it, and r5, its edit.
        assertEquals(List.of("4", "5"), ids(fetch(project(tmp.resolve("svnb1"), remote, "b1"), "SAMPLE_RECENT", e -> e.setVcs(VersionControlSystems.SVN))));
        // the checked-out working copy alone, detected as SVN
        Project wc = fetch(project(tmp.resolve("svnwc"), null, null), "LAST_VERSION", e -> {});
        assertTrue(wc.getVersionControlSystem() instanceof SVNVersionControlSystem);
        assertEquals(List.of("3"), ids(wc));
    }

    @Test
    void plainFolderGivesOneVersionToAnalyse() throws Exception {
        // A folder with no VCS metadata, holding only src/a/A.java.
        Path folder = javaProject(tmp.resolve("plain"));
        // Whatever the strategy, the folder must give exactly one version that is still to be
        // analysed; the strategy name is the assertion message.
        for (String strategy : List.of("SAMPLE_RECENT", "DATES_INTERVAL", "LAST_VERSION", "CURRENT_VERSION")) {
            Project p = fetch(project(folder, null, null), strategy, e -> {});
            assertTrue(p.getVersionControlSystem() instanceof NoVersionControlSystem);
            assertEquals(1, p.nonAnalysedVersions().size(), strategy);
        }
        // analyse enumerates once, so the folder is analysed once
        Project p = project(folder, null, null);
        p.getAnalysisConfiguration().getVersionEnum().setVersionEnumerator(Algorithms.fromName("SAMPLE_RECENT"));
        p.getAnalysisConfiguration().getOutput().setOutputDirPath(tmp.resolve("out").toString());
        assertEquals(1, new Meltenia(new MapProjectRepository()).analyse(p).getAnalysedVersions());
    }

    @Test
    void enumerationStrategiesPickTheirVersions() throws Exception {
        // main's commits are dated 2021-01-10, 2021-02-20, 2021-06-15 and 2022-03-01 (c0..c3).
        Path remote = gitRemote();
        // LAST_VERSION keeps only c3, main's tip.
        assertEquals(List.of(c.get(3)), ids(fetch(project(tmp.resolve("last"), "file://" + remote, null), "LAST_VERSION", e -> {})));
        assertEquals(c.subList(0, 4), ids(fetch(project(tmp.resolve("sample"), "file://" + remote, null), "SAMPLE_RECENT", e -> {})));
        // bounds exclude c3 (2022); the 60-day interval after c0 (01-10) drops c1 (02-20)
        assertEquals(List.of(c.get(0), c.get(2)), ids(fetch(project(tmp.resolve("dates"), "file://" + remote, null), "DATES_INTERVAL", e -> {
            e.setStartingDate("2021-01-01");
            e.setFinishDate("2021-12-31");
            e.setIntervalDays(60);
        })));
        // One id per line; the expected result keeps exactly these ids, in file order.
        Path file = Files.writeString(tmp.resolve("versions.txt"), c.get(1) + "\n" + c.get(3) + "\n");
        assertEquals(List.of(c.get(1), c.get(3)), ids(fetch(project(tmp.resolve("file"), "file://" + remote, null), "FILE_DESCRIPTOR", e -> e.setEnumVersionsFile(file.toString()))));
        // NO_ENUMERATION lists no versions at all.
        assertEquals(List.of(), ids(fetch(project(tmp.resolve("none"), "file://" + remote, null), "NO_ENUMERATION", e -> {})));
    }

    @Test
    void currentVersionIsEnumeratedOnceUntilAnalysed() throws Exception {
        gitRemote();
        try (Git work = Git.open(tmp.resolve("work").toFile())) {
            // Checking out a commit id detaches HEAD at c1.
            work.checkout().setName(c.get(1)).call();
        }
        Project p = project(tmp.resolve("work"), null, null);
        // The manager is built directly with the current-version strategy and auto-detection,
        // without going through the facade.
        ProjectVersioningManager pvm = new ProjectVersioningManager(new CurrentVersionEnumerationStrategy(), VersionControlSystems.AUTO_DETECT);
        // a second update (another fetch) adds no second copy of the head
        pvm.updateVersions(p);
        pvm.updateVersions(p);
        // Only c1, the detached head, is listed, and it appears once.
        assertEquals(List.of(c.get(1)), ids(p));
        assertEquals(1, p.nonAnalysedVersions().size());
        // through the facade on main: the head, the same head again as a new version, then a new commit
        Project head = project(tmp.resolve("work"), null, null);
        head.getAnalysisConfiguration().getVersionEnum().setVersionEnumerator(Algorithms.fromName("CURRENT_VERSION"));
        head.getAnalysisConfiguration().getOutput().setOutputDirPath(tmp.resolve("out").toString());
        try (Git work = Git.open(tmp.resolve("work").toFile()); Meltenia meltenia = new Meltenia(new MapProjectRepository())) {
            // Back on main, the head is c3.
            work.checkout().setName("main").call();
            // Each analyse run analyses exactly one version; after the second run the same head c3
            // is listed twice.
            assertEquals(1, meltenia.analyse(head).getAnalysedVersions());
            assertEquals(1, meltenia.analyse(head).getAnalysedVersions());
            assertEquals(List.of(c.get(3), c.get(3)), ids(head));
            // The new commit becomes c[5], after dev's c[4], and the next analysis must pick it up
            // as the last analysed version.
            commit(work, "src/a/A.java", "package a;\nclass A {\n  int y;\n}\n", "2022-04-01");
            assertEquals(1, meltenia.analyse(head).getAnalysedVersions());
            assertEquals(c.get(5), head.getLastAnalysedVersion().orElseThrow().getVersionId());
        }
    }

    @Test
    void changeMetricsSeeGitAndSvnEdits() throws Exception {
        Path remote = gitRemote();
        // Clone of main, so the versions are c0..c3 in order.
        Project git = fetch(project(tmp.resolve("clone"), "file://" + remote, null), "SAMPLE_RECENT", e -> {});
        // A.java at c3 gains one line ("int x;") over c0, so churn is expected to be 1.
        assertChanged(git, "src/a/A.java", 4, 1L);
        // A separate working copy, svnwc, with SVN forced; versions are r1, r2 and r3.
        Project svn = fetch(project(tmp.resolve("svnwc"), "file://localhost" + svnRepository(), null), "SAMPLE_RECENT", e -> e.setVcs(VersionControlSystems.SVN));
        // r3 also adds a binary file, and a file whose name has a space
        assertChanged(svn, "src/a/A.java", 3, 1L);
        // "My File.java" is added in r3 with two lines, so its churn at r3 is expected to be 2.
        assertChanged(svn, "src/a/My File.java", 3, 2L);
    }

    @Test
    void multiRangeScannerLimitsFoldersByDate() throws Exception {
        Path remote = gitRemote();
        Project p = fetch(project(tmp.resolve("clone"), "file://" + remote, null), "SAMPLE_RECENT", e -> {});
        MultiRangeSourcePathScanner scanner = new MultiRangeSourcePathScanner("scanners:\n"
                + "- {startDate: 2021-01-01, endDate: 2021-02-01, include: ['src/a'], exclude: []}\n"
                + "- {startDate: 2021-02-01, endDate: 2022-01-01, include: ['src/*'], exclude: ['src/a']}\n",
                new DFSFileWalker(false));
        // The scanner returns absolute folder paths under the clone, so the expected sets are
        // built from this root.
        Path root = tmp.resolve("clone").toAbsolutePath();
        // v.get(0) is c0 (2021-01-10) and falls in the first range; v.get(2) is c2 (2021-06-15)
        // and falls in the second, so it gives src/b with src/a excluded.
        List<Version> v = new ArrayList<>(p.getVersions());
        assertEquals(Set.of(root.resolve("src/a")), scanner.scan(v.get(0)));
        assertEquals(Set.of(root.resolve("src/b")), scanner.scan(v.get(2)));
        // no scanner covers 2022: the folders the base provider gives
        assertEquals(new RangeSourcePathScanner(new DFSFileWalker(false)).scan(v.get(3)), scanner.scan(v.get(3)));
        // The fallback for c3 (2022-03-01) must still contain both src/a and src/b.
        assertTrue(scanner.scan(v.get(3)).containsAll(Set.of(root.resolve("src/a"), root.resolve("src/b"))));
    }

    @Test
    void diffOfNewOneLineFileAndOfUnknownPath() {
        // the new side of the hunk has no count
        Edit edit = new DiffChangeHunk("@@ -0,0 +1 @@\n+package a;\n").toEdit();
        assertEquals(List.of(1, 2), List.of(edit.getLineNumberStartB(), edit.getLineNumberEndB()));
        // a path not in the summary has no edits and adds no entry
        DiffSummary summary = new DiffSummary();
        assertTrue(summary.get("src/x/X.java").isEmpty());
        assertEquals(List.of(), summary.getAddedFiles());
        assertEquals(0, summary.size());
    }

    @Test
    void pathMatcherReportsThePatternThatMatched() {
        // an invalid glob before a valid one
        assertEquals(Optional.of("src/a"), new AnyPathMatcher("src/{x", "src/a").matchingPattern(Path.of("src/a")));
        // patterns added one at a time, padded or not
        AnyPathMatcher padded = new AnyPathMatcher(true);
        padded.addPattern("src/a");
        assertEquals(Optional.of("src/a/**"), padded.matchingPattern(Path.of("src/a/b")));
        // The scanner starts with an empty include matcher and an empty exclude matcher.
        RangeSourcePathScanner scanner = new RangeSourcePathScanner(new AnyPathMatcher(), new AnyPathMatcher());
        // Adding to the matcher returned by getInclude is enough to make src/a match, so that
        // matcher is the scanner's own.
        scanner.getInclude().addPattern("src/*");
        assertTrue(scanner.matches(Path.of("src/a")));
    }

    /** Runs the two change metrics over the versions up to the given one, in order, as the analysis does. */
    private static void assertChanged(Project project, String file, int upTo, long churn) throws Exception {
        // toRealPath asks the file system, so the file must exist in the working copy, or the call
        // throws.
        Path realPath = project.getProjectLocations().get(0).getLocation().resolve(file).toRealPath();
        List<Version> versions = new ArrayList<>(project.getVersions());
        Unit unit = null;
        Container container = null;
        // Processes versions 0..upTo-1; upTo must be at least 1, because unit and container stay
        // null otherwise and the assertions below would fail with a NullPointerException.
        for (Version version : versions.subList(0, upTo)) {
            // Each version gets a new graph holding a single unit for the file, inside a container
            // for the file's folder.
            DependencyGraph graph = new DependencyGraph();
            unit = graph.addUnit("u", realPath.toString());
            container = graph.addContainer("c", realPath.getParent().toString());
            container.putComponent(unit);
            version.setDependencyGraph(graph);
            new ChangeHasOccurred().process(version);
            new TotalAmountOfChanges().process(version);
        }
        // unit and container come from the last iteration, so these values are the metrics as of
        // version upTo.
        assertEquals(true, unit.getProperty(ChangeHasOccurred.NAME, false), file);
        assertEquals(churn, unit.getProperty(TotalAmountOfChanges.NAME, 0L), file);
        assertEquals(churn, container.getProperty(TotalAmountOfChanges.NAME, 0L), file);
    }

    /**
     * Resolves the strategy by name first, so conf can override its settings; a new facade with an
     * empty map repository fetches into the given project, which is returned after being changed
     * in place.
     */
    private Project fetch(Project project, String strategy, Consumer<VersionEnumConfiguration> conf) throws Exception {
        VersionEnumConfiguration versionEnum = project.getAnalysisConfiguration().getVersionEnum();
        versionEnum.setVersionEnumerator(Algorithms.fromName(strategy));
        conf.accept(versionEnum);
        project.getAnalysisConfiguration().getOutput().setOutputDirPath(tmp.resolve("out").toString());
        new Meltenia(new MapProjectRepository()).fetch(project);
        return project;
    }

    private static Project project(Path location, String remote, String branch) {
        // A Java project named "p"; remote and branch may be null, meaning the local folder and
        // the default branch.
        return new Project("p", ProgrammingLanguage.JAVA, new ProjectLocation(location.toString(), remote, branch, null, null));
    }

    /**
     * The ids in the order getVersions iterates them.
     */
    private static List<String> ids(Project project) {
        return project.getVersions().stream().map(Version::getVersionId).toList();
    }

    /**
     * Writes the one Java file that the plain folder, the Git work tree and the SVN trunk all
     * start with.
     */
    private static Path javaProject(Path dir) throws Exception {
        write(dir, "src/a/A.java", "package a;\nclass A {\n}\n");
        return dir;
    }

    /** A bare Git remote with main (four commits) and dev (branched from the second). */
    private Path gitRemote() throws Exception {
        Path bare = tmp.resolve("remote.git");
        // The bare repository is closed at once; later pushes reach it only through its file URI.
        Git.init().setBare(true).setDirectory(bare.toFile()).setInitialBranch("main").call().close();
        // The work tree at tmp/work already holds A.java from javaProject when the repository is
        // initialised.
        try (Git git = Git.init().setDirectory(javaProject(tmp.resolve("work")).toFile()).setInitialBranch("main").call()) {
            // A null content commits the already written A.java as c0.
            commit(git, "src/a/A.java", null, "2021-01-10");
            commit(git, "src/b/B.java", "package b;\nclass B {\n}\n", "2021-02-20");
            commit(git, "src/b/B.java", "package b;\nclass B {\n  int y;\n}\n", "2021-06-15");
            commit(git, "src/a/A.java", "package a;\nclass A {\n  int x;\n}\n", "2022-03-01");
            // dev must start from c1, so it is created only after c1 exists; its commit becomes
            // c4.
            git.checkout().setCreateBranch(true).setName("dev").setStartPoint(c.get(1)).call();
            commit(git, "src/c/C.java", "package c;\nclass C {\n}\n", "2021-03-05");
            // Returning to main leaves the work tree on main for the tests that reuse it.
            git.checkout().setName("main").call();
            // Pushes every branch, so the remote has both main and dev.
            git.push().setRemote(bare.toUri().toString()).setPushAll().call();
        }
        return bare;
    }

    private void commit(Git git, String file, String content, String date) throws Exception {
        // A null content skips writing and commits whatever is already in the work tree.
        if (content != null) {
            write(git.getRepository().getWorkTree().toPath(), file, content);
        }
        // Author and committer times are fixed at noon UTC on the given date, which the date-based
        // strategies and scanners depend on.
        PersonIdent who = new PersonIdent("dev", "dev@localhost", Instant.parse(date + "T12:00:00Z"), ZoneOffset.UTC);
        // Stages every change in the work tree, not only the given file.
        git.add().addFilepattern(".").call();
        // The new commit id is appended to c, which fixes its index.
        c.add(git.commit().setMessage(file).setAuthor(who).setCommitter(who).call().getName());
    }

    /**
     * An SVN repository: r1 trunk/ and branches/, r2 src/a/A.java, r3 edits A.java and adds
     * "My File.java" and a binary file, r4 copies trunk to branches/b1, r5 edits the branch.
     */
    private Path svnRepository() throws Exception {
        FSRepositoryFactory.setup();
        Path repo = tmp.resolve("svnrepo");
        SVNURL url = SVNRepositoryFactory.createLocalRepository(repo.toFile(), true, false);
        SVNClientManager svn = SVNClientManager.newInstance();
        // r1 creates trunk and branches in a single server-side commit.
        svn.getCommitClient().doMkDir(new SVNURL[]{url.appendPath("trunk", false), url.appendPath("branches", false)}, "r1");
        File wc = tmp.resolve("svnsetup").toFile();
        // svnsetup is a setup-only working copy of trunk, separate from the svnwc and svnb1
        // folders used by the tests.
        svn.getUpdateClient().doCheckout(url.appendPath("trunk", false), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        javaProject(wc.toPath());
        // Adds src recursively, which schedules A.java for r2.
        svn.getWCClient().doAdd(new File(wc, "src"), false, false, false, SVNDepth.INFINITY, false, false);
        svn.getCommitClient().doCommit(new File[]{wc}, false, "r2", null, null, false, false, SVNDepth.INFINITY);
        Files.writeString(wc.toPath().resolve("src/a/A.java"), "package a;\nclass A {\n  int x;\n}\n");
        File spaced = Files.writeString(wc.toPath().resolve("src/a/My File.java"), "package a;\nclass B {}\n").toFile();
        File binary = Files.write(wc.toPath().resolve("src/a/logo.png"), new byte[]{0, 1, 2, 0, -1}).toFile();
        // Depth EMPTY adds just these two files.
        svn.getWCClient().doAdd(new File[]{spaced, binary}, false, false, false, SVNDepth.EMPTY, false, false, false);
        // The octet-stream mime type marks logo.png as binary.
        svn.getWCClient().doSetProperty(binary, "svn:mime-type", SVNPropertyValue.create("application/octet-stream"), false, SVNDepth.EMPTY, null, null);
        svn.getCommitClient().doCommit(new File[]{wc}, false, "r3", null, null, false, false, SVNDepth.INFINITY);
        // r4 is a server-side copy of trunk's head to branches/b1.
        svn.getCopyClient().doCopy(new SVNCopySource[]{new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, url.appendPath("trunk", false))},
                url.appendPath("branches/b1", false), false, false, true, "r4", null);
        // Switches the setup working copy to the branch, so r5's edit lands on b1 and trunk stays
        // at r3.
        svn.getUpdateClient().doSwitch(wc, url.appendPath("branches/b1", false), SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
        Files.writeString(wc.toPath().resolve("src/a/A.java"), "package a;\nclass A {\n  int w;\n}\n");
        svn.getCommitClient().doCommit(new File[]{wc}, false, "r5", null, null, false, false, SVNDepth.INFINITY);
        svn.dispose();
        return repo;
    }
}
