/*
 * Tracks an architectural smell across versions: each tracked version gets an instant vertex
 * holding the smell's type, id and copied properties, linked by a versioned "hasInstant" edge.
 * Outgoing "affects" edges lead to the components the smell touches. The overlap and precedence
 * checks combine the version indexes of instant edges with a shared-component test, so both smells
 * need instants and a common affected component for a true result.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.annotations.Incidence;

import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.T;

public abstract class SmellEntityNode extends EntityNode<ArchitecturalSmell> {

	@Override
	protected HasInstantEdge addInstantInternal(final ArchitecturalSmell smell, final Version version) {
		// A fresh instant is created on every call; nothing here checks whether this version
		// already has one.
		final InstantNode instant = this.getGraph().addFramedVertex(InstantNode.class, T.label, "instantNode");
		final HasInstantEdge edge = this.addFramedEdge("hasInstant", instant, HasInstantEdge.class);
		edge.setVersion(version);

		instant.setProperty("smellType", smell.getType());
		instant.setObjectIdInVersion(smell.getId());

		super.copyProperties(smell, instant);
		this.setLastTrackedObject(smell);

		return edge;
	}

	@Incidence(label = TemporalAffectsEdge.LABEL, direction = Direction.OUT, operation = Incidence.Operation.GET)
	public abstract Set<TemporalAffectsEdge> getAffectsEdges();

	public SortedSet<TemporalAffectsEdge> getAffectsEdgesSorted() {
		// Order and duplicate removal follow the edges' natural ordering, because the TreeSet
		// relies on compareTo.
		return new TreeSet<>(this.getAffectsEdges());
	}

	public Set<? extends ComponentEntityNode> getAffectedComponents() {
		return this.traverse(g -> g.V(getElement())
			.out(TemporalAffectsEdge.LABEL))
			.toSet(ComponentEntityNode.class);
	}

	public boolean overlaps(final SmellEntityNode other) {
		if (this == other) {
			return true;
		}
		final Optional<HasInstantEdge> thisFirstInstantEdge = this.getFirstInstantEdge();
		final Optional<HasInstantEdge> otherFirstInstantEdge = other.getFirstInstantEdge();

		final Optional<HasInstantEdge> thisLastInstantEdge = this.getLastInstantEdge();
		final Optional<HasInstantEdge> otherLastInstantEdge = other.getLastInstantEdge();
		if (thisFirstInstantEdge.isEmpty()
			|| thisLastInstantEdge.isEmpty()
			|| otherFirstInstantEdge.isEmpty()
			|| otherLastInstantEdge.isEmpty()) {
			return false;
		}
		// Inclusive interval test on version indexes: ranges [2,5] and [5,8] give 2<=8 and 5<=5,
		// so they overlap.
		final boolean temporalOverlap = thisFirstInstantEdge.get().getVersionIndex() <= otherLastInstantEdge.get().getVersionIndex()
			&& otherFirstInstantEdge.get().getVersionIndex() <= thisLastInstantEdge.get().getVersionIndex();
		return temporalOverlap && this.intersectAffecting(other);
	}

	public boolean precedes(final SmellEntityNode other) {
		// Integer.MAX_VALUE makes the count check always pass, so only the order of first versions
		// and shared components decide.
		return this.precedesBy(other, Integer.MAX_VALUE);
	}

	public boolean precedesBy(final SmellEntityNode other, int lag) {
		if (this == other) {
			return false;
		}
		final Optional<HasInstantEdge> thisFirstInstantEdge = this.getFirstInstantEdge();
		final long thisEdgesCount = this.countInstants();
		final Optional<HasInstantEdge> otherFirstInstantEdge = other.getFirstInstantEdge();
		final long otherEdgesCount = other.countInstants();
		if (thisEdgesCount == 0 || otherEdgesCount == 0 || lag < 0 || thisFirstInstantEdge.isEmpty() || otherFirstInstantEdge.isEmpty()) {
			return false;
		}
		// The other smell must appear no later than this smell's instant at position lag
		final boolean precedes = thisFirstInstantEdge.get().getVersionIndex() <= otherFirstInstantEdge.get().getVersionIndex()
			&& (thisEdgesCount <= lag || otherFirstInstantEdge.get().getVersionIndex() <= this.getInstantEdgesSorted().get(lag).getVersionIndex());
		return precedes && this.intersectAffecting(other);
	}

	public boolean intersectAffecting(final SmellEntityNode other) {
		final Set<? extends ComponentEntityNode> otherAffectedComponents = other.getAffectedComponents();
		// True as soon as one component affected by this smell is also affected by the other.
		return this.getAffectedComponents().stream().anyMatch(otherAffectedComponents::contains);
	}

	public String getSmellType() {
		// orElseThrow raises NoSuchElementException when there is no first instant edge; the
		// stored property is cast to String.
		return this.getFirstInstantEdge()
			.map(i -> (String) i.getInstant().getProperty("smellType"))
			.orElseThrow();
	}

	public String getAffectedComponentType() {
		return this.getFirstInstantEdge()
			.map(i -> (String) i.getInstant().getProperty("AffectedComponentType"))
			.orElseThrow();
	}
}
