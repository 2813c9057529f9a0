package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * VersionEnumeration which only takes in consideration the currently checked out version
 * (or the last version of the VCS if the checked out one cannot be found).
 * Thus, the method enumerateNonAnalysedVersions provides only this one version.
 * In case the index of the current version is not above the last analysed one (it is the last
 * analysed version, or a newer head whose listing index an earlier re-analysis took), it gets
 * the index following the last analysed one, so that it is enumerated.
 * Consistent with this reasoning, also the {@link CurrentVersionEnumerationStrategy#enumerateAll(Project)} method is overridden.
 */

@MelteniaStrategyAlgorithm(name = "CURRENT_VERSION", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "Always current version")
public class CurrentVersionEnumerationStrategy implements IVersionEnumerationStrategy {
	@Override
	public SortedSet<Version> enumerateNonAnalysedVersions(Project project) {
		// The checked-out ID is looked up among the VCS versions; if no version matches it, the
		// last listed version is used instead.
		String currentHead = project.getVersionControlSystem().currentlyCheckedOutID();
		TreeSet<Version> versions = new TreeSet<>();
		SortedSet<Version> vcsVersions = project.getVersionControlSystem().listVersions();
		// An empty VCS listing yields an empty set, so nothing is enumerated.
		if (vcsVersions.size() > 0) {
			Version currentlyCheckedOutVersion = vcsVersions.stream()
					.filter(v -> v.getVersionId().equals(currentHead))
					.findFirst()
					.orElseGet(vcsVersions::last);

			if (currentlyCheckedOutVersion.getVersionIndex() <= project.getLastAnalysedVersionIndex()) {
				// The head's index counts as analysed already, so it gets the index after the last
				// analysed one and is enumerated. The index is set on the instance taken from the VCS
				// listing.
				currentlyCheckedOutVersion.setVersionIndex(project.getLastAnalysedVersionIndex() + 1);
			}
			versions.add(currentlyCheckedOutVersion);
		}

		return versions;
	}

	@Override
	public SortedSet<Version> enumerateAll(Project project) {
		// The set returned above is a fresh TreeSet, so adding the project's versions leaves the
		// project's own collection unchanged.
		SortedSet<Version> versions = enumerateNonAnalysedVersions(project);
		versions.addAll(project.getVersions());
		return versions;
	}

}
