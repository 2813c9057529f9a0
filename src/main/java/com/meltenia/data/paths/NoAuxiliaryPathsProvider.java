/*
 * Gives no auxiliary paths: every lookup returns a new empty array, and resolving, loading and
 * saving do nothing.
 */
package com.meltenia.data.paths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public class NoAuxiliaryPathsProvider implements IAuxiliaryPathsProvider {
	
	@Override
	public Path[] getAuxiliaryPathsFor(Path file) {
		return new Path[0];
	}
	
	@Override
	public void resolveToAbsolutePaths(Path... projectLocations) {
	}
	
	@Override
	public void load(InputStream inputStream) throws IOException {
	}
	
	@Override
	public void save(OutputStream outputStream) throws IOException {
	}
}
