package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.meltenia.processors.Processor;

/**
 * Common interface for all tracking algorithms.
 */
@MelteniaStrategyAlgorithm(name = "tracker", type = MelteniaStrategyAlgorithm.Type.TRACKER, fullName = "Tracker")
public interface TrackerProcessor extends Processor<Project>, MelteniaAlgorithm {

}
