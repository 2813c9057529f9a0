package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

/**
 * An edge that represents a containment relationship between two components.
 */
@GraphElement
public abstract class MembershipEdge extends MelteniaEdge {

  public static final class LABEL {
    public static final String BELONGSTO = "belongsTo";

    public static final String NESTEDTO = "nestedTo";
  }

  /**
   * The Parent is the component that contains the member.
   */
  @InVertex
  public abstract Component getParent();
  /**
   * The member is a component that is contained by the parent.
   */
  @OutVertex
  public abstract Component getMember();

  @Override
  public String toString() {
    // For example "Foo--belongsTo-->util": member, then label, then parent.
    return String.format("%s--%s-->%s",
        getMember().getSimpleName(),
        getLabel(),
        getParent().getSimpleName());
  }
}
