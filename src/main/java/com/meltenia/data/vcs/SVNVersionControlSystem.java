/*
 * Drives a Subversion repository through SVNKit for one project location. setLocation derives the
 * branch path and remote URL and installs credentials, and every later call builds on those
 * fields. checkoutId checks the branch out into the local directory the first time and updates it
 * after that; cloneFromRemote and pullFromRemote both go to HEAD. listVersions reads the branch
 * log into a sorted set. diff runs a git-format diff between two revisions of the remote branch,
 * parses it, re-roots each path under the local location, and keeps the result so the one-argument
 * diff can chain from the last child.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.diff.Blob;
import com.meltenia.data.vcs.diff.ChangeType;
import com.meltenia.data.vcs.diff.DiffOutputParser;
import com.meltenia.data.vcs.diff.DiffSummary;
import com.meltenia.utils.io.DFSFileWalker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class SVNVersionControlSystem implements IVersionControlSystem {
    private final static Logger logger = LogManager.getLogger();
    private final SVNClientManager clientManager;
    private ProjectLocation projectLocation;
    /**
     * Base URL that the branch is appended to for checkout, log and diff: the given remote, or the
     * repository root of an existing working copy.
     */
    private SVNURL remoteSVNurl;
    /**
     * Either trunk or branches/<name>, relative to remoteSVNurl.
     */
    private String branch;
    private final DFSFileWalker fileWalker = new DFSFileWalker(false);
    /**
     * Child revision of the last successful two-argument diff and its summary, both read by
     * diff(childId); it starts null beside an empty summary.
     */
    private String lastDiffId;
    private DiffSummary lastDiffSummary = new DiffSummary();

    public SVNVersionControlSystem(final ProjectLocation projectLocation) {
        SVNRepositoryFactoryImpl.setup();

        this.clientManager = SVNClientManager.newInstance();
        this.setLocation(projectLocation);
    }

    @Override
    public void checkoutId(final String id) {
        try {
            final SVNRevision revision = SVNRevision.parse(id);
            final SVNUpdateClient uc = this.clientManager.getUpdateClient();

            // A .svn directory under the location marks an existing working copy, which is updated
            // in place; otherwise the branch is checked out fresh.
            if (!isCheckedOutAlready()) {
                // The revision serves as both peg and operative revision; the final true lets
                // checkout proceed over unversioned files already in the directory.
                uc.doCheckout(this.remoteSVNurl.appendPath(this.branch, true), this.projectLocation.getLocation().toFile(), revision, revision, SVNDepth.INFINITY, true);
            } else {
                uc.doUpdate(this.projectLocation.getLocation().toFile(), revision, SVNDepth.INFINITY, false, true);
            }
        } catch (SVNException e) {
            throw new IllegalArgumentException(
                    "Could not checkout/update to revision " + id,
                    e);
        }
    }

    private boolean isCheckedOutAlready() {
        return this.fileWalker.listDirectories(this.projectLocation.getLocation()).contains(Paths.get(".svn"));
    }


    @Override
    public String currentlyCheckedOutID() {
        try {
            // UNDEFINED asks for the working copy's own state rather than a repository revision,
            // so the result reflects the last checkout or update.
            final SVNInfo svnInfo = this.clientManager.getWCClient().doInfo(this.projectLocation.getLocation().toFile(), SVNRevision.UNDEFINED);
            return svnInfo.getRevision().toString();
        } catch (SVNException e) {
            throw new RuntimeException("Cannot check currently checked out revision.", e);
        }
    }

    @Override
    public void setLocation(ProjectLocation location) {
        this.projectLocation = location;

        // A null, empty or "trunk" branch maps to trunk; any other name, e.g. "feature-x", maps to
        // branches/feature-x.
        if (this.projectLocation.getBranch() == null || this.projectLocation.getBranch().isEmpty() || this.projectLocation.getBranch().equals("trunk")) {
            this.branch = "trunk";
        } else {
            this.branch = "branches/" + this.projectLocation.getBranch();
        }

        try {
            // A working copy without a remote takes the repository root it was checked out from.
            this.remoteSVNurl = projectLocation.getRemoteLocation() == null
                    ? this.clientManager.getWCClient().doInfo(location.getLocation().toFile(), SVNRevision.UNDEFINED).getRepositoryRootURL()
                    : SVNURL.parseURIEncoded(projectLocation.getRemoteLocation().toString());
        } catch (SVNException e) {
            throw new IllegalArgumentException("Invalid remote " + location.getLocation() + ": " + e.getMessage(), e);
        }
        // Credentials are rebuilt on every location change and only after remoteSVNurl is set,
        // because getAuthManager binds them to that URL.
        this.clientManager.setAuthenticationManager(this.getAuthManager());
    }

    @Override
    public ProjectLocation getLocation() {
        return this.projectLocation;
    }

    @Override
    public void cloneFromRemote() {
        // Clone and pull do the same thing: checkoutId itself picks checkout or update by whether
        // a working copy exists.
        this.checkoutId(SVNRevision.HEAD.getName());
    }

    @Override
    public void pullFromRemote() {
        this.checkoutId(SVNRevision.HEAD.getName());
    }

    @Override
    public SortedSet<Version> listVersions() {
        final SortedSet<Version> versions = new TreeSet<>();
        // Each log entry becomes a Version whose id is its revision number as text, with the
        // commit time as a local date-time string; the TreeSet sorts them by Version's natural
        // ordering.
        final ISVNLogEntryHandler handler = logEntry -> {
            final Version v = new Version(logEntry.getRevision() + "", logEntry.getRevision(), new LocalDateTime(logEntry.getDate().getTime()).toString());
            versions.add(v);
        };

        try {
            final SVNURL url = this.remoteSVNurl.appendPath(this.branch, true);
            logger.debug("Checking out from '{}'", url);
            // Walks the branch from revision 0 to HEAD with no limit (-1); stopOnCopy ends the
            // walk at a copy in the branch's history, so revisions before it are not listed.
            this.clientManager.getLogClient().doLog(url,
                    new String[]{""},//path,
                    null,
                    SVNRevision.create(0),//start
                    SVNRevision.HEAD,//end
                    true,//stopOnCopy
                    false,//reportPaths
                    -1,//limit
                    handler);

            return versions;

        } catch (SVNException e) {
            throw new RuntimeException("Cannot list revisions: " + e.getMessage(), e);
        }

    }

    @Override
    public DiffSummary diff(final String parentId, final String childId) {
        // Null or equal ids give an empty summary without contacting the repository and without
        // changing lastDiffId.
        if (childId == null || parentId == null || childId.equals(parentId)) {
            return new DiffSummary();
        }

        try {
            final SVNURL url = this.remoteSVNurl.appendPath(this.branch, true);
            logger.trace("Computing diff for {} and {}", parentId, childId);

            final ByteArrayOutputStream os = new ByteArrayOutputStream(32768);//32kb initial buffer size

            final SVNDiffClient diffClient = this.clientManager.getDiffClient();
            // Added, copied and deleted files are diffed in full so each yields hunks with line
            // counts; unversioned files are left out.
            diffClient.setGitDiffFormat(true);
            diffClient.setShowCopiesAsAdds(false);
            diffClient.getDiffGenerator().setDiffAdded(true);
            diffClient.getDiffGenerator().setDiffCopied(true);
            diffClient.getDiffGenerator().setDiffDeleted(true);
            diffClient.getDiffGenerator().setDiffUnversioned(false);

            diffClient.doDiff(url,//url1
                    SVNRevision.parse(parentId),//pegRevision
                    SVNRevision.parse(parentId),//rev1
                    SVNRevision.parse(childId),//rev2
                    SVNDepth.INFINITY,
                    true,//useAncestry
                    os);
            os.flush();
            final DiffOutputParser svnOutputParser = new DiffOutputParser();
            // Set only after a successful diff, so diff(childId) chains from the last child that
            // was actually diffed. Blob paths are resolved under the location, as Git's are.
            lastDiffId = childId;
            lastDiffSummary = new DiffSummary();
            final DiffSummary parsed = svnOutputParser.parseDiff(os.toString());
            // Parsed names are relative to the branch; each is resolved under the local location,
            // e.g. src/A.java to <location>/src/A.java, and its edits move to the re-rooted blob.
            // Passing every ChangeType selects all parsed blobs.
            for (final Blob b : parsed.getBlobsByChangeType(ChangeType.values())) {
                final Blob blob = new Blob(b.getChangeType(), this.projectLocation.getLocation().resolve(b.getNewName()), this.projectLocation.getLocation().resolve(b.getOldName()));
                parsed.get(b).forEach(e -> lastDiffSummary.put(blob, e));
            }
            return lastDiffSummary;
        } catch (SVNException | IOException e) {
            logger.error("Could not perform diff between revisions {} and {}: {}", parentId, childId, e.getMessage());
            return new DiffSummary();
        }
    }

    private ISVNAuthenticationManager getAuthManager() {
        // Credentials are offered only when both username and password are non-blank; the pair is
        // given once as password authentication and once as SSH password authentication on port
        // 22, both tied to remoteSVNurl.
        final boolean hasUsername = this.projectLocation.getUsername() != null && !this.projectLocation.getUsername().isBlank();
        final boolean hasPassword = this.projectLocation.getPassword() != null && !this.projectLocation.getPassword().isBlank();

        final SVNAuthentication[] auths = new SVNAuthentication[2];

        if (hasUsername && hasPassword) {
            auths[0] = SVNPasswordAuthentication.newInstance(this.projectLocation.getUsername(), this.projectLocation.getPassword().toCharArray(), true, this.remoteSVNurl, false);
            auths[1] = SVNSSHAuthentication.newInstance(this.projectLocation.getUsername(), this.projectLocation.getPassword().toCharArray(), 22, true, this.remoteSVNurl, false);
        }

        return new BasicAuthenticationManager(auths);
    }

    @Override
    public DiffSummary diff(final String childId) {
        // The first version diffed has nothing to chain from, so its summary is empty; the last
        // diffed version gets its summary again, as with Git.
        if (lastDiffId == null || lastDiffId.equals(childId)) {
            lastDiffId = childId;
            return lastDiffSummary;
        }
        // Chains from the last diffed child; when that call succeeds it moves lastDiffId on to
        // childId.
        return diff(lastDiffId, childId);
    }

    @Override
    public void close() throws IOException {
        this.clientManager.dispose();
    }


}
