/*
 * Reads version descriptors from text lines, one per line, and turns them into an ordered set of
 * Versions. enumerateAll parses the stored lines on every call. The inherited filter then drops
 * entries whose index is not above the project's last analysed index, and the optional flag trims
 * what is left to its first entry.
 */
package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VersionEnumeration which provides at each call a number of versions given by the user
 * by reading them from a file (semicolon or comma separated)
 *
 */

@MelteniaStrategyAlgorithm(name = "FILE_DESCRIPTOR", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "File descriptor")
public class FileDescriptorEnumerationStrategy implements IVersionEnumerationStrategy {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Raw lines, read once from the file or passed in, and parsed again by each enumerateAll call.
	 */
	private List<String> versionLines;
	private boolean firstNonAnalysedOnly = false;

	@Inject
	public FileDescriptorEnumerationStrategy(@Named("enumerateFirstNonAnalysedOnly") boolean firstNonAnalysedOnly,
	                                         @Named("manualVersionEnumerationFile") Path file) {
		try {
			versionLines = Files.readAllLines(file);
			this.firstNonAnalysedOnly = firstNonAnalysedOnly;
		} catch (IOException e) {
			// On a read failure an empty list is used, so every enumeration is empty, and the flag
			// assignment is skipped, leaving it false.
			logger.error("Could not read versions from file {}: {}", file, e.getMessage());
			versionLines = new ArrayList<>();
		}
	}

	public FileDescriptorEnumerationStrategy(boolean firstNonAnalysedOnly, List<String> lines) {
		versionLines = lines;
		this.firstNonAnalysedOnly = firstNonAnalysedOnly;
	}

	/**
	 * Overriding the default method for returning the enumerated non-analysed versions (reading them from the file),
	 * optionally limited to the first one only.
	 *
	 * @param project the analysed project.
	 * @return an ordered collection of {@link Version}s.
	 */
	@Override
	public SortedSet<Version> enumerateNonAnalysedVersions(Project project) {
		SortedSet<Version> versions = IVersionEnumerationStrategy.super.enumerateNonAnalysedVersions(project);
		// Keeps only the lowest version in the set's ordering, in a new TreeSet.
		if (firstNonAnalysedOnly && !versions.isEmpty()) {
			return new TreeSet<>(Set.of(versions.first()));
		}
		return versions;
	}

	@Override
	public SortedSet<Version> enumerateAll(Project project) {
		return parseFromLines(versionLines);
	}


	public SortedSet<Version> parseFromLines(List<String> lines) {
		AtomicInteger counter = new AtomicInteger(0);
		// Splits each line on a comma or semicolon, with any surrounding whitespace. Lines with
		// more than three fields are skipped and do not advance the counter.
		return lines.stream()
				.map(l -> l.split("\\s*[,;]\\s*"))
				.filter(l -> l.length <= 3 && l.length > 0)
				.peek(l -> counter.getAndIncrement())
				.map(l -> {
					Version version;
					switch (l.length) {
						case 1:
							// A bare id takes its 1-based position among the kept lines: for the
							// lines a, b;7 and c, the indices are 1, 7 and 3.
							version = new Version(l[0], counter.get());
							break;
						case 2:
							// A second field that does not parse as a long throws
							// NumberFormatException and ends the call.
							version = new Version(l[0], Long.parseLong(l[1]));
							break;
						case 3:
							version = new Version(l[0], Long.parseLong(l[1]), l[2]);
							break;
						default:
							throw new IllegalStateException("Cannot reach this state");
					}
					return version;
				}).collect(TreeSet::new, Set::add, Set::addAll);
	}

}
