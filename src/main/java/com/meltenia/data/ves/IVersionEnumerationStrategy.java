package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.SortedSet;

/**
 * Interface required to provide a collection of {@link Version}s to the MelteNia
 * framework by a {@link  Project}. It might forward the calling to a {@link com.meltenia.data.vcs.IVersionControlSystem}
 * or provide a different through user developed methods.
 *
 *
 */
@MelteniaStrategyAlgorithm(name = "version_enumeration", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "Version enumeration")
public interface IVersionEnumerationStrategy extends MelteniaAlgorithm {

	/**
	 * Provide a collection of {@link Version}s from the enumerationStrategy.
	 *
	 * @param project the project requiring versions.
	 * @return the enumerated but non-analysed Version
	 */
	default SortedSet<Version> enumerateNonAnalysedVersions(Project project) {
		// Drops every version whose index is at or below the project's last analysed index. This
		// needs enumerateAll to return a set that can be modified.
		SortedSet<Version> allVersions = enumerateAll(project);
		allVersions.removeIf(v -> v.getVersionIndex() <= project.getLastAnalysedVersionIndex());
		return allVersions;
	}

	/**
	 * Callers may modify the returned set, so it must support removal.
	 */
	SortedSet<Version> enumerateAll(Project project);

}
