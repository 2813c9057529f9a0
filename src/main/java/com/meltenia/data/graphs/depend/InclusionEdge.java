package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.annotations.GraphElement;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

/**
 * An edge that represents an includes relationship between two units.
 */
@GraphElement
public abstract class InclusionEdge extends MelteniaEdge {

  public static final class LABEL {

    /**
     * An inclusion from an implementation to a header.
     */
    public static final String INCLUDES = "includes";
  }

  /**
   * Gets the header unit of the inclusion.
   */
  @InVertex
  public abstract Unit getHeader();

  /**
   * Gets the implementation unit of the inclusion.
   */
  @OutVertex
  public abstract Unit getImplementation();
}
