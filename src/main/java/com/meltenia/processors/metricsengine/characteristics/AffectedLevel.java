/*
 * Classifies each CDSmell as SINGLE or MULTIPLE, depending on whether another cycle matches it at
 * the other containment level. processInternal first indexes every CDSmell by its vertex and swaps
 * the smell lookup for a variant that reads this index, then runs the inherited processing. The
 * index and a trace counter are per-run state held on the instance.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.AffectedType;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.CDSmell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.structure.Vertex;

@MelteniaStrategyAlgorithm(name = "AffectedLevel",
		type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
		fullName = "Affected level",
		enabled = false)
public class AffectedLevel extends SmellCharacteristic<AffectedLevel.Level> {

	private static final Logger logger = LogManager.getLogger();

	public AffectedLevel() {
		super("AffectedLevel", Level.NONE, false);
	}

	public enum Level {
		SINGLE("single"), MULTIPLE("multiple"), NONE("none");

		private String level;

		Level(final String level) {
			this.level = level;
		}

		@Override
		public String toString() {
			return this.level;
		}
	}

	private Map<Vertex, ArchitecturalSmell> idSmellMap;
	/**
	 * Finds the cycles that touch a set of components. It starts as a plain graph query and
	 * processInternal replaces it with the index-based variant.
	 */
	private BiFunction<DependencyGraph, Set<? extends Component>, Set<? extends CDSmell>> getSmellsAffecting = (dependencyGraph, components) -> dependencyGraph.getSmellsAffecting(components, CDSmell.class);

	private long statusCounter;

	@Override
	protected void processInternal(final DependencyGraph graph) {
		idSmellMap = new HashMap<>();
		statusCounter = 0;
		final List<? extends ArchitecturalSmell> smells = graph.getArchSmells();
		smells.stream()
				.filter(s -> s instanceof CDSmell)
				.forEach(s -> idSmellMap.put(s.getElement(), s));
		logger.debug("Number of cycles: {}", idSmellMap.size());
		// Installed before the inherited pass runs, so lookups made during that pass read
		// idSmellMap.
		getSmellsAffecting = (g, components) -> g.getSmellTypesAffectingFast(idSmellMap, components, CDSmell.class);
		super.processInternal(graph);
		idSmellMap = null;
	}

	@Override
	public Level visit(final CDSmell smell) {
		logger.trace("visiting cycle {}", statusCounter++);
		final Set<? extends Component> affected = smell.getAffectedComponents();
		final DependencyGraph graph = (DependencyGraph) smell.getGraph();
		final boolean result;
		// Unit-level cycle: the result is MULTIPLE if a different container-level cycle covers
		// exactly the containers of its units. For example, units in p and q give {p, q}; a
		// container cycle over exactly p and q makes this MULTIPLE, but one over p, q and r does
		// not.
		if (smell.getAffectedType() == AffectedType.UNIT) {
			final Set<Container> containers = affected.stream()
					.map(Component::getParent)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.filter(c -> c instanceof Container)
					.map(c -> (Container) c)
					.collect(Collectors.toSet());
			final Set<? extends CDSmell> candidateSmells = getSmellsAffecting.apply(graph, containers);
			result = candidateSmells.stream()
					.filter(s -> !s.equals(smell))
					.filter(s -> s.getAffectedType() == AffectedType.CONTAINER)
					.map(ArchitecturalSmell::getAffectedComponents)
					.anyMatch(a -> a.equals(containers));
		} else {
			// Container-level cycle: gathers every element inside its containers, then looks for a
			// cycle among those elements that reaches into each of this cycle's containers.
			final Set<? extends Component> allElements = affected.stream()
					.filter(c -> c instanceof Container)
					.map(c -> (Container) c)
					.flatMap(c -> c.getContainedElements().stream())
					.collect(Collectors.toSet());
			result = getSmellsAffecting.apply(graph, allElements)
					.stream()
					.anyMatch(other -> contains(smell, other));
		}
		return result ? Level.MULTIPLE : Level.SINGLE;
	}

	/**
	 * True when every container of thisSmell holds at least one component of otherSmell; an empty
	 * side gives false. For example, containers {p, q} against a cycle over a in p and b in q give
	 * true, while a cycle over two units both in p gives false.
	 */
	private boolean contains(final CDSmell thisSmell, final CDSmell otherSmell) {
		final Set<Container> thisSmellContainers = thisSmell.getAffectedComponents().stream()
				.filter(inner -> inner instanceof Container)
				.map(c -> (Container) c)
				.collect(Collectors.toSet());
		final Set<? extends Component> otherSmellComponents = otherSmell.getAffectedComponents();
		if (thisSmellContainers.isEmpty() || otherSmellComponents.isEmpty()) {
			return false;
		}
		for (final Container container : thisSmellContainers) {
			boolean flag = false;
			final Set<? extends Component> containedElements = container.getContainedElements();
			for (final Component component : otherSmellComponents) {
				if (containedElements.contains(component)) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				return false;
			}
		}
		return true;
	}

}
