/*
 * Frames a function vertex in the dependency graph. Calls between functions are "invokes" edges,
 * and implementedBy or definedBy edges link a function to units. addCaller reuses an existing
 * invokes edge for a caller and callee pair and counts repeated calls in its weight, while
 * getImplementingUnit walks implementedBy edges to reach a unit.
 */
package com.meltenia.data.graphs.depend;

import com.syncleus.ferma.annotations.Adjacency;
import com.syncleus.ferma.annotations.Incidence;

import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Direction;

public abstract class Function extends Component {
    public static final String LABEL = "function";

    public FunctionEdge addImplementingUnit(Unit unit) {
        return addFramedEdge(FunctionEdge.LABEL.IMPLEMENTEDBY, unit, FunctionEdge.class);
    }

    @Override
    public Set<? extends Function> getOutgoingDependencies() {
        return traverse(t -> t.out("invokes"))
                .toSet(Function.class);
    }

    @Override
    public Set<? extends Function> getIncomingDependencies() {
        return traverse(t -> t.in("invokes"))
                .toSet(Function.class);
    }

    @Override
    @Incidence(label = "invokes", direction = Direction.OUT, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getOutgoingDependencyEdges();

    @Override
    @Incidence(label = "invokes", direction = Direction.IN, operation = Incidence.Operation.GET)
    public abstract Set<? extends DependencyEdge> getIncomingDependencyEdges();

    /**
     * Ferma generates the body, which adds a definedBy edge from this function to the unit.
     */
    @Adjacency(label = FunctionEdge.LABEL.DEFINEDBY, direction = Direction.OUT, operation = Adjacency.Operation.ADD)
    public abstract FunctionEdge addDefiningUnit(Unit unit);

    @Override
    public <T> T accept(ComponentVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Looks for an invokes edge from callerFunction into this function. If none exists, one is
     * created with weight 0, and the increment below makes it 1. A second call with the same
     * caller finds that edge and raises its weight to 2.
     */
    public DependencyEdge addCaller(Function callerFunction) {
        DependencyEdge edge = traverse(g -> g.V(getElement())
                .inE("invokes")
                .where(__.outV().is(callerFunction.getElement())))
                .nextOrDefault(DependencyEdge.class, null);
        if (edge == null) {
            edge = callerFunction.addFramedEdge("invokes", this, DependencyEdge.class);
            edge.setWeight(0);
        }
        edge.incrementWeight();
        return edge;
    }

    /**
     * Follows implementedBy edges outward repeatedly until a vertex labelled "unit" is reached.
     * Returns the first such unit, or null when none is reached.
     */
    public Unit getImplementingUnit() {
        return traverse(g -> g.V(getElement()).repeat(__.out(FunctionEdge.LABEL.IMPLEMENTEDBY))
                .until(__.hasLabel("unit"))).nextOrDefault(Unit.class, null);
    }

    public static class Initializer extends Component.ComponentInitializer<Function> {
        /**
         * Functions start with an empty path; DependencyGraph.addFunctionUnchecked sets the real
         * path afterwards.
         */
        public Initializer(String name) {
            super(name, "");
        }

        @Override
        public Class<Function> getInitializationType() {
            return Function.class;
        }
    }
}
