/*
 * Walks the tree under a starting path depth-first with Files.walkFileTree, at most 50 levels
 * deep, and adds every entry whose attributes pass a predicate to a result set. It also lists the
 * immediate subdirectories of a single path. During the walk, a second set holds the real paths of
 * directories whose walk has finished, so a later arrival at the same directory through a link is
 * skipped. Constructor flags decide whether the root is included, links are followed, hidden
 * directories are entered and paths are made absolute.
 */
package com.meltenia.utils.io;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFSFileWalker implements IFileWalker
{
	private static final Logger logger = LogManager.getLogger();

	private static final Set<String> folderExtension = Set.of("");
	private final boolean includeRoot;
	private final boolean followLinks;
	private final boolean followHidden;
	private final boolean returnAbsolutePaths;

	@Inject
	public DFSFileWalker(@Named("followFileTreeLinks") boolean followLinks)
	{
		// Injected default: root included, hidden directories not entered, absolute paths
		// returned; only link following comes from configuration.
		this(true, followLinks, false, true);
	}

	public DFSFileWalker(boolean includeRoot, boolean followLinks, boolean followHidden, boolean returnAbsolutePaths)
	{
		this.includeRoot        = includeRoot;
		this.followLinks        = followLinks;
		this.followHidden       = followHidden;
		this.returnAbsolutePaths = returnAbsolutePaths;
	}

	@Override
	public Set<Path> findAllDirectories(Path startingDirectory)
	{
		return findAllFilesRecursive(startingDirectory, BasicFileAttributes::isDirectory);
	}

	private Set<Path> findAllFilesRecursive(Path startingDirectory, Predicate<BasicFileAttributes> attributesPredicate)
	{
		final Set<Path> visitedDirs = new HashSet<>();
		final Set<Path> fileSet     = new HashSet<>();

		try
		{
			final Set<FileVisitOption> opts = followLinks ? Set.of(FileVisitOption.FOLLOW_LINKS) : Set.of();

			// Depth 50 caps the walk; entries exactly 50 levels down, directories included, reach
			// visitFile instead of preVisitDirectory.
			Files.walkFileTree(startingDirectory, opts, 50, new FileVisitor<>()
			{
				@Override
				public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException
				{
					// The root is handled before any hidden check, so a hidden starting directory
					// is still walked.
					if (path.equals(startingDirectory))
					{
						if (includeRoot)
							fileSet.add(returnAbsolutePaths ? startingDirectory.toAbsolutePath() : startingDirectory);

						return FileVisitResult.CONTINUE;
					}

					// Real paths let a directory reached again through a link be recognised; such
					// a repeat is neither added nor entered.
					final boolean visited = visitedDirs.contains(path.toRealPath());

					if (!visited && attributesPredicate.test(basicFileAttributes))
						fileSet.add(returnAbsolutePaths ? path.toAbsolutePath() : path);

					// A hidden directory has already been tested above, so it can be reported even
					// when its contents are skipped.
					if (Files.isHidden(path))
						return (!visited && followHidden) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;

					return visited ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException
				{
					// Any entry that is itself a link is dropped here.
					if (Files.isSymbolicLink(path))
						return FileVisitResult.CONTINUE;

					if (attributesPredicate.test(basicFileAttributes) && IOUtils.hasExtension(path, folderExtension))
						fileSet.add(returnAbsolutePaths ? path.toAbsolutePath() : path);

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path path, IOException e) throws IOException
				{
					// With FOLLOW_LINKS a cycle surfaces here; it is logged at trace and the walk
					// continues.
					if (e instanceof FileSystemLoopException)
						logger.trace("File system loop detected for file: {}", path);

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException
				{
					// Recorded only after the subtree finishes, so the set marks completed
					// directories.
					visitedDirs.add(path.toRealPath());
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (IOException e)
		{
			// Whatever was gathered before the failure is still returned.
			logger.error("Failed to visit all files: {}", e.getMessage());
			e.printStackTrace();
		}

		return fileSet;
	}

	@Override
	public Set<Path> listDirectories(Path directory)
	{
		try (Stream<Path> strm = Files.list(directory))
		{
			// Absolute results are normalized too; otherwise entries keep the form Files.list
			// gives them.
			return returnAbsolutePaths
				? strm.map(Path::toAbsolutePath).map(Path::normalize).filter(d -> Files.isDirectory(d)).collect(Collectors.toSet())
				: strm.filter(d -> Files.isDirectory(d)).collect(Collectors.toSet());
		}
		catch (IOException e)
		{
			return Set.of();
		}
	}
}
