/*
 * Framed graph edge that runs from an architectural smell (its out vertex) to a component it
 * affects (its in vertex). It carries an integer index that records the order in which components
 * were attached to that smell.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.graphs.depend.Component;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;
import com.syncleus.ferma.annotations.Property;

public abstract class AffectsEdge extends MelteniaEdge {

	public static class LABEL {
		public final static String AFFECTS = "affects";
	}

	public static class PROPERTY {
		public static final String INDEX = "index";
	}

	@InVertex
	public abstract Component getAffectedComponent();

	@OutVertex
	public abstract ArchitecturalSmell getArchSmell();

	/**
	 * Read when cycle edges are walked in order, so each edge of one smell needs its own index.
	 */
	@Property(value = PROPERTY.INDEX, operation = Property.Operation.GET)
	public abstract Integer getIndex();

	@Property(value = PROPERTY.INDEX, operation = Property.Operation.SET)
	public abstract void setIndex(Integer index);

}
