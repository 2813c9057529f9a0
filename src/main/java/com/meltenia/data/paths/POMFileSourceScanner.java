/*
 * Reads a scanner configuration whose entry names a POM file in place of path patterns. load takes
 * only the first entry of the 'scanners' list, reads its start and end dates, and hands any
 * 'pomFile' value to loadPOMFile. Both dates are set to midnight only after that step returns.
 * Scanning, matching and saving are inherited, with the include and exclude matchers of the range
 * scanner's no-argument constructor.
 */
package com.meltenia.data.paths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.yaml.snakeyaml.Yaml;

/**
 * Range scanner whose configuration refers to a Maven POM file through the 'pomFile' key.
 *
 */
public class POMFileSourceScanner extends RangeSourcePathScanner {
	
	private static final Logger logger = LogManager.getLogger();
	private final String projectRoot;
	
	public POMFileSourceScanner(String projectRoot) {
		this.projectRoot = projectRoot;
	}
	
	public POMFileSourceScanner(Path projectRoot) {
		this(projectRoot.toString());
	}
	
	@Override
	public void load(InputStream inputStream) throws IOException {
		Yaml yaml = new Yaml();
		Map<String, List<Map<String, Object>>> yamlMap = yaml.load(inputStream);
		Map<String, Object> scannerYaml = yamlMap.get("scanners").get(0);
		String startDate = scannerYaml.get(START_DATE).toString();
		String endDate = scannerYaml.get(END_DATE).toString();
		if (scannerYaml.containsKey("pomFile")) {
			String pomFile = scannerYaml.get("pomFile").toString();
			loadPOMFile(pomFile);
		} else {
			// Without the key the dates are still applied below, so the scanner keeps its default
			// patterns over the configured range.
			logger.error("No 'pomFile' key specified in source file scanner file.");
		}
		
		this.setStartDate(LocalDate.parse(startDate).toLocalDateTime(LocalTime.MIDNIGHT));
		this.setEndDate(LocalDate.parse(endDate).toLocalDateTime(LocalTime.MIDNIGHT));
	}
	
	public void loadPOMFile(String pomFile) {
		loadPOMFile(Paths.get(pomFile));
	}
	
	public void loadPOMFile(Path pomFile) {
		throw new IllegalArgumentException("Fix xml error");
	}
}
