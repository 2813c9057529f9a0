/*
 * Samples up to maxVersionsToProvide versions, spread evenly over a window made of the newest
 * maxVersionsToProvide × pastCutFactor entries of the VCS listing. The inherited filter then drops
 * analysed ones.
 */
package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

@MelteniaStrategyAlgorithm(name = "SAMPLE_RECENT", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "Uniformally sample recent non-analysed versions.")
public class SampleRecentVersionEnumeration implements IVersionEnumerationStrategy {

	private final int maxVersionsToProvide;
	private final int pastCutFactor;

	public SampleRecentVersionEnumeration() {
		// These defaults give a window of the last 500 versions, and a shorter listing is kept
		// whole.
		this(5, 100);
	}

	public SampleRecentVersionEnumeration(int maxVersionsToProvide, int pastCutFactor) {
		this.maxVersionsToProvide = maxVersionsToProvide;
		this.pastCutFactor = pastCutFactor;
	}

	@Override
	public SortedSet<Version> enumerateAll(Project project) {
		SortedSet<Version> versions = project.getVersionControlSystem().listVersions();
		List<Version> mostRecentVersions = versions.stream()
				.skip(Math.max(0, versions.size() - maxVersionsToProvide * pastCutFactor))
				.toList();
		double gap = Math.ceil((double) mostRecentVersions.size() / maxVersionsToProvide);
		TreeSet<Version> enumerated = new TreeSet<>();
		// Steps back by gap from the newest version. With 12 versions and the defaults, gap is
		// ceil(12/5)=3, which picks positions 11, 8, 5 and 2, so fewer than the maximum can come
		// back.
		for (int i = mostRecentVersions.size() - 1; enumerated.size() < maxVersionsToProvide && i >= 0; i = (int) (i - gap)) {
			enumerated.add(mostRecentVersions.get(i));
		}
		return enumerated;
	}
}
