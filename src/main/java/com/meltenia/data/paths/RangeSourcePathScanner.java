/*
 * Decides which source folders of a project version to analyse. A version is allowed when its
 * timestamp falls in [startDate, endDate), and a folder is kept when some include pattern matches
 * it and no exclude pattern does. scan(Version) walks each raw source path of an allowed version
 * with the file walker and keeps the matching subdirectories, each tested relative to the folder
 * being walked. load reads the first entry of a YAML 'scanners' list, while toMap and save write
 * one entry's fields with dates cut to their day.
 */
package com.meltenia.data.paths;

import com.meltenia.data.project.Version;
import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Keeps track of the target paths. Using a combination of startDate-endDate(exclusive) in the yaml file, a paths scanner is created
 * for a range of dates and configured to include/exclude paths using the {@link AnyPathMatcher}.
 *
 */
public class RangeSourcePathScanner implements ISourcePathScanner {
	
	private static final Logger logger = LogManager.getLogger(RangeSourcePathScanner.class);
	protected static final String START_DATE = "startDate";
	protected static final String END_DATE = "endDate";
	protected static final String INCLUDE = "include";
	protected static final String EXCLUDE = "exclude";
	
	private LocalDateTime startDate;
	private LocalDateTime endDate;
	private AnyPathMatcher include;
	private AnyPathMatcher exclude;
	/**
	 * This is the walker for every constructor; only the injected constructor and setFileWalker
	 * replace it.
	 */
	private IFileWalker fileWalker = new DFSFileWalker(false);
	
	@Inject
	public RangeSourcePathScanner(IFileWalker fileWalker) {
		this();
		this.fileWalker = fileWalker;
	}
	
	public RangeSourcePathScanner() {
		// The range runs from the start of year 1 to the start of 9999, so versions dated in years
		// 1 through 9998 are allowed, and every folder the '**' include accepts is kept.
		this("1-1-1", "9999-1-1", new AnyPathMatcher("**"), new AnyPathMatcher());
	}
	
	public RangeSourcePathScanner(AnyPathMatcher include, AnyPathMatcher exclude) {
		this("1-1-1", "9999-1-1", include, exclude);
	}
	
	public RangeSourcePathScanner(String startDate, String endDate, AnyPathMatcher include, AnyPathMatcher exclude) {
		// Dates given as strings become midnight of that day, so a version timestamped later on
		// endDate's day is already outside the range.
		this(LocalDate.parse(startDate).toLocalDateTime(LocalTime.MIDNIGHT),
				LocalDate.parse(endDate).toLocalDateTime(LocalTime.MIDNIGHT), include, exclude);
	}
	
	public RangeSourcePathScanner(LocalDateTime startDate, LocalDateTime endDate, AnyPathMatcher include, AnyPathMatcher exclude) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.include = include;
		this.exclude = exclude;
	}
	
	@Override
	public Set<Path> scan(Version version) {
		Set<Path> validPaths = new HashSet<>();
		// A version outside the range gives an empty, mutable set, not null.
		if (allows(version)) {
			for (Path sourceCodePath : version.getRawSourceCodePaths()) {
				validPaths.addAll(scan(sourceCodePath));
			}
		}
		return validPaths;
		
	}
	
	@Override
	public boolean allows(Version version) {
		LocalDateTime dateTime = version.getVersionDateTime();
		// The start is inclusive and the end exclusive. With startDate 2020-01-01, a version at
		// 2020-01-01T00:00 is allowed, and one exactly at endDate is rejected.
		return !startDate.isAfter(dateTime) && endDate.isAfter(dateTime);
	}
	
	@Override
	public Set<Path> scan(Path path) {
		Path absolutePath = path.toAbsolutePath();
		// The walk starts at path as given, and each found directory is relativized against the
		// absolute form of path before matching, so patterns are written relative to the scanned
		// folder: root /proj and directory /proj/src/main are tested as src/main.
		return fileWalker.findAllDirectories(path).stream().filter(p -> matches(absolutePath.relativize(p))).collect(Collectors.toSet());
	}
	
	@Override
	public boolean matches(Path path) {
		Optional<String> includeMatch = include.matchingPattern(path);
		Optional<String> excludeMatch = exclude.matchingPattern(path);
		
		// A path is kept only when an include pattern matches and no exclude pattern does, so an
		// exclude match overrides an include match; the branches only choose which trace message
		// explains the outcome.
		if (includeMatch.isPresent() && excludeMatch.isEmpty()) {
			logger.trace("Path {} was included by matching pattern {}", path, includeMatch.get());
		} else if (includeMatch.isPresent()) {
			logger.trace("Path {} matched {} but excluded matching {}", path, includeMatch.get(), excludeMatch.get());
		} else {
			logger.trace("Path {} was not included by any pattern.", path);
		}
		
		return includeMatch.isPresent() && excludeMatch.isEmpty();
		
	}
	
	public LocalDateTime getStartDate() {
		return startDate;
	}
	
	public LocalDateTime getEndDate() {
		return endDate;
	}
	
	public AnyPathMatcher getInclude() {
		return include;
	}
	
	public AnyPathMatcher getExclude() {
		return exclude;
	}
	
	public void setInclude(AnyPathMatcher include) {
		this.include = include;
	}
	
	public void setExclude(AnyPathMatcher exclude) {
		this.exclude = exclude;
	}
	
	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}
	
	public void setEndDate(LocalDateTime endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * A loader that reads unquoted dates as the strings written, as saved dates are.
	 */
	static Yaml yamlKeepingDates() {
		return new Yaml(new Constructor(new LoaderOptions()) {{
			// Mapping the timestamp tag to the string constructor keeps an unquoted 2020-01-01 as
			// the text "2020-01-01" for LocalDate.parse, instead of turning it into a Date.
			this.yamlConstructors.put(Tag.TIMESTAMP, this.yamlConstructors.get(Tag.STR));
		}});
	}

	@Override
	public void load(InputStream inputStream) throws IOException {
		Yaml yaml = yamlKeepingDates();
		Map<String, List<Map<String, Object>>> yamlMap = yaml.load(inputStream);
		// Only the first entry of 'scanners' is read; later entries are ignored, and an empty list
		// throws IndexOutOfBoundsException.
		Map<String, Object> scannerYaml = yamlMap.get("scanners").get(0);
		AnyPathMatcher include = new AnyPathMatcher();
		include.setPatterns((List<String>) scannerYaml.get(INCLUDE));
		// The new matchers replace the old ones only after both dates below have parsed.
		AnyPathMatcher exclude = new AnyPathMatcher(true);
		exclude.setPatterns((List<String>) scannerYaml.get(EXCLUDE));
		String startDate = scannerYaml.get(START_DATE).toString();
		String endDate = scannerYaml.get(END_DATE).toString();
		
		this.startDate = LocalDate.parse(startDate).toLocalDateTime(LocalTime.MIDNIGHT);
		this.endDate = LocalDate.parse(endDate).toLocalDateTime(LocalTime.MIDNIGHT);
		this.include = include;
		this.exclude = exclude;
	}
	
	@Override
	public void save(OutputStream outputStream) throws IOException {
		Yaml yaml = new Yaml();
		outputStream.write(yaml.dumpAs(this.toMap(), Tag.MAP, DumperOptions.FlowStyle.AUTO).getBytes(StandardCharsets.UTF_8));
	}
	
	public Map<Object, Object> toMap() {
		Map<Object, Object> map = new LinkedHashMap<>();
		// Only the date part is written, so a time of day set through setStartDate or setEndDate
		// is lost on save and reads back as midnight.
		map.put(START_DATE, startDate.toLocalDate().toString());
		map.put(END_DATE, endDate.toLocalDate().toString());
		map.put(INCLUDE, include.getPatternsAsString());
		map.put(EXCLUDE, exclude.getPatternsAsString());
		return map;
	}
	
	public static RangeSourcePathScanner fromYAMLFile(String yamlFile) throws IOException {
		return fromYAMLFile(Paths.get(yamlFile));
	}
	
	public static RangeSourcePathScanner fromYAMLFile(Path yamlFile) throws IOException {
		RangeSourcePathScanner scanner = new RangeSourcePathScanner();
		scanner.load(yamlFile);
		return scanner;
	}
	
	public void setFileWalker(IFileWalker fileWalker) {
		this.fileWalker = fileWalker;
	}
	
	@Override
	public IFileWalker getFileWalker() {
		return fileWalker;
	}
	
	@Override
	public String toString() {
		return "RangeSourcePathScanner{" +
				   "startDate=" + startDate +
				   ", endDate=" + endDate +
				   ", include=" + include +
				   ", exclude=" + exclude +
				   '}';
	}
}
