/*
 * Flags containers whose lines of code reach an adaptive threshold. detect optionally recomputes
 * LinesOfCode, collects each container's value in ascending order and asks the threshold
 * calculator for thresholds per level. The configured level (HIGH through the one-argument
 * constructor) gives the cut-off as the larger of its system and benchmark values. Each container
 * at or above it becomes a smell that also carries the larger MEDIUM value. A graph with no
 * containers leaves the result as an empty set.
 */
package com.meltenia.processors.asengine.godcomponent;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.processors.asengine.SmellDetector;
import com.meltenia.processors.asengine.thresholds.AdaptiveThresholds;
import com.meltenia.processors.asengine.thresholds.Threshold;
import com.meltenia.processors.metricsengine.metrics.LinesOfCode;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "GC",
		type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR,
		fullName = "God component")
public class GodComponentDetector implements SmellDetector<GCSmell> {
	private static final Logger logger = LogManager.getLogger(GodComponentDetector.class);

	private Set<GCSmell> detectedSmells;
	private final AdaptiveThresholds<Long> adaptiveThresholdCalculator;
	private final Threshold.Level thresholdLevel;
	private final LinesOfCode linesOfCodeCalculator = new LinesOfCode();
	/**
	 * True by default; see setCalculateLOC.
	 */
	private boolean calculateLOC = true;

	public GodComponentDetector(AdaptiveThresholds<Long> adaptiveThresholdCalculator) {
		this(Threshold.Level.HIGH, adaptiveThresholdCalculator);
	}

	@Inject
	public GodComponentDetector(@Named("gcThresholdLevel") Threshold.Level thresholdLevel,
								@Named("adaptiveThreshold") AdaptiveThresholds<Long> adaptiveThresholdsCalculator) {
		this.thresholdLevel = thresholdLevel;
		this.adaptiveThresholdCalculator = adaptiveThresholdsCalculator;
	}

	@Override
	public Set<GCSmell> getDetectedSmells() {
		return detectedSmells;
	}

	@Override
	public void detect(DependencyGraph graph) {
		if (calculateLOC) {
			// The later reads cast every container's LinesOfCode property to Long, so when this
			// step is skipped, the property must already be set on each container.
			linesOfCodeCalculator.process(graph);
		}

		detectedSmells = new HashSet<>();
		// get packages and their loc
		List<? extends Container> containers = graph.getAllContainers();
		// detectedSmells is already an empty set here, so callers get an empty result, not null.
		if (containers.isEmpty()) {
			logger.warn("Cannot calculate GC smell for a graph with no containers.");
			return;
		}
		// The values are sorted ascending as a sample for the threshold calculator.
		List<Long> locEntries = containers.stream().map(c -> (Long) c.getProperty("LinesOfCode")).sorted().collect(Collectors.toList());
		Map<Threshold.Level, Threshold<Long>> godComponentThresholds =
				adaptiveThresholdCalculator.calculateAdaptiveThresholds("LinesOfCode", locEntries);
		Threshold<Long> godComponentThreshold = godComponentThresholds.get(thresholdLevel);
		// With system 1200 and benchmark 900 the cut-off is 1200 and is logged as "system"; on a
		// tie the name falls to "benchmark".
		Long thresholdValue = Math.max(godComponentThreshold.getSystem(), godComponentThreshold.getBenchmark());
		String thresholdName = godComponentThreshold.getSystem() > godComponentThreshold.getBenchmark() ? "system" : "benchmark";
		logger.debug("Using following threshold level for '{}': {} {}={}", "LinesOfCode", thresholdName, thresholdLevel,
				thresholdValue);
		Threshold<Long> mediumThreshold = godComponentThresholds.get(Threshold.Level.MEDIUM);
		// The larger of the MEDIUM benchmark and system values, passed to every smell as its
		// median.
		long median = Math.max(mediumThreshold.getBenchmark(), mediumThreshold.getSystem());
		for (Container container : containers) {
			Long locContainer = (Long) container.getProperty("LinesOfCode");
			// The comparison is inclusive, so a container exactly at the cut-off is flagged.
			if (locContainer >= thresholdValue) {
				GCSmell smell = GCSmell.newInstance(graph, container, locContainer, thresholdValue, median);
				detectedSmells.add(smell);
			}
		}
	}

	public Threshold.Level getThresholdLevel() {
		return thresholdLevel;
	}

	public boolean isCalculateLOC() {
		return calculateLOC;
	}

	/**
	 * By default, lines of code are calculated every time
	 * the detect method is called.
	 * If the graph has not been modified
	 * after the lines of code have been calculated,
	 * this calculation can be skipped.
	 *
	 * @param calculateLOC the value of calculateLOC
	 */
	public void setCalculateLOC(boolean calculateLOC) {
		this.calculateLOC = calculateLOC;
	}
}
