/*
 * Supplies the same set of include directories for every file: either an array given at
 * construction, or one built once by walking the project locations with the injected file walker.
 * resolveToAbsolutePaths fills the array only while it is still null and a walker is set. reset
 * clears the array so the next resolve call walks again.
 */
package com.meltenia.data.paths;

import com.meltenia.utils.io.IFileWalker;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NaiveIncludeResolution implements IAuxiliaryPathsProvider {
	
	private static final Logger logger = LogManager.getLogger();
	
	private Path[] resolutionPaths = null;
	private IFileWalker fileWalker = null;
	
	public NaiveIncludeResolution(Path[] resolutionPaths) {
		this.resolutionPaths = resolutionPaths;
	}
	
	@Inject
	public NaiveIncludeResolution(IFileWalker fileWalker) {
		this.fileWalker = fileWalker;
	}
	
	@Override
	public Path[] getAuxiliaryPathsFor(Path file) {
		// The file argument is not consulted; with the walker constructor this is null until
		// resolveToAbsolutePaths runs.
		return resolutionPaths;
	}
	
	@Override
	public void resolveToAbsolutePaths(Path... projectLocations) {
		if (fileWalker != null && resolutionPaths == null) {
			Set<Path> paths = Arrays.stream(projectLocations)
									.map(Path::toAbsolutePath)
									.flatMap(p -> fileWalker.findAllDirectories(p).stream())
									.map(Path::toAbsolutePath)
									.map(Path::normalize).collect(Collectors.toSet());
			// The project locations are added as passed, without being made absolute, next to
			// their absolute, normalized subdirectories; the set drops duplicates.
			paths.addAll(List.of(projectLocations));
			resolutionPaths = paths.toArray(Path[]::new);
		}
	}
	
	@Override
	public void load(InputStream inputStream) throws IOException {
		// no-op
	}
	
	@Override
	public void save(OutputStream outputStream) throws IOException {
		// no-op
	}
	
	public Path[] getResolutionPaths() {
		return resolutionPaths;
	}
	
	public void setResolutionPaths(Path[] resolutionPaths) {
		this.resolutionPaths = resolutionPaths;
	}
	
	public IFileWalker getFileWalker() {
		return fileWalker;
	}
	
	public void setFileWalker(IFileWalker fileWalker) {
		this.fileWalker = fileWalker;
	}
	
	@Override
	public void reset() {
		this.setResolutionPaths(null);
	}
}
