/*
 * Links a smell (out vertex) to a component it affects (in vertex) for one version, and looks up
 * each endpoint's instant for the edge's own version, if one exists.
 */
package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

import java.util.Optional;

public abstract class TemporalAffectsEdge extends VersionedEdge {

	public static final String LABEL = "affects";

	@InVertex
	public abstract ComponentEntityNode getAffectedEntity();

	@OutVertex
	public abstract SmellEntityNode getAffectingEntity();

	public Optional<? extends InstantNode> getAffectedEntityCorrespondingInstant() {
		return getAffectedEntity().getInstantOfVersion(this.getVersion());
	}
	
	public Optional<? extends InstantNode> getAffectingEntityCorrespondingInstant() {
		return getAffectingEntity().getInstantOfVersion(this.getVersion());
	}
}
