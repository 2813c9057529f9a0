/*
 * Picks one scanner from an ordered list of date-range scanners and hands each request to it.
 * Version queries go to the first scanner whose date range allows the version. Path queries go to
 * the first scanner whose patterns match the path, or else to some scanner from the list. load
 * fills the list from a YAML map holding a 'scanners' list, and save writes the same shape through
 * toMap, so a saved configuration loads back. The file walker held here serves the fallback scan
 * of a version that no scanner allows.
 */
package com.meltenia.data.paths;

import com.meltenia.data.project.Version;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Wrapper around a set of {@link RangeSourcePathScanner}, tries to apply whenever a scanner matches, otherwise defaults to the base
 * source path provider.
 *
 */
public class MultiRangeSourcePathScanner implements ISourcePathScanner {
	
	private static final Logger logger = LogManager.getLogger(MultiRangeSourcePathScanner.class);
	
	/**
	 * Order matters: the first entry whose range or patterns fit wins, so overlapping ranges are
	 * decided by position in this list.
	 */
	private final List<RangeSourcePathScanner> scanners;
	private final IFileWalker fileWalker;
	
	
	public MultiRangeSourcePathScanner(List<RangeSourcePathScanner> scanners, IFileWalker fileWalker) {
		this.scanners = scanners;
		this.fileWalker = fileWalker;
	}
	
	/**
	 * Builds its own walker and is the constructor used by fromYAMLFile and fromYAMLString, so
	 * scanners loaded there keep the DFSFileWalker(false) that each range scanner starts with.
	 */
	public MultiRangeSourcePathScanner(RangeSourcePathScanner... scanners) {
		this.scanners = new ArrayList<>();
		Collections.addAll(this.scanners, scanners);
		this.fileWalker = new DFSFileWalker(false);
	}
	
	/**
	 * The YAML string is read as UTF-8. The walker is pushed to each loaded
	 * scanner afterwards, because load builds them with their own default walker.
	 */
	@Inject
	public MultiRangeSourcePathScanner(@Named("sourcePathScannerYAML") String yaml, IFileWalker fileWalker) throws IOException {
		this(new ArrayList<>(), fileWalker);
		this.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
		this.scanners.forEach(r -> r.setFileWalker(fileWalker));
	}
	
	@Override
	public Set<Path> scan(Version version) {
		// If no scanner allows the version, the base source path provider (a RangeSourcePathScanner
		// on the same file walker) gives its folders.
		return getFirstMatchingScanner(version).map(r -> r.scan(version)).orElseGet(() -> new RangeSourcePathScanner(fileWalker).scan(version));
	}
	
	@Override
	public Set<Path> scan(Path dir) {
		// Set.of(dir) is reached only with an empty scanner list, because
		// getFirstMatchingScanner(Path) otherwise falls back to a non-matching scanner, which then
		// walks dir with its own patterns.
		return getFirstMatchingScanner(dir).map(r -> r.scan(dir)).orElseGet(() -> Set.of(dir));
	}
	
	@Override
	public boolean allows(Version version) {
		// True exactly when some scanner's range contains the version: the chosen scanner has
		// already passed allows, and an empty Optional gives false.
		return getFirstMatchingScanner(version).map(r -> r.allows(version)).orElse(false);
	}
	
	@Override
	public boolean matches(Path path) {
		// A fallback scanner did not match the path, so this is true only when at least one
		// scanner's patterns accept it.
		return getFirstMatchingScanner(path).map(r -> r.matches(path)).orElse(false);
	}
	
	public Optional<RangeSourcePathScanner> getFirstMatchingScanner(Version version) {
		return scanners.stream().filter(r -> r.allows(version)).findFirst();
	}
	
	public Optional<RangeSourcePathScanner> getFirstMatchingScanner(Path path) {
		// Unlike the version lookup, this comes back empty only for an empty list: with no pattern
		// match, findAny still supplies a scanner from the list.
		return scanners.stream().filter(r -> r.matches(path)).findFirst().or(() -> scanners.stream().findAny());
	}
	
	@Override
	public void load(InputStream inputStream) throws IOException {
		// Clearing first makes a load replace the whole configuration rather than add to it.
		scanners.clear();
		// Unquoted dates stay strings as written, as saved dates are.
		Yaml yaml = RangeSourcePathScanner.yamlKeepingDates();
		Map<String, List<Map<String, Object>>> yamlMap = yaml.load(inputStream);
		yamlMap.get("scanners").forEach(s -> {
			AnyPathMatcher include = new AnyPathMatcher();
			include.setPatterns((List<String>) s.get("include"));
			AnyPathMatcher exclude = new AnyPathMatcher(true);
			exclude.setPatterns((List<String>) s.get("exclude"));
			// A missing startDate or endDate key makes toString throw NullPointerException, and
			// each value must be a form LocalDate.parse accepts, e.g. 2020-01-01.
			String startDate = s.get("startDate").toString();
			String endDate = s.get("endDate").toString();
			scanners.add(new RangeSourcePathScanner(startDate, endDate, include, exclude));
		});
	}
	
	@Override
	public void save(OutputStream outputStream) throws IOException {
		Yaml yaml = new Yaml();
		outputStream.write(yaml.dumpAs(this.toMap(), Tag.MAP, DumperOptions.FlowStyle.AUTO).getBytes(StandardCharsets.UTF_8));
	}
	
	public Map<Object, Object> toMap() {
		ArrayList<Map<Object, Object>> list = new ArrayList<>();
		for (RangeSourcePathScanner scanner : this.scanners) {
			list.add(scanner.toMap());
		}
		Map<Object, Object> map = new LinkedHashMap<>();
		// Wrapping the entries under 'scanners' gives the shape that load reads.
		map.put("scanners", list);
		return map;
	}
	
	public List<RangeSourcePathScanner> getScanners() {
		// The live list is returned, so adding or removing entries changes which scanners later
		// calls consult.
		return scanners;
	}
	
	@Override
	public String toString() {
		return "Scanners " + scanners.toString();
	}
	
	public static MultiRangeSourcePathScanner fromYAMLFile(String file) throws IOException {
		return fromYAMLFile(Paths.get(file));
	}
	
	public static MultiRangeSourcePathScanner fromYAMLFile(Path file) throws IOException {
		MultiRangeSourcePathScanner scanner = new MultiRangeSourcePathScanner();
		scanner.load(file);
		return scanner;
	}
	
	public static MultiRangeSourcePathScanner fromYAMLString(String yaml) throws IOException {
		MultiRangeSourcePathScanner scanner = new MultiRangeSourcePathScanner();
		scanner.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
		return scanner;
	}
	
	@Override
	public IFileWalker getFileWalker() {
		return fileWalker;
	}
}
