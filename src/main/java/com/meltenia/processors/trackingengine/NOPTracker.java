/*
 * Tracker that does nothing when processing a project, leaving versions and the temporal graph
 * unchanged when tracking is not wanted.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;
import com.google.inject.Inject;

@MelteniaStrategyAlgorithm(name = "NOP_TRACKER",
        type = MelteniaStrategyAlgorithm.Type.ENTITY_TRACKER,
        fullName = "No tracker")
public class NOPTracker implements TrackerProcessor {

    @Inject
    public NOPTracker() {
    }

    @Override
    public void process(Project object) {
        // Do nothing
    }

}
