/*
 * Base vertex type for architectural smells stored in a framed graph. Each smell keeps a type
 * string and links to the components it affects through outgoing "affects" edges, each tagged with
 * an insertion index. Subclasses are built by a ClassInitializer that sets the type and attaches
 * components, and they supply their own dependency edges and visitor dispatch. The affected
 * components feed subgraph extraction, equality and hashing. They also decide the affected kind,
 * which is read from the label of the first affected vertex and cached in the instance.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.smell.SmellGraph;
import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Incidence;
import com.syncleus.ferma.annotations.Property;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * <p>An architectural smell is a recurring structure that when present is expected to produce a lot of unwanted side effects
 * which can be figured out as problems.</p>
 * <p>An Architectural Smell usually touches multiple {@link Component}.</p>
 */
@GraphElement
public abstract class ArchitecturalSmell extends MelteniaVertex {

	public static final String LABEL = "smell";

	public final static class PROPERTY {
		public static final String TYPE                       = "smellType";
		public static final String AFFECTED_COMPONENT_TYPE    = "AffectedComponentType";
		public static final String AFFECTED_CONSTRUCT_TYPE    = "AffectedConstructType";
		public static final String MEAN_CONTAINMENT_TREE_DEPTH   = "MeanContTreeDepth";
		public static final String MEAN_CONTAINMENT_TREE_DISTANCE = "MeanContTreeDistance";
		public static final String NUMBER_OF_EDGES            = "NumberOfEdges";
		public static final String SIZE                       = "Size";
		public static final String SMELL_EXTENT               = "SmellExtent";
		public static final String SMELL_EXTENT_WEIGHTED      = "SmellExtentByWeight";
		public static final String PAGE_RANK_WEIGHTED        = "PageRankWeighted";
		public static final String PAGE_RANK_WEIGHTED_RANK   = "PageRankWeightedRanking";
		public static final String STD_CONTAINMENT_TREE_DEPTH    = "StDContTreeDepth";
		public static final String STD_CONTAINMENT_TREE_DISTANCE = "StDContTreeDistance";
		public static final String SUM_OF_EDGE_WEIGHTS        = "SumOfEdgeWeights";
		public static final String TOTAL_NUMBER_OF_CHANGES    = "TotalNumberOfChanges";
		public static final String LAYERS_COUNT               = "LayersCount";
		public static final String SEVERITY                   = "Severity";
		public static final String ATD_INDEX                  = "ATDI";
		public static final String ATD_INDEX_WEIGHTED         = "ATDI_WEIGHTED";
	}

	@Property(value = PROPERTY.TYPE)
	abstract public void setType(String type);

	@Property(value = PROPERTY.TYPE)
	abstract public String getType();

	/**
	 * Returns the stored type string as is; subclasses override it with a readable name.
	 */
	public String getFullTypeName() {
		return getType();
	}

	/**
	 * @return the weighted page rank of the smell.
	 */
	@Property(value = PROPERTY.PAGE_RANK_WEIGHTED)
	public abstract Double getPageRank();

	@Property(value = PROPERTY.SIZE)
	public abstract Integer getSize();

	@Incidence(label = "affects")
	public abstract List<AffectsEdge> getAffectsEdges();

	/**
	 * Follows outgoing "affects" edges from this vertex and frames each target as a Component; the
	 * set is rebuilt by a new traversal on each call.
	 */
	public Set<? extends Component> getAffectedComponents() {
		return traverse(s -> s.out("affects")).toSet(Component.class);
	}



	/**
	 * Components that share a name collapse into one entry, so this set can be smaller than the
	 * component set.
	 */
	public Set<String> getAffectedComponentsNames() {
		return getAffectedComponents().stream().map(Component::getName).collect(Collectors.toSet());
	}

	public abstract List<? extends DependencyEdge> getSmellDependencyEdges();

	/**
	 * The smell vertex is added to the scope so that the extracted subgraph also keeps the affects
	 * edges to each component.
	 */
	public SmellGraph getSmellGraph() {
		Set<Vertex> inScopeVertices = getAffectedComponents().stream().map(i -> i.getElement()).collect(Collectors.toSet());
		inScopeVertices.add(getElement());
		return new SmellGraph(extractSubgraph(inScopeVertices));
	}

	/**
	 * This method builds a subgraph including all edges between the vertices.
	 * @param inScopeVertices The vertices inside the new subgraph.
	 * @return the subgraph made of the given vertices and the edges between them
	 */
	private Graph extractSubgraph(final  Set<? extends Vertex> inScopeVertices) {
		// Takes every edge touching an in-scope vertex and keeps it only if both ends are in
		// scope; the subgraph step gathers those edges with their end vertices, and cap returns
		// the built graph, so an in-scope vertex with no kept edge is absent.
		return (Graph) getGraph().getRawTraversal().V(inScopeVertices).bothE()
				.where(__.inV().is(P.within(inScopeVertices))).where(__.outV().is(P.within(inScopeVertices)))
				.subgraph("sg").cap("sg").next();
	}

	public SmellGraph getExtendedSmellGraph() {
		// Unit and function smells use the plain smell graph; only other kinds go on to expand
		// through inferred edges.
		if(getAffectedType().isDesignOrCode())
			return getSmellGraph();
		// Starts from the dependency edges of affected containers whose two ends are both affected
		// components.
		Set<? extends DependencyEdge> edges = getAffectedComponents().stream()
				.filter(c -> c instanceof Container)
				.map(c -> (Container)c)
				.flatMap(c -> c.getDependenciesEdges().stream()
					.filter(dependencyEdge -> getAffectedComponents().contains(dependencyEdge.getDependant())
											  && getAffectedComponents().contains(dependencyEdge.getDependedUpon()))
				).collect(Collectors.toSet());
		Set<Vertex> inScopeVertices = getAffectedComponents().stream()
				.map(i -> i.getElement()).collect(Collectors.toSet());
		// Walks back through inference sources one level per round: each round replaces the edge
		// set with the sources of the previous edges and adds their end vertices to the scope,
		// ending once a round yields no sources.
		while(!edges.isEmpty()) {
			edges = edges.stream()
				.flatMap(e -> e.getInferSources().stream())
				.peek(e -> {
					inScopeVertices.add(e.getDependant().getElement());
					inScopeVertices.add(e.getDependedUpon().getElement());
				})
				.collect(Collectors.toSet());
		}
		// Added after the loop, so the affects edges between the smell and its components stay in
		// the subgraph.
		inScopeVertices.add(getElement());

		return new SmellGraph(extractSubgraph(inScopeVertices));
	}

	public Set<Object> getAffectedComponentsId() {
		return this.getAffectedComponents().stream().map(Component::getId).collect(Collectors.toSet());
	}

	/**
	 * Supplies affects indexes; created on first use and kept only in this Java object, not in the
	 * graph, so another frame of the same vertex counts from zero again.
	 */
	private AtomicInteger affectedComponentsIndex;
	public ArchitecturalSmell() {

	}

	/**
	 * Cache for getAffectedType; null means not yet looked up.
	 */
	private AffectedType affectedType = null;

	public AffectedType getAffectedType() {
		if(affectedType == null) {
			// Only the label of the first affected vertex is read. For example, a vertex labelled
			// "container" gives CONTAINER. A label with no matching constant leaves the cache
			// null, so the lookup repeats on the next call.
			Optional<String> label = this.getRawTraversal().V(getElement()).out("affects").label().tryNext();
			if(label.isPresent()) {
				affectedType = AffectedType.fromString(label.get());
			}
			else
				affectedType = AffectedType.NONE;
		}
		return affectedType;
	}

	public ConstructType getAffectedConstructType() {
		// A missing property is read as the empty string. Size must be set, since its Integer is
		// unboxed here; for example, size 3 marks the construct type plural and size 1 does not.
		String propStr = getProperty(PROPERTY.AFFECTED_CONSTRUCT_TYPE, "");
		ConstructType prop = ConstructType.fromString(propStr);
		prop.setPlural(getSize() > 1);
		return prop;
	}


	/**
	 * Skips components affected before this call, so repeated calls add no duplicate edges; each
	 * new edge gets the next counter value, e.g. adding A,B then B,C gives A=0, B=1, C=2. The
	 * returned set keeps input order and holds only the new edges.
	 */
	public LinkedHashSet<AffectsEdge> addAffectedComponents(Iterable<? extends Component> affectedComponents) {
		if (affectedComponentsIndex == null)
			affectedComponentsIndex = new AtomicInteger();
		// Read once before streaming, so a component repeated within the same input is not checked
		// against edges added earlier in this call.
		Set<? extends Component> affected = getAffectedComponents();
		return StreamSupport.stream(affectedComponents.spliterator(), false)
					 .filter(a -> !affected.contains(a))
					 .map(c -> addFramedEdge("affects", c, AffectsEdge.class))
					 .peek(e -> e.setIndex(affectedComponentsIndex.getAndIncrement()))
					 .collect(LinkedHashSet::new, Set::add, Set::addAll);
	}

	public LinkedHashSet<AffectsEdge> addAffectedComponents(Component... components) {
		return addAffectedComponents(Arrays.asList(components));
	}

	public abstract <T> T accept(ArchitecturalSmellVisitor<T> visitor);

	/**
	 * Two architectural smells are the same if they have the same type and affect the same components.
	 * @param o The other object to compare with
	 * @return true if the object is the same architectural smell, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof ArchitecturalSmell other))
			return false;
		// Graph identity is not compared: two vertices with equal type and equal
		// affected-component sets are equal.
		return other.getType().equals(this.getType()) && other.getAffectedComponents().equals(this.getAffectedComponents());
	}

	/**
	 * Cached result of hashCode, held in memory only.
	 */
	private int hashCode;

	@Override
	public int hashCode() {
		// Hashes what equals compares. Cached after the first computation; zero doubles as the
		// not-yet-computed marker, so a result of zero is recomputed on each call.
		int result = this.hashCode;
		if (result == 0) {
			result = 31 * result + this.getType().hashCode();
			result = 31 * result + this.getAffectedComponents().hashCode();
			this.hashCode = result;
		}
		return result;
	}

	@Override
	public String toString() {
		// Computes the affected kind, which may run a traversal and fill its cache.
		return "Smell(id=%d, type=%s, affects=%s, size=%d)".formatted(this.getId(), this.getType(), this.getAffectedType(), this.getAffectedComponents().size());
	}

	/**
	 * Holds the type and components until the framework calls initalize on a new smell vertex;
	 * subclasses call super first and then set their own properties.
	 */
	public static abstract class ArchSmellInitializer<E extends ArchitecturalSmell> implements ClassInitializer<E> {
		private String type;
		private Collection<? extends Component> affectedElements;

		public ArchSmellInitializer(String type, Collection<? extends Component> affectedElements) {
			this.type = type;
			this.affectedElements = affectedElements;
		}

		@Override
		public void initalize(E e) {
			e.setType(type);
			e.addAffectedComponents(affectedElements);
		}
	}
}
