/*
 * Enumerates only the newest version in the VCS listing, renumbered to one past the project's last
 * analysed index so it always counts as non-analysed. An empty listing yields an empty set.
 */
package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.google.inject.Inject;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It enumerates the last version provided by the VCS. 
 */

@MelteniaStrategyAlgorithm(name = "LAST_VERSION", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "Always last-available version")
public class LastVersionEnumerationStrategy implements IVersionEnumerationStrategy {
	private static final Logger logger = LogManager.getLogger(LastVersionEnumerationStrategy.class);

	@Inject
	public LastVersionEnumerationStrategy() {
	}

	@Override
	public SortedSet<Version> enumerateNonAnalysedVersions(Project project) {
		TreeSet<Version> versions = new TreeSet<>();
		SortedSet<Version> vcsVersions = project.getVersionControlSystem().listVersions();

		// get the last version from VCS
		if (!vcsVersions.isEmpty()) {
			Version lastVersionVCS = vcsVersions.last();
			// The index is overwritten on the instance taken from the listing, even when that
			// version was analysed before.
			lastVersionVCS.setVersionIndex(project.getLastAnalysedVersionIndex() + 1);
			versions.add(lastVersionVCS);
		}

		return versions;
	}

	@Override
	public SortedSet<Version> enumerateAll(Project project) {
		SortedSet<Version> versions = enumerateNonAnalysedVersions(project);
		// Merges the renumbered version with the project's known versions, under the set's
		// ordering.
		versions.addAll(project.getVersions());
		return versions;
	}

}
