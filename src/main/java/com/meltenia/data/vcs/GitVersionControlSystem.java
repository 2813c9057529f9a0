/*
 * Wraps a Git repository on disk, opened with JGit at the project location. It can check out
 * commits, clone or pull from a remote, list the commits of the current branch as numbered, tagged
 * versions, and turn the difference between two commits into per-file line edits in a DiffSummary.
 * The constructor, or a successful clone, runs init, which sets git and diffFormatter; the other
 * Git operations need those fields set first. diff keeps diffSummary and lastId between calls, so
 * the one-argument diff compares against the child of the previous call. forcedCheckout changes
 * how checkoutId handles a failed checkout.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.Blob;
import com.meltenia.data.vcs.diff.ChangeType;
import com.meltenia.data.vcs.diff.DiffSummary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.joda.time.LocalDateTime;

public class GitVersionControlSystem implements IVersionControlSystem {

    private static final Logger logger = LogManager.getLogger(GitVersionControlSystem.class);
    private static final boolean LIST_ONLY_COMMITS_FROM_CURRENT_BRANCH=true; // when true, only commits on the current branch are listed;
    // otherwise all commits of the repository are listed, which may include commits of the current branch as well
    private Git git;
    /**
     * Writes to a disabled stream, so it is only used to compute entries and edit lists, never to
     * print patches; init sets it up once with rename detection.
     */
    private DiffFormatter diffFormatter;
    /**
     * The result of diff, reused while the child id stays the same and replaced when a different
     * child id arrives.
     */
    private DiffSummary diffSummary;
    /**
     * Child id of the most recent diff. diff(childId) uses it as the parent, and diff(parentId,
     * childId) compares against it to decide whether to start a new summary.
     */
    private String lastId;
    private ProjectLocation projectLocation;
    /**
     * When true, checkouts pass the force flag, and an IllegalStateException about staged changes
     * falls back to a hard reset.
     */
    private boolean forcedCheckout = false;

    /**
     * Rejects a null location, then opens the repository through init. A missing directory is only
     * logged, which leaves git null until cloneFromRemote creates the repository.
     */
    public GitVersionControlSystem(ProjectLocation projectLocation) {
        if (projectLocation==null){
            throw new IllegalArgumentException("Project location must be non-null.");
        }
        this.projectLocation = projectLocation;
        this.init();
    }

    private void init(){
        File repoDir = projectLocation.getLocation().toFile();
        // A missing directory is not treated as an error here, so that cloneFromRemote can create
        // it later and call init again.
        if (repoDir.exists()){

            try {
                git = Git.open(repoDir);
                diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
                diffFormatter.setRepository(git.getRepository());
                // detect renames
                diffFormatter.setDetectRenames(true);
                RenameDetector renameDetector = diffFormatter.getRenameDetector();
                // A score of 50 pairs a deleted and an added file as a rename when their content
                // is at least half similar; the limit of 500 caps how many files JGit compares for
                // inexact rename matching.
                renameDetector.setRenameScore(50);
                renameDetector.setRenameLimit(500);
                // if branch is not set in the config, use the one branch on which the current HEAD of the repository
                // is tracking
                if (projectLocation.getBranch()==null || projectLocation.getBranch().isEmpty() ||
                        projectLocation.getBranch().equals("HEAD")) {
                    String branchOfCurrentCommit = getBranchOfCurrentCommit();

                    logger.info("Active branch set to '{}' from {}.", branchOfCurrentCommit, projectLocation.getBranch());
                    projectLocation.setBranch(branchOfCurrentCommit);

                }
            } catch (IOException e) {
                // Failures while opening become IllegalArgumentException and escape the
                // constructor.
                throw new IllegalArgumentException("Cannot open git repository " + projectLocation.getLocation() + ": "+e.getMessage(), e);
            }
        }
        else {
            logger.error("Repository location '{}' does not exist.", projectLocation.getLocation());
        }

    }

    /**
     * getBranch gives the short branch name, or the commit id when HEAD is detached. A checked-out
     * branch is returned as it is; for a detached HEAD the first containing branch in ref-map order
     * is returned, or the raw value if no branch contains it.
     */
    public String getBranchOfCurrentCommit() throws IOException {
        // getBranch is the short name when HEAD points to a branch and the commit id when it is
        // detached; only the first case gives a full name starting with refs/heads/.
        String currentId = git.getRepository().getBranch();
        if (git.getRepository().getFullBranch().startsWith(Constants.R_HEADS)) return currentId;
        return this.getBranchesOfCommit(currentId).stream().findFirst().orElse(currentId);
    }

    /**
     * Builds a location from the absolute path and the branch only; the other ProjectLocation
     * arguments are passed as null.
     */
    public GitVersionControlSystem(File gitRepo, String branch) {
        this(new ProjectLocation(gitRepo.getAbsolutePath(), null, branch, null, null));
    }

    public GitVersionControlSystem(String gitRepo, String branch) {
        this(new File(gitRepo), branch);
    }

    @Override
    public void checkoutId(String id) {
        try {
            // The checkout is skipped only when the argument equals HEAD's full hex id, ignoring
            // case. A branch name or a short id always leads to a checkout call.
            ObjectId headId = git.getRepository().resolve(Constants.HEAD);
            if (!headId.getName().equalsIgnoreCase(id)) {
                if (forcedCheckout){
                    logger.warn("Forced checkout is enabled. Using --force flag to checkout {}", id);
                }
                git.checkout()
                        .setForced(forcedCheckout)
                        .setName(id)
                        .call();
            }
        } catch (IOException | GitAPIException e) {
            throw new IllegalArgumentException("Cannot checkout commit id "+id+": "+e.getMessage(), e);
        } catch (IllegalStateException e) {
            logger.error("Failed to checkout: {}: ", e.getMessage());
            if (forcedCheckout && e.getMessage().toLowerCase().contains("stages not allowed")) {
                logger.warn("Trying to use hard reset ");
                this.hardResetTo(id);
            } else {
                throw e;
            }
        }
    }

    private void hardResetTo(String refId) {
        logger.warn("Forcing checkout with git reset.");
        try {
            // Resets the index and working tree to the current HEAD, which discards the staged
            // state that blocked the checkout, then retries the checkout with the same force flag.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            git.checkout().setForced(forcedCheckout).setName(refId).call();
            logger.info("Successfully checked out to {}", refId);
        } catch (GitAPIException e) {
            throw new IllegalArgumentException("Cannot hard reset to commit id: "+refId);
        }
    }

    @Override
    public String currentlyCheckedOutID() {
        // Parses HEAD as a commit and returns its full hex id; a read failure becomes
        // IllegalStateException.
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            ObjectId head = git.getRepository().resolve(Constants.HEAD);
            RevCommit headCommit = walk.parseCommit(head);
            return headCommit.getName();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read HEAD of git repository " + projectLocation.getLocation() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void cloneFromRemote() throws InvalidRemoteException {
        this.cloneFromRemote(false);
    }

    /**
     * Clones the remote URL into the location on the configured branch; bare decides whether a
     * working tree is created. The Git handle from the clone is closed and init reopens the
     * repository from disk, which sets git and diffFormatter and fills in the branch if it was
     * unset.
     */
    public void cloneFromRemote(boolean bare) throws InvalidRemoteException {
        try {
            URL url = projectLocation.getRemoteLocation();
            Path destination = projectLocation.getLocation();
            CloneCommand clone = Git.cloneRepository()
                    .setBranch(projectLocation.getBranch())
                    .setURI(url.toString())
                    .setDirectory(destination.toFile())
                    .setBare(bare);
            // getCredentialProvider can return the JVM-wide default, which may be null, so it is
            // only applied when present.
            CredentialsProvider credentialsProvider = getCredentialProvider();
            if (credentialsProvider!=null){
                clone.setCredentialsProvider(credentialsProvider);
            }
            logger.info("Cloning repository from remote {} to {}", url.getHost(), destination.toString());
            clone.call().close();
            init();
        } catch (org.eclipse.jgit.api.errors.InvalidRemoteException | TransportException e) {
            logger.error("Could not clone from repository: {}", e.getMessage());
            throw new InvalidRemoteException("Cannot clone repository: invalid remote or credentials.", e);
        } catch (GitAPIException e) {
            logger.error("Could not clone from repository: {}", e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setLocation(ProjectLocation location) {
        this.projectLocation = location;
    }

    @Override
    public ProjectLocation getLocation() {
        return projectLocation;
    }

    @Override
    public DiffSummary diff(String parentId, String childId) {
        // A new summary starts only when the child differs from the last call. For example,
        // diff(a, c) then diff(b, c) collects both sets of edits in one summary, while a following
        // diff(c, d) starts empty.
        if (diffSummary==null || !childId.equals(lastId)) {
            diffSummary = new DiffSummary();
        }
        List<DiffEntry> entries;
        // fromString needs a full 40-character hex id; a branch name or an abbreviated id throws
        // IllegalArgumentException here.
        ObjectId parentObjectId = ObjectId.fromString(parentId);
        ObjectId childObjectId = ObjectId.fromString(childId);

        try {
            // Compares the trees of the two commits and returns one entry per changed path, with
            // renames paired through the configured detector.
            entries = diffFormatter.scan(parentObjectId, childObjectId);

        } catch (IOException e) {
            logger.error("Could not perform diff between parent commit {} and child {} because: {}", parentId, childId, e.getMessage());
            // When the scan fails, the entry list is empty: the summary comes back unchanged, but
            // lastId still moves to childId.
            entries = new ArrayList<>();
        } finally {
            diffFormatter.close();
        }

        String repoPath = projectLocation.getLocation().toString();
        // Each path is joined to the repository root. For an added file JGit reports the old path
        // as /dev/null, so on Unix the old name becomes <repo>/dev/null; deletions do the same for
        // the new name.
        for (DiffEntry entry : entries) {
            Blob blob = new Blob();
            blob.setOldName(Paths.get(repoPath, entry.getOldPath()));
            blob.setNewName(Paths.get(repoPath, entry.getNewPath()));
            // Maps JGit's change type one to one onto the project's ChangeType.
            switch (entry.getChangeType()) {
                case ADD:
                    blob.setChangeType(ChangeType.ADD);
                    break;
                case MODIFY:
                    blob.setChangeType(ChangeType.MODIFY);
                    break;
                case DELETE:
                    blob.setChangeType(ChangeType.DELETE);
                    break;
                case RENAME:
                    blob.setChangeType(ChangeType.RENAME);
                    break;
                case COPY:
                    blob.setChangeType(ChangeType.COPY);
                    break;
            }


            try {
                // Works out the line edits for this entry; each edit is added to the summary under
                // the entry's blob.
                FileHeader fileHeader = diffFormatter.toFileHeader(entry);
                EditList editList = fileHeader.toEditList();
                for (Edit gitEdit : editList) {
                    com.meltenia.data.vcs.diff.Edit edit = new com.meltenia.data.vcs.diff.Edit();

                    switch (gitEdit.getType()) {
                        case INSERT:
                            edit.setType(ChangeType.EditType.INSERT);
                            break;
                        case DELETE:
                            edit.setType(ChangeType.EditType.DELETE);
                            break;
                        case REPLACE:
                            edit.setType(ChangeType.EditType.REPLACE);
                            break;
                        case EMPTY:
                            edit.setType(ChangeType.EditType.EMPTY);
                            break;
                    }
                    edit.setStartEndA(gitEdit.getBeginA(), gitEdit.getEndA());
                    edit.setStartEndB(gitEdit.getBeginB(), gitEdit.getEndB());
                    diffSummary.put(blob, edit);
                }
            } catch (IOException e) {
                logger.warn("Could not read diff information for: {}", entry.getNewPath());
            }

        }
        // Recorded after every call, even a failed scan, so the next diff(childId) uses this
        // commit as its parent.
        lastId = childId;
        return diffSummary;

    }

    @Override
    public DiffSummary diff(String childId) {
        // With no earlier diff, the commit is compared with itself. That gives no entries but sets
        // lastId, so the next call has a parent.
        if (lastId==null) {
            return diff(childId, childId);
        }
        return diff(lastId, childId);
    }

    @Override
    public void pullFromRemote() throws InvalidRemoteException {
        try {
            URL url = projectLocation.getRemoteLocation();
            // With no remote URL the pull does nothing except log a warning.
            if (url==null || url.toString().isEmpty()){
                logger.warn("Remote URL was not provided.");
                return;
            }
            // if the repository location does not exist, clone from remote
            if (!projectLocation.getLocation().toFile().exists()){
                cloneFromRemote();
            } else {
                String branch = projectLocation.getBranch();
                // if branch is not set in the config, use the one branch on which the current HEAD of the repository
                // is tracking
                if (branch==null || branch.isEmpty()) {
                    // Unlike init, only null or empty triggers a lookup here; a configured "HEAD"
                    // is passed to checkoutId as it is.
                    branch = getBranchOfCurrentCommit();
                }
                // The branch is checked out before pulling, so the pull applies to that branch.
                this.checkoutId(branch);
                // start executing pull
                PullCommand pull = git.pull();
                CredentialsProvider credentialsProvider = getCredentialProvider();
                if (credentialsProvider!=null){
                        pull.setCredentialsProvider(credentialsProvider);
                }
                logger.info("Pulling from remote {}", url.getHost());
                pull.call();
            }
        } catch (org.eclipse.jgit.api.errors.InvalidRemoteException | TransportException e) {
            logger.error("Cannot pull from remote host: {}", e.getMessage());
            throw new InvalidRemoteException("Cannot fetch repository: invalid remote or credentials.", e);
        } catch (GitAPIException |IOException e) {
            logger.error("Cannot pull from remote host: {}", e.getMessage());
            logger.error("Could it be that repository is not ");
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SortedSet<Version> listVersions() {
        SortedSet<Version> versions = new TreeSet<>();
        try {
            List<RevCommit> commits;
            // if this is set to true list commits only on the current branch, else list all commits from the repo
            if (LIST_ONLY_COMMITS_FROM_CURRENT_BRANCH) {
                // The branch comes from HEAD on each call, not from the configured branch.
                commits = getCommitsOnBranch(getBranchOfCurrentCommit());
            } else {
                // list all commits from the repository
                commits = getAllCommits();
            }

            // Sorted oldest first by commit time in seconds; List.sort is stable, so commits with
            // the same second keep their log order.
            commits.sort(Comparator.comparing(RevCommit::getCommitTime));
            // get tags for the commits
            Map<RevCommit, List<String>> tagsMap = calculateTagsMap();
            // Indices start at 1 and follow time order. For example, commits at times 100, 50 and
            // 200 get indices 2, 1 and 3.
            long index = 1L;
            for (RevCommit revCommit : commits) {
                // Several tags on one commit are joined with ";", as in "v1.0;release"; an
                // untagged commit gets an empty string.
                String tags = String.join(";", tagsMap.getOrDefault(revCommit, List.of()));
                versions.add(toVersion(revCommit, index++, tags));
            }
            return versions;
        } catch (GitAPIException e) {
            logger.error("Cannot checkout branch {}: {}", projectLocation.getBranch(), e.getMessage());
            throw new IllegalArgumentException("Branch does not exist: '"+ projectLocation.getBranch()+"'", e);
        } catch (IOException e) {
            logger.error("Could not read git repository: {}", e.getMessage());
            throw new IllegalArgumentException(e);
        } catch (RuntimeException e){
            logger.error("Git encountered an error while performing the " +
                    "requested operation. Please ensure that the repository you want to analyse does not have any changes " +
                    "not staged for commit.");
            throw e;
        }

    }

    public List<RevCommit> getAllCommits() throws IOException, GitAPIException {
        // The configured branch head is added as a start point, but all() also adds every ref, so
        // the result covers commits reachable from any branch or tag.
        ObjectId branchHead = git.getRepository().resolve(projectLocation.getBranch());
        Iterable<RevCommit> iterable = git.log().add(branchHead).all().call();
        List<RevCommit> commits = new ArrayList<>();
        for (RevCommit revCommit : iterable) {
            commits.add(revCommit);
        }
        return commits;
    }

    @Override
    public void close() throws IOException {
        // git stays null when init found no directory, and diffFormatter with it, so both are
        // closed only if the repository was opened.
        if (git != null) {
            git.close();
            diffFormatter.close();
        }
    }

    public boolean getForcedCheckout() {
        return forcedCheckout;
    }

    public void setForcedCheckout(boolean forcedCheckout) {
        this.forcedCheckout = forcedCheckout;
    }

    private CredentialsProvider getCredentialProvider(){
        String username = projectLocation.getUsername();
        String password = projectLocation.getPassword();
        // A username and password provider is used only when both values are non-null and
        // non-empty; otherwise the JVM-wide default provider is returned, which may be null.
        boolean userAndPasswordMethod = username!=null && password!=null && !username.isEmpty() && !password.isEmpty();
        if (userAndPasswordMethod) {
            return new UsernamePasswordCredentialsProvider(username, password);
        }
        return CredentialsProvider.getDefault();

    }

    private Map<RevCommit, List<String>> calculateTagsMap(){
        Map<RevCommit, List<String>> tagsMap = new HashMap<>();
        try {
            List<Ref> tags = git.tagList().call();
            RevWalk walk = new RevWalk(git.getRepository());
            for (Ref t : tags) {
                RevObject revObject = walk.parseAny(t.getObjectId());
                // A lightweight tag parses directly as its commit. An annotated tag parses as
                // RevTag and is peeled to its target, and it counts only if that target is a
                // commit; tags on trees or blobs are skipped.
                if (revObject instanceof RevCommit) {
                    RevCommit commit = (RevCommit)revObject;
                    // Removes the ref prefix, so refs/tags/v1.0 is stored as v1.0; several tags on
                    // one commit collect in one list.
                    tagsMap.computeIfAbsent(commit, k -> new ArrayList<>()).add(t.getName().replace("refs/tags/", ""));
                } else if(revObject instanceof RevTag)
                {
                    RevObject peeledTag = walk.peel(revObject);
                    if (peeledTag instanceof RevCommit) {
                        RevCommit peeledCommit = (RevCommit) peeledTag;
                        tagsMap.computeIfAbsent(peeledCommit, k -> new ArrayList<>()).add(t.getName().replace("refs/tags/", ""));
                    }
                }
            }
        } catch (IOException | GitAPIException e) {
            // On failure the error is logged and the map built so far is returned, so versions
            // just get fewer tags.
            logger.error("Could not list Git tags: {}", e.getMessage());
        }
        return tagsMap;
    }

    private Version toVersion(RevCommit commit, long index, String tags) {
        Version version = new Version(commit.getName(), index);
        // The commit time is turned into a Joda LocalDateTime in the JVM's default time zone and
        // stored as its ISO string.
        version.setVersionDate(getCommitLocalDateTime(commit).toString());
        version.setVersionTag(tags);
        return version;
    }

    private LocalDateTime getCommitLocalDateTime(RevCommit commit) {
        return new LocalDateTime(getCommitTimeInMilliseconds(commit));
    }

    private long getCommitTimeInMilliseconds(RevCommit commit) {
        long commitTime = commit.getCommitTime();
        // Commit time is in seconds since the epoch; for example, 2 becomes 2000 ms.
        commitTime *= 1000L; // convert to milliseconds
        return commitTime;
    }

    /**
     * The local branch named branchName (short or full name) is chosen. A commit from any ref is
     * kept only if that branch's tip contains it. This costs one ancestry check per commit and
     * local branch. Returns an empty list when no branch matches.
     */
    public List<RevCommit> getCommitsOnBranch(String branchName) throws IOException, GitAPIException {
        Repository repo = git.getRepository();
        RevWalk walk = new RevWalk(repo);
        List<RevCommit> commitsOnBranch = new ArrayList<>();

        // Find the branch reference and walk backwards to find all commits that are merged into this branch
        Optional<Ref> branchOpt = git.branchList().call().stream()
                .filter(r -> r.getName().equals(branchName) || r.getName().equals(Constants.R_HEADS + branchName))
                .findFirst();

        if (branchOpt.isPresent()) {
            // Goes through every commit reachable from any ref, including other branches and tags.
            Iterable<RevCommit> commits = git.log().all().call();
            for (RevCommit commit : commits) {
                RevCommit targetCommit = walk.parseCommit(repo.resolve(commit.getName()));
                // Check if this commit is on the branch history
                for (Entry<String, Ref> e : repo.getAllRefs().entrySet()) {
                    if (e.getKey().startsWith(Constants.R_HEADS)
                            && walk.isMergedInto(targetCommit,
                            walk.parseCommit(e.getValue().getObjectId()))) {
                        String foundInBranch = e.getValue().getName();
                        if (branchOpt.get().getName().equals(foundInBranch)) {
                            commitsOnBranch.add(commit);
                            break;
                        }
                    }
                }
            }
        }
        walk.close();
        return commitsOnBranch;
    }

    /**
     * Lists the short names of every local branch whose tip is the given commit or has it as an
     * ancestor, in ref-map order.
     */
    public List<String> getBranchesOfCommit(String commit) throws IOException {
        List<String> branches = new ArrayList<>();
        Repository repo = git.getRepository();
        RevWalk walk = new RevWalk(repo);
        RevCommit targetCommit = walk.parseCommit(repo.resolve(commit));
        for (Entry<String, Ref> e : repo.getAllRefs().entrySet()) {
            if (e.getKey().startsWith(Constants.R_HEADS)
                    && walk.isMergedInto(targetCommit,
                    walk.parseCommit(e.getValue().getObjectId()))) {
                // Strips only the refs/heads/ prefix, so refs/heads/feature/x becomes feature/x.
                branches.add(e.getValue().getName().replace("refs/heads/", ""));
            }
        }
        walk.close();
        return branches;
    }
}
