package com.meltenia.data.paths;

import com.meltenia.data.project.Version;
import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Set;

/**
 * Interface to register "who will be scanned for tags". Generic, hence, if we support enclosed folders inside one
 * Version we need to modify the implementing classes here. In any case it needs to know the current version, some
 * implementations do not need this, as they simply be limited to one version of one system (or component).
 */
public interface ISourcePathScanner extends PathMatcher, IPersistentResource {

    /**
     * Returns a set of paths to scan, relative to <code>config.version.ProjectLocation</code>.
     *
     * @param version Version to use for scanning. In order to implement enclosed folder support <code>version</code> is
     *                needed as a parameter.
     * @return Path instances to be scanned.
     */
    Set<Path> scan(Version version);

    /**
     * Returns a set of paths to scan, relative to <code>rootPath</code>.
     *
     * @param rootPath Root path to use for scanning. In order to make implementations, ide-independent the <code>rootDir</code>
     *                 is used to make relative path to be detected or excluded.
     * @return Path instances to be scanned.
     */
    Set<Path> scan(Path rootPath);

    /**
     * Quick check to determine if <code>version</code> can be scanned. Versions without a
     * 'ProjectLocation' cannot be scanned.
     *
     * @param version <code>Version</code> instance to check.
     * @return True when version can be scanned, false otherwise.
     */
    boolean allows(Version version);

    /**
     * @return Reference the internal <code>IFileWalker</code> instance backing the scan methods of this class.
     */
    IFileWalker getFileWalker();
}
