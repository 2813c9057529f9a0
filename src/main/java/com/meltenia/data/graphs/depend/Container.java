/*
 * Vertex frame for a grouping component, whose membership is stored as "belongsTo" edges running
 * from member to container, so contents come from in("belongsTo") and the parent from
 * out("belongsTo"). addDependency keeps one "containerIsAfferentOf" edge per target container and
 * raises its weight on each call for that pair. The class also derives efferent units, meaning
 * units outside this container that its own units depend on, and answers direct and transitive
 * containment.
 */
package com.meltenia.data.graphs.depend;

import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.AbstractElementFrame;
import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.Incidence;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;

@GraphElement
public abstract class Container extends Component {

    public static final String LABEL = "container";


    /**
     * Returns all members whatever their vertex label, each framed as Component.
     */
    public Set<? extends Component> getContainedElements(){
        return traverse(g -> g.V(getElement()).in("belongsTo"))
                .toSet(Component.class);
    }

    /**
     * Keeps only members whose vertex label is "unit".
     */
    public Set<? extends Unit> getContainedUnits(){
        return traverse(g -> g.V(getElement()).in("belongsTo").hasLabel("unit"))
                .toSet(Unit.class);
    }

    @Override
    public Set<? extends ArchitecturalSmell> getConnectedSmells() {
        // Smell vertices that point at this container with "affects" edges.
        return traverse(g -> g.V(getElement()).in("affects")
                .hasLabel("smell"))
                .toSet(ArchitecturalSmell.class);
    }

    @Override
    public <E extends Component> DependencyEdge addDependency(E dependedUpon) {
        // Only container targets are handled; any other component gets null and no edge.
        if(dependedUpon instanceof Container) {
            var edge = traverse(g -> g.V(getElement().id())
                .outE(DependencyEdge.LABEL.CONTAINERISAFFERENT)
                .where(__.inV().is(dependedUpon.getElement())))
                .nextOrDefault(DependencyEdge.class, null);
            if (edge == null) {
                // A new edge starts at weight 0 so the increment below makes it 1; a second call
                // for the same pair finds this edge and raises it to 2.
                edge = addFramedEdge(DependencyEdge.LABEL.CONTAINERISAFFERENT, dependedUpon, DependencyEdge.class);
                edge.setWeight(0);
            }
            edge.incrementWeight();
            return edge;
        }
        return null;
    }

    @Override
    public Optional<Container> getParent() {
        // Empty when no "belongsTo" edge leaves this vertex; with several, only the first found is
        // returned.
        return Optional.ofNullable(traverse(g -> g.V(getElement())
                .out("belongsTo"))
                .nextOrDefault(Container.class,null));
    }

    /**
     * Rejects adding the container to itself, then returns an existing membership edge from
     * element to this container if there is one, so repeated calls add no duplicate edge.
     */
    public MembershipEdge putComponent(Component element) {
        if(element == this)
            throw new IllegalArgumentException("Cannot add Container to itself.");

        var edge = traverse(g -> g.V(getElement().id())
                .inE("belongsTo")
                .where(__.outV().is(element.getElement())))
                .nextOrDefault(MembershipEdge.class,null);
        if(edge == null)
            edge = element.addFramedEdge("belongsTo",this,MembershipEdge.class);

        return edge;

    }
    public void putComponents(Collection<? extends Component> elements){
        elements.forEach(this::putComponent);
    }

    public void putComponents(Component... elements) {
        for (Component e : elements)
            putComponent(e);
    }
    /**
     * Ferma implements these from the annotations, reading containerIsAfferentOf neighbours or
     * edges in the given direction.
     */
    @Override
    @Adjacency(label = DependencyEdge.LABEL.CONTAINERISAFFERENT, direction = Direction.OUT, operation = Adjacency.Operation.GET)
    public abstract Set<Container> getOutgoingDependencies();
    @Override
    @Adjacency(label = DependencyEdge.LABEL.CONTAINERISAFFERENT, direction = Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<Container> getIncomingDependencies();
    @Override
    @Incidence(label = DependencyEdge.LABEL.CONTAINERISAFFERENT, direction = Direction.OUT, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getOutgoingDependencyEdges();
    @Override
    @Incidence(label = DependencyEdge.LABEL.CONTAINERISAFFERENT, direction = Direction.IN, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getIncomingDependencyEdges();

    /**
     * Yields the same edges as getOutgoingDependencyEdges but through an explicit traversal.
     */
    public Set<? extends DependencyEdge> getDependenciesEdges(){
        return traverse(g -> g.V(getElement()).outE(DependencyEdge.LABEL.CONTAINERISAFFERENT))
                .toSet(DependencyEdge.class);
    }

    /**
     * Units with unitIsAfferentOf edges pointing into this container.
     */
    @Adjacency(label = DependencyEdge.LABEL.UNITISAFFERENT, direction=Direction.IN, operation = Adjacency.Operation.GET)
    public abstract Set<Unit> getAfferentUnits();

    /**
     * If this container holds u1 and u2, and u1 dependsOn both u2 and u3 where u3 belongs to
     * another container, the result is {u3}: u2 is dropped because its container is this one. A
     * target with no "belongsTo" edge is also dropped, since the where step needs one.
     */
    public Set<? extends Unit> getEfferentUnits(){
        var containedUnitIds = getContainedUnits().stream().map(AbstractElementFrame::getId).toArray();
        // g.V() with no ids would start from every vertex of the graph
        if (containedUnitIds.length == 0) {
            return Set.of();
        }
        return traverse(g -> g.V(containedUnitIds)
                .out(DependencyEdge.LABEL.DEPENDSON)
                .where(__.out("belongsTo").is(P.neq(getElement()))))
                .toSet(Unit.class);
    }

    @Override
    public  <T> T accept(ComponentVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ConstructType getConstructType() {
        // An absent property gives UNKNOWN_TYPE; a stored value must exactly match a constant
        // name, as setType writes, or valueOf throws IllegalArgumentException.
        return this.<String>tryGetProperty(Component.PROPERTY.CONSTRUCT_TYPE).map(ConstructType::valueOf).orElse(ConstructType.UNKNOWN_TYPE);
    }

    /**
     * Checks if the Container contains directly the given element
     * @param component the Component which might be contained in the Container
     * @return a boolean indicating if element is contained in the Container (outside "nested" containers)
     */
    public boolean contains(Component component) {
        return getRawTraversal().V(getElement()).in("belongsTo").is(component.getElement()).hasNext();
    }

    public boolean containsRecursive(Component component) {
        // Repeatedly steps inward along both "belongsTo" and "nestedTo" edges and stops on
        // reaching the component, so a match at any depth gives true. Because until is tested
        // after each step, the container itself never counts as a match.
        return getRawTraversal().V(getElement()).repeat(__.in("belongsTo","nestedTo")).until(__.is(component.getElement())).hasNext();
    }

    /**
     * Sets Container as the frame class for the shared name and path initialization.
     */
    static class Initializer extends ComponentInitializer<Container> {

        public Initializer(String name, String filePath) {
            super(name, filePath);
        }

        @Override
        public Class<Container> getInitializationType() {
            return Container.class;
        }
    }


}
