/*
 * Cyclic dependency smell that stores a shape alongside the base type and affected components, and
 * works out which dependency edges form the cycle. The edge choice depends on the shape: all
 * dependency edges among affected components, a ring walked in affects-index order, or the edges
 * at a star centre. The ids of the chosen edges are stored in a property on first request and
 * reused afterwards. Instances are created through the graph's addSmell with an Initializer that
 * sets type, components and shape.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.syncleus.ferma.FramedGraph;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

@GraphElement
public abstract class CDSmell extends ArchitecturalSmell {

	public static final String SMELL_TYPE            = "cyclicDep";
	public static final String FULL_TYPE_NAME        = "Cyclic Dependency";


	/**
	 * Creates a new Cyclic Dependency Smell and adds it to the graph.
	 * @param graph The graph is which the smell belong
	 * @param shape The shape of the cycle
	 * @param elements The components affected by the smell
	 * @return A new CDSmell added to the graph
	 */
	public static CDSmell newInstance(DependencyGraph graph, Shape shape, Component... elements) {
		// The LinkedHashSet drops repeated components and keeps argument order, which becomes the
		// affects index order used to walk the ring.
		Set<Component> affected = new LinkedHashSet<>();
		Collections.addAll(affected, elements);
		return newInstance(graph, shape, affected);
	}

	public static CDSmell newInstance(DependencyGraph graph, Shape shape, Collection<? extends Component> elements) {
		return graph.addSmell(new Initializer(shape, elements));
	}

	@Override
	public String getFullTypeName() {
		return FULL_TYPE_NAME;
	}

	/**
	 * The constructor stores uppercase text and fromString uppercases its input, so "multiShape"
	 * and "MULTISHAPE" both give MULTISHAPE; an unknown name gives null and a null name throws.
	 */
	public enum Shape {
		TINY("tiny"),
		CIRCLE("circle"),
		CLIQUE("clique"),
		STAR("star"),
		CHAIN("chain"),
		MULTISHAPE("multiShape"),
		UNCLASSIFIED("unclassified");

		private String shape;
		private static final Map<String, Shape> lookup = new HashMap<>();

		static {
			for (Shape shape : values()) {
				lookup.put(shape.shape, shape);
			}
		}

		Shape(String shape) {
			this.shape = shape.toUpperCase();
		}

		@Override
		public String toString() {
			return shape.toUpperCase();
		}

		public static Shape fromString(String name) {
			return lookup.get(name.toUpperCase());
		}
	}

	public static final class PROPERTY {
		public static final String SHAPE           = "Shape";
		public static final String AFFECTS_INDEX   = "AffectsIndexList";
		public static final String AFFECTED_LEVEL    = "AffectedLevel";
	}

	public CDSmell() {
		super();
	}

	@Property(PROPERTY.SHAPE)
	public abstract Shape getShape();

	@Property(PROPERTY.SHAPE)
	public abstract void setShape(Shape shape);

	public boolean affects(Component component) {
		return this.getRawTraversal().V(getElement()).out("affects").is(component.getElement()).hasNext();
	}

	@Override
	public <T> T accept(ArchitecturalSmellVisitor<T> visitor) {
		return visitor.visit(this);
	}


	@Override
	public List<? extends DependencyEdge> getSmellDependencyEdges() {
		// Keeps dependsOn or containerIsAfferentOf edges that leave an affected component and end
		// at another component affected by this smell.
		Set<Vertex> affectedElements = getAffectedComponents().stream()
				.map(i -> i.getElement()).collect(Collectors.toSet());
		return traverse(g -> g.V(getElement()).out("affects").outE("dependsOn", "containerIsAfferentOf")
				.where(__.inV().is(P.within(affectedElements)))
				.where(__.inV().in("affects").is(this.getElement()))
				).toList(DependencyEdge.class);
	}

	public List<? extends DependencyEdge> getEdgesCreatingTheCycle() {
		// The first call computes the edges and stores their ids as an encoded list; later calls
		// reload edges by those ids without recomputing from the shape.
		if (!this.getPropertyKeys().contains(PROPERTY.AFFECTS_INDEX)) {
			List<? extends DependencyEdge> edges = calculateDependencyEdges();
			this.setProperty(PROPERTY.AFFECTS_INDEX, encodeList(edges, e -> e.getId().toString()));
			return edges;
		} else {
			// A missing value becomes an empty list.
			List<Long> ids = this.tryGetEncodedProperty(PROPERTY.AFFECTS_INDEX, Long::parseLong).orElseGet(List::of);
			// g.E() with no ids would return every edge of the graph
			if (ids.isEmpty()) {
				return List.of();
			}
			return getGraph().traverse(g -> g.E(ids)).toList(DependencyEdge.class);
		}
	}

	private List<? extends DependencyEdge> calculateDependencyEdges() {
		FramedGraph g = this.getGraph();
		// The shape must be set, since the switch reads it. Clique, multi-shape and unclassified
		// use every dependency edge among affected components; circle walks the ring one way; tiny
		// and chain also take the reverse edges; star uses the edges at the centre.
		switch (this.getShape()) {
			case CLIQUE:
			case MULTISHAPE:
			case UNCLASSIFIED:
				return getSmellDependencyEdges();
			case CIRCLE:
				return getCycleEdges(false).stream().map(e -> (DependencyEdge) g.frameElement(e, DependencyEdge.class)).collect(Collectors.toList());
			case TINY:
			case CHAIN:
				return getCycleEdges(true).stream().map(e -> (DependencyEdge) g.frameElement(e, DependencyEdge.class)).collect(Collectors.toList());
			case STAR:
				return calculateSmellDependencyEdgesStarShape();
			default:
				throw new IllegalStateException("Unknown shape: " + this.getShape());
		}
	}

	private List<? extends DependencyEdge> calculateSmellDependencyEdgesStarShape() {
		// Needs a centre; getStarShapeCentre returns null when no component qualifies.
		Component centre = getStarShapeCentre();
		Set<Vertex> affectedComponents = getAffectedComponents().stream()
				.map(i -> i.getElement()).collect(Collectors.toSet());
		// Keeps edges at the centre whose two ends are both affected; the set removes duplicates
		// before copying to a list.
		return new ArrayList<>(getGraph().traverse(g -> g.V(centre.getElement()).bothE()
				.where(__.inV().is(P.within(affectedComponents)))
				.where(__.outV().is(P.within(affectedComponents)))).toSet(DependencyEdge.class));
	}

	private Component getStarShapeCentre() {
		Set<? extends Component> affectedComponents = getAffectedComponents();
		Component centre = null;
		// Picks the first component, in set iteration order, that has an edge of any label to and
		// from every other affected component; e.g. for A, B, C with A↔B and A↔C, A is the centre.
		for (Component c1 : affectedComponents) {
			boolean isConnectedToAll = true;
			for (Component c2 : affectedComponents) {
				if (c1 == c2)
					continue;
				// Short-circuits: once false, the remaining comparisons for c1 issue no more
				// traversals.
				isConnectedToAll = isConnectedToAll &&
						getGraph().getRawTraversal().V(c1.getElement()).out().where(__.is(c2.getElement())).hasNext() &&
						getGraph().getRawTraversal().V(c2.getElement()).out().where(__.is(c1.getElement())).hasNext();
			}
			if (isConnectedToAll) {
				centre = c1;
				break;
			}
		}
		return centre;
	}

	@Override
	public boolean equals(Object o) {
		// Shapes must match as well as type and components.
		if (o instanceof CDSmell)
			return ((CDSmell) o).getShape() == this.getShape() && super.equals(o);
		return false;
	}

	public String toString() {
		return "Smell(id=%d, type=%s, affects=%s, shape=%s, size=%d)".formatted(this.getId(), this.getType(), this.getAffectedType(), this.getShape(), this.getAffectedComponents().size());
	}

	/**
	 * Collects the edges linking the affected elements in the order of their affects index,
	 * closing the cycle from the last element back to the first.
	 * @param bothDirections whether to also collect the edges going in the opposite direction
	 * @return the edges forming the cycle
	 */
	private LinkedHashSet<Edge> getCycleEdges(boolean bothDirections) {
		// Sorting by the affects index restores the order in which components were attached.
		Vertex[] cycleVertices = this.getAffectsEdges().stream().sorted(Comparator.comparing(AffectsEdge::getIndex))
				.map(AffectsEdge::getAffectedComponent)
				.map(i -> i.getElement()).toArray(Vertex[]::new);
		LinkedHashSet<Edge> edges = new LinkedHashSet<>();
		// Adds only the first edge found from b into a, of any label; a pair with no such edge
		// adds nothing.
		BiConsumer<Vertex, Vertex> addEdge = (a, b) -> {
			Iterator<Edge> it = a.edges(Direction.IN);
			while (it.hasNext()) {
				Edge e = it.next();
				if (e.outVertex().equals(b)) {
					edges.add(e);
					break;
				}
			}
		};
		// The modulo closes the ring. For [X,Y,Z] the pairs (X,Y), (Y,Z), (Z,X) add Y→X, Z→Y and
		// X→Z, and with both directions also X→Y, Y→Z and Z→X.
		for (int i = 0; i < cycleVertices.length; i++) {
			Vertex a = cycleVertices[i];
			Vertex b = cycleVertices[(i + 1) % cycleVertices.length];
			addEdge.accept(a, b);
			if (bothDirections)
				addEdge.accept(b, a);
		}
		return edges;
	}

	/**
	 * Adds the shape after the base initializer has set the type and attached the components.
	 */
	public static final class Initializer extends ArchSmellInitializer<CDSmell> {
		private Shape shape;

		public Initializer(Shape shape, Collection<? extends Component> affectedElements) {
			super(CDSmell.SMELL_TYPE, affectedElements);
			this.shape = shape;
		}

		@Override
		public Class<CDSmell> getInitializationType() {
			return CDSmell.class;
		}

		@Override
		public void initalize(CDSmell cdSmell) {
			super.initalize(cdSmell);
			cdSmell.setShape(shape);
		}
	}
}
