package com.meltenia.utils.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface IFileWalker
{
	/**
	 * List all directories, including sub-directories, that are found in the given directory.
	 */
	Set<Path> findAllDirectories(Path startingDirectory);

	/**
	 * List all non-empty directories, including sub-directories, that are found in the given directories.
	 */
	default Set<Path> findAllDirectories(Path... startingDirectories)
	{
		// Unlike the single-path version, this drops empty directories and those that cannot be
		// listed. Duplicates across starting paths collapse in the set.
		return Arrays.stream(startingDirectories)
			.flatMap(d -> findAllDirectories(d).stream())
			.filter(p -> {
				try (Stream<Path> stream = Files.list(p))
				{
					return stream.count() > 0;
				}
				catch (IOException e)
				{
					return false;
				}
			})
			.collect(Collectors.toSet());
	}

	/**
	 * List all files that are found in the given directory, including files found in sub-directories.
	 */
	default Set<Path> findAllFiles(Path startingDirectory)
	{
		// Files directly under the start appear only if the implementation returns the starting
		// directory itself.
		return findAllDirectories(startingDirectory)
			.stream()
			.flatMap(d -> IFileWalker.this.listFiles(d).stream())
			.collect(Collectors.toSet());
	}

	/**
	 * List all files that are found in the given directories, including files found in sub-directories.
	 */
	default Set<Path> findAllFiles(Path... startingDirectories)
	{
		return Arrays.stream(startingDirectories)
			.flatMap(d -> findAllFiles(d).stream())
			.collect(Collectors.toSet());
	}

	/* *************************
	 * Returns only regular files that match a set of extensions
	 * Does not descend into sub-directories
	 *
	 * @return All file paths directly within directory matching the set extensions.
	 */
	default Set<Path> listFiles(Path directory, Set<String> extensions)
	{
		// Results are absolute and normalized, regular files only. A missing, unreadable or
		// non-directory path gives an empty set rather than an exception.
		try (Stream<Path> strm = Files.list(directory))
		{
			return strm.filter(p -> IOUtils.hasExtension(p, extensions))
				.map(Path::toAbsolutePath)
				.map(Path::normalize)
				.filter(f -> Files.isRegularFile(f))
				.collect(Collectors.toSet());
		}
		catch (IOException e)
		{
			return Set.of();
		}
	}

	default Set<Path> listFiles(Path directory)
	{
		return listFiles(directory, Set.of());
	}

	default Set<Path> listDirectories(Path directory)
	{
		try (Stream<Path> strm = Files.list(directory))
		{
			// Paths are made absolute and normalized before the directory test, so callers get no
			// relative paths.
			return strm.map(Path::toAbsolutePath)
				.map(Path::normalize)
				.filter(d -> Files.isDirectory(d))
				.collect(Collectors.toSet());
		}
		catch (IOException e)
		{
			return Set.of();
		}
	}
}
