package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

/**
 * An edge that represents a hierarchical relationship between two units.
 */
public abstract class HierarchyEdge extends MelteniaEdge {

  /**
   * For IMPLEMENTS the parent end is the interface.
   */
  public static final class LABEL {
    /**
     * An edge from an type to its implementing interface.
     */
    public static final String IMPLEMENTS = "isImplementationOf";
    /**
     * An edge from a type to its parent.
     */
    public static final String EXTENDS = "isChildOf";
  }

  /**
   * Gets the parent unit of the hierarchical relationship.
   */
  @InVertex
  public abstract Unit getParent();

  /**
   * Gets the child unit of the hierarchical relationship.
   */
  @OutVertex
  public abstract Unit getChildren();

}
