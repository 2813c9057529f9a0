/*
 * Stores each component's real file path as a property; every kind of component is covered, since
 * the general visit is overridden.
 */
package com.meltenia.processors.metricsengine.metrics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;

@MelteniaStrategyAlgorithm(name = PathToFile.NAME, type = MelteniaStrategyAlgorithm.Type.COMPONENT_METRIC, fullName = "Real path")
public class PathToFile extends AbstractComponentMetric<String> {

	public static final String NAME = "filePathReal";

    public PathToFile() {
        super(NAME, "", false);
    }
    
    @Override
	public String visit(Component component) {
		// The path is returned as reported by the component itself.
		return component.getRealFilePath();
	}

}
