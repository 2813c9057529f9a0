/*
 * Contract for metrics computed over a project artefact's graph. The artefact overload forwards to
 * the graph overload, and a boolean graph variable stored under the algorithm name records whether
 * the metric has already run on that graph.
 */
package com.meltenia.processors.metricsengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.project.ProjectArtefact;
import com.meltenia.processors.Processor;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * A metric needs to implement the process method from the Processor to store the calculated value(s).
 *
 */
@MelteniaStrategyAlgorithm(name = "VersionMetric", type = MelteniaStrategyAlgorithm.Type.METRIC, fullName = "Metric")
public interface Metric<E extends ProjectArtefact, G extends MelteniaGraph> extends Processor<E>, MelteniaAlgorithm {

	default void process(final E artefact) {
		// The artefact's graph is cast to G unchecked, so a graph of another type fails only where
		// the implementation uses it as G.
		process((G) artefact.getMelteniaGraph());
	}

	void process(G graph);

	default boolean isComputed(final G graph) {
		final Graph.Variables graphVars = graph.getVariables();
		// A missing variable reads as false; metrics that share an algorithm name also share this
		// flag.
		return (boolean) graphVars.get(getAlgorithmName()).orElse(false);
	}

	default void setComputed(final G graph, final boolean flag) {
		final Graph.Variables graphVars = graph.getVariables();
		graphVars.set(getAlgorithmName(), flag);
	}

}
