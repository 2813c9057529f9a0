/*
 * Frames a graph vertex as a unit. It adds dependency, afferent-container, inclusion, hierarchy
 * and nesting edges, and reads them back through annotated adjacency methods. The dependency,
 * afferent-container, inclusion and nesting adders first look for an existing edge to the same
 * target, so repeated calls reuse one edge. Dependency-style edges also carry a weight that rises
 * on each call. Parent and container lookups walk outgoing "belongsTo"/"nestedTo" edges, and
 * nesting is stored as an edge from the nested unit to its outer unit. The source location is kept
 * as an encoded string property.
 */
package com.meltenia.data.graphs.depend;

import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Incidence;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;

@GraphElement
public abstract class Unit extends Component {
	public static final String LABEL = "unit";

    public void setSourceLocation(SourceLocation sourceLocation) {
        setProperty("sourceLocation", sourceLocation.encodeToString());
    }

    /**
     * Returns SourceLocation.any() when the property was never set, so callers always get a
     * location rather than failing on a missing key.
     */
    public SourceLocation getSourceLocation() {
        if (getPropertyKeys().contains("sourceLocation")) {
            return SourceLocation.fromEncodedString(getProperty("sourceLocation", String.class));
        }
        return SourceLocation.any();
    }

    @Override
    public <E extends Component> DependencyEdge addDependency(E dependedUpon) {
        // Only unit-to-unit dependencies are recorded; any other Component target adds no edge and
        // returns null, so callers must handle null.
        if (dependedUpon instanceof Unit) {
            return addDependencyInternal(dependedUpon, "dependsOn");
        }
        return null;
    }

    /**
     * Searches for an outgoing edge with this label to the same vertex and creates it only when
     * absent. Either way the weight is then incremented, so repeated calls for one pair raise the
     * weight of a single edge instead of adding parallel edges.
     */
    private <E extends Component> DependencyEdge addDependencyInternal(E dependedUpon, String label) {
        DependencyEdge dep = traverse(g -> g.V(getElement())
                .outE(label).where(__.inV().is(dependedUpon.getElement())))
                .nextOrDefault(DependencyEdge.class, null);
        if (dep == null) {
            // A new edge starts at weight 0 so that the increment below gives the first link its
            // initial weight.
            dep = addFramedEdge(label, dependedUpon, DependencyEdge.class);
            dep.setWeight(0);
        }
        dep.incrementWeight();
        return dep;
    }

    @Adjacency(label = "unitIsAfferentOf", direction = Direction.OUT)
    public abstract Set<Container> getAfferentContainers();

    @Override
    @Adjacency(label = "affects", direction = Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<? extends ArchitecturalSmell> getConnectedSmells();

    @Override
    @Adjacency(label = "dependsOn", direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract Set<Unit> getOutgoingDependencies();

    @Override
    @Adjacency(label = "dependsOn", direction = Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<Unit> getIncomingDependencies();

    @Override
    @Incidence(label = "dependsOn", direction = Direction.OUT, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getOutgoingDependencyEdges();

    @Override
    @Incidence(label = "dependsOn", direction = Direction.IN, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getIncomingDependencyEdges();

    public DependencyEdge addAfferentContainer(Container afferentContainer) {
        // Shares the weighted, deduplicated edge logic with addDependency but uses its own label
        // and accepts a Container target.
        return addDependencyInternal(afferentContainer, "unitIsAfferentOf");
    }

    public HierarchyEdge addImplementedUnit(Unit iface) {
        // Hierarchy edges are added with no existence check, so calling this twice for the same
        // pair creates two parallel edges.
        return addFramedEdge("isImplementationOf", iface, HierarchyEdge.class);
    }

    public HierarchyEdge addExtendedUnit(Unit superUnit) {
        return addFramedEdge("isChildOf", superUnit, HierarchyEdge.class);
    }

    public InclusionEdge addIncludedUnit(Unit included) {
        // Reuses an existing "includes" edge to the same unit; unlike dependency edges, no weight
        // is kept.
        InclusionEdge inc = traverse(g -> g.V(getElement())
                .outE("includes").where(__.inV().is(included.getElement())))
                .nextOrDefault(InclusionEdge.class, null);
        if (inc == null) {
            inc = addFramedEdge("includes", included, InclusionEdge.class);
        }
        return inc;
    }

    @Adjacency(label = "includes", direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract Set<Unit> getIncludedUnits();

    @Adjacency(label = "includes", direction = Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<Unit> getIncludingUnits();

    @Adjacency(label = "isImplementationOf")
    public abstract Set<Unit> getImplementedUnits();

    @Adjacency(label = "isChildOf")
    public abstract Set<Unit> getExtendedUnits();

    @Override
    public Optional<? extends Component> getParent() {
        // Takes the first vertex reached over either "belongsTo" or "nestedTo"; the Optional is
        // empty when the unit has neither edge.
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .out("belongsTo", "nestedTo")).nextOrDefault(Component.class, null));
    }

    public Container getContainer() {
        // Hops outward along "belongsTo"/"nestedTo" until it reaches a vertex labelled
        // "container", so a nested unit climbs through its outer units to their container; it
        // returns null when no container is found.
        return traverse(g -> g.V(getElement())
                .repeat(__.out("belongsTo", "nestedTo"))
                .until(__.hasLabel("container"))).nextOrDefault(Container.class,
                null);
    }

    public boolean nests(Unit inner) {
        // True only when inner has a direct "nestedTo" edge into this unit; deeper nesting is not
        // followed.
        return getRawTraversal().V(getElement())
                .in("nestedTo").is(inner.getElement())
                .hasNext();
    }

    public boolean definesOrImplements(Function function) {
        return getRawTraversal().V(getElement())
                .in("definedBy", "implementedBy").is(function.getElement())
                .hasNext();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Combines the name and real file path, so a null name or path would throw here.
        return getName().hashCode() + getRealFilePath().hashCode();
    }

    @Override
    public <T> T accept(ComponentVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public MembershipEdge putNested(Unit nested) {
		// Looks for a "nestedTo" edge from nested into this unit. The edge is created on the
		// nested unit pointing outward, matching the OUT direction that getParentOfNestedUnit and
		// isNested read.
		MembershipEdge memb = traverse(t ->
				t.V(getElement().id()).inE("nestedTo").where(__.outV().is(nested.getElement()))
		).nextOrDefault(MembershipEdge.class, null);
		if(memb == null)
			 memb = nested.addFramedEdge("nestedTo", this, MembershipEdge.class);
		return memb;

	}

    @Adjacency(label = "nestedTo", direction = Direction.OUT, operation = Adjacency.Operation.GET)
	public abstract Unit getParentOfNestedUnit();

    @Adjacency(label = "nestedTo", direction = Direction.IN, operation = Adjacency.Operation.GET)
	public abstract List<? extends Unit> getNestedUnits();

	public boolean isNested() {
        return getRawTraversal().V(getElement()).out("nestedTo").hasNext();
	}

	@Override
	public ConstructType getConstructType() {
		// A missing property yields UNKNOWN_TYPE, but a stored string that is not an enum constant
		// name makes valueOf throw IllegalArgumentException.
		return this.<String>tryGetProperty("constructType").
				map(ConstructType::valueOf).
				orElse(ConstructType.UNKNOWN_TYPE);
	}

	/**
	 * Initializer fixes the framed type to Unit and passes the name and real file path up to the
	 * component initializer.
	 */
	static class Initializer extends Component.ComponentInitializer<Unit> {

		public Initializer(String name, String realFilePath) {
			super(name, realFilePath);
		}

		public Class<Unit> getInitializationType() {
			return Unit.class;
		}
	}
}
