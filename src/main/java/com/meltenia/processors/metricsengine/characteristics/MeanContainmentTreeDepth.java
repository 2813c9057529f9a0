/*
 * Averages the containment-tree depth of the container behind each of a smell's affected
 * components. processInternal builds a container-to-depth cache from shortest paths to the root
 * before the inherited pass and drops it afterwards, so depths are known only during a run;
 * outside one, getDepth returns the default. The root is found by climbing from one container.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Function;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.computer.traversal.step.map.ShortestPath;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Vertex;

@MelteniaStrategyAlgorithm(
		name = "MeanContTreeDepth",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Average depth in containment tree")
public class MeanContainmentTreeDepth extends SmellCharacteristic<Double> {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Lets subclasses reuse the depth lookup under another name, default value and force setting.
	 */
	protected MeanContainmentTreeDepth(final String name, final Double defaultValue, final boolean forceComputation) {
		super(name, defaultValue, forceComputation);
	}

	public MeanContainmentTreeDepth() {
		super("MeanContTreeDepth", 0D, false);
	}

	/**
	 * Maps a container vertex to the vertex count of its path to the root. It is null outside
	 * processInternal.
	 */
	private Map<Vertex, Integer> depthCache = new HashMap<>();

	@Override
	public Double visit(final ArchitecturalSmell smell) {
		// A smell with no affected components gets the default value.
		return smell.getAffectedComponents().stream()
				.mapToInt(this::getDepth)
				.average()
				.orElse(defaultValue);
	}

	/**
	 * A container uses its own vertex, a unit uses its container, and a function uses the
	 * container of its parent, which is cast to Unit. Other components, unresolved containers and
	 * containers missing from the cache, such as the root, get the default.
	 */
	protected int getDepth(final Component c) {
		if (depthCache == null) {
			return defaultValue.intValue();
		}
		Vertex v = null;
		if (c instanceof Container) {
			v = c.getElement();
		} else if (c instanceof Unit) {
			final Container container = ((Unit) c).getContainer();
			if (container != null) {
				v = container.getElement();
			}
		} else if (c instanceof Function) {
			final Optional<? extends Component> parent = c.getParent();
			if (parent.isPresent()) {
				final Container container = ((Unit) parent.get()).getContainer();
				if (container != null) {
					v = container.getElement();
				}
			}
		}
		if (v != null) {
			return depthCache.getOrDefault(v, defaultValue.intValue());
		}
		return defaultValue.intValue();
	}

	@Override
	protected void processInternal(final DependencyGraph graph) {
		depthCache = new HashMap<>();
		// Skipped when the graph has no smells, which leaves the cache empty.
		if (graph.getArchSmells().size() > 0) {
			calculateCache(graph);
		}
		super.processInternal(graph);
		depthCache = null;
	}

	public void calculateCache(final DependencyGraph graph) {
		final Optional<Vertex> rootVertex = getRootVertex(graph);
		rootVertex.ifPresent(root -> {
			// Runs as a graph-computer job, starting from every container and following outgoing
			// belongsTo and nestedTo edges to the root.
			graph.getRawTraversal().withComputer().V()
					.hasLabel("container")
					.shortestPath()
					.with(ShortestPath.edges, __.outE("belongsTo", "nestedTo"))
					.with(ShortestPath.target, __.is(root))
					.forEachRemaining(p -> {
						// A path of size 1 is the root alone. A container directly under the root
						// has the path [container, root] and so gets depth 2.
						if (p.size() > 1) {
							depthCache.put(p.get(0), p.size());
						}
					});
		});
	}

	private Optional<Vertex> getRootVertex(final DependencyGraph graph) {
		// Starts from whichever container the stream yields. With no containers the result is
		// empty and the cache stays empty.
		final Optional<? extends Container> randomStart = graph.getAllContainers().stream().findAny();
		return randomStart.map(container -> graph.getRawTraversal()
				.V(container.getElement())
				.until(__.out("nestedTo", "belongsTo").count().is(0))
				.repeat(__.out("nestedTo", "belongsTo"))
				.tryNext()
				.orElse(null));
	}

}
