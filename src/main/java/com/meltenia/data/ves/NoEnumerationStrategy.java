/*
 * Supplies no versions. enumerateAll returns a fresh, empty, mutable set, so the inherited filter
 * can call removeIf on it and also returns nothing.
 */
package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * VersionEnumeration which provides no version at all.
 **/
@MelteniaStrategyAlgorithm(name = "NO_ENUMERATION", type = MelteniaStrategyAlgorithm.Type.VERSION_ENUMERATION, fullName = "No enumeration")
public class NoEnumerationStrategy implements IVersionEnumerationStrategy {
    @Override
    public SortedSet<Version> enumerateAll(Project project) {
        return new TreeSet<>();
    }
}
