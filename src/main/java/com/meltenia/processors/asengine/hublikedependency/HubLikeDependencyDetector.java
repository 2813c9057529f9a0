/*
 * Flags components whose many dependencies are balanced between incoming and outgoing. For each
 * configured vertex label ("unit" and "container" by default), the nodes with that label are
 * filtered to those where |fanIn - fanOut| <= (fanIn + fanOut) / fanSumDenominator. Adaptive
 * thresholds are then computed on the candidates' total dependency counts, and candidates at or
 * above the larger of the system and benchmark values are flagged. Thresholds are computed per
 * label, but smells from all labels go into one set.
 */
package com.meltenia.processors.asengine.hublikedependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.meltenia.processors.asengine.thresholds.AdaptiveThresholds;
import com.meltenia.processors.asengine.thresholds.Threshold;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "HL",
		type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR,
		fullName = "Hublike dependency")
public class HubLikeDependencyDetector implements SmellDetector<HLSmell> {
	private static final Logger logger = LogManager.getLogger(HubLikeDependencyDetector.class);

	private Set<HLSmell> detectedSmells;
	private final AdaptiveThresholds<Long> adaptiveThresholdCalculator;
	private final Threshold.Level thresholdLevel;
	/**
	 * Larger values tighten the balance test. Zero divides a positive sum into Infinity, so every
	 * node with dependencies passes, while a node with none gets NaN and fails.
	 */
	private final int fanSumDenominator;
	private final String[] vertexLabels;

	public HubLikeDependencyDetector(AdaptiveThresholds<Long> adaptiveThresholdCalculator) {
		this(adaptiveThresholdCalculator, Threshold.Level.HIGH, 4, "unit", "container");
	}

	@Inject
	public HubLikeDependencyDetector(@Named("adaptiveThreshold") AdaptiveThresholds<Long> adaptiveThresholdsCalculator,
								@Named("hlThresholdLevel") Threshold.Level thresholdLevel,
								@Named("hlFanSumDenominator") int fanSumDenominator,
								@Named("hlVertexLabels") String ... vertexLabels) {
		this.adaptiveThresholdCalculator = adaptiveThresholdsCalculator;
		this.fanSumDenominator = fanSumDenominator;
		this.thresholdLevel = thresholdLevel;
		this.vertexLabels = vertexLabels;
	}

	@Override
	public void detect(DependencyGraph graph) {
		detectedSmells = new HashSet<>();
		for (String vertexLabel : vertexLabels) {
			// One call per label, so units and containers are each measured against their own
			// thresholds.
			detect(graph.traverse(g -> g.V().hasLabel(vertexLabel)).toList(Component.class), graph);
		}
	}

	@Override
	public Set<HLSmell> getDetectedSmells() {
		return detectedSmells;
	}

	private <T extends Component> void detect(List<T> nodes, DependencyGraph graph) {
		// collect the entries for which the following holds true
		// |fanIn - fanOut| <= (fanIn + fanOut)/fanSumDenominator
		List<T> candidates = new ArrayList<>();
		List<Long> totalDep = new ArrayList<>();
		for (T node : nodes) {
			int fanIn = node.getIncomingDependencies().size();
			int fanOut = node.getOutgoingDependencies().size();
			// With fanIn 10, fanOut 6 and a denominator of 4: 4 <= 16/4 = 4, so the node is a
			// candidate; with fanIn 12, fanOut 4: 8 > 4, so it is not. A node with no dependencies
			// passes with 0 <= 0.
			if (Math.abs(fanIn - fanOut) <= (double) (fanIn + fanOut) / fanSumDenominator) {
				candidates.add(node);
				// The cast makes the sum long before it is stored, matching the Long sample the
				// threshold calculator takes.
				totalDep.add((long) fanIn + fanOut);
			}
		}
		// No candidates means no threshold is computed, and this label adds nothing to the shared
		// set.
		if (candidates.isEmpty()) {
			return;
		}

		// calculate thresholds
		Map<Threshold.Level, Threshold<Long>> thresholdsMap =
				adaptiveThresholdCalculator.calculateAdaptiveThresholds("TotDep", totalDep);
		Threshold<Long> threshold = thresholdsMap.get(thresholdLevel);
		long thresholdValue = Math.max(threshold.getSystem(), threshold.getBenchmark());
		String thresholdName = threshold.getSystem() > threshold.getBenchmark() ? "system" : "benchmark";
		logger.debug("Using the following threshold value level for 'TotDep': {} {}={}", thresholdName, thresholdLevel, thresholdValue);
		// build smells for those entries whose TD is above or equal to the computed thresholds
		for (T node : candidates) {
			// Recomputed from the node's dependencies, giving the same total stored in totalDep
			// for it.
			long totDep = node.getIncomingDependencies().size() + node.getOutgoingDependencies().size();
			if (totDep >= thresholdValue) {
				HLSmell smell = HLSmell.newInstance(graph, node, totDep, thresholdValue);
				detectedSmells.add(smell);
			}
		}
	}

	/**
	 * Fan-in of each node as a long, in list order.
	 */
	private <T extends Component> List<Long> getFanInSample(List<T> nodes) {
		return nodes.stream()
				.map(n -> n.getIncomingDependencies().size())
				.map(s -> (long)s)
				.collect(Collectors.toList());
	}

	/**
	 * Fan-out of each node as a long, in list order.
	 */
	private <T extends Component> List<Long> getFanOutSample(List<T> nodes) {
		return nodes.stream()
				.map(n -> n.getOutgoingDependencies().size())
				.map(s -> (long)s)
				.collect(Collectors.toList());
	}

	public Threshold.Level getThresholdLevel() {
		return thresholdLevel;
	}

	public int getFanSumDenominator() {
		return fanSumDenominator;
	}

	public String[] getVertexLabels() {
		// Returns the array itself, so a caller that changes it changes which labels later detect
		// calls visit.
		return vertexLabels;
	}

}
