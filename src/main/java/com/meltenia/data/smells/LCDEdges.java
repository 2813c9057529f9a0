package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.annotations.Property;

/**
 * A connection from a @{@link LCDSmell} to one of a @{@link Component} in a specific cycle layer
 */
public abstract class LCDEdges extends MelteniaEdge {

   /**
    * Depth 0 is the top layer. Each later batch from LCDSmell.addLayers gets the next depths.
    */
   @Property(PROPERTY.LAYER_DEPTH)
   public abstract void setLayerDepth(int depth);

   @Property(PROPERTY.LAYER_DEPTH)
   public abstract int getLayerDepth();

   /**
    * Labels for {@link MelteniaEdge#getLabel()}
    */
   public static final class LABEL {
      /**
       * Same label for every depth. The depth lives only in the edge property.
       */
      public static final String LAYER = "cycleLayer";
   }

   /**
    * Property names of the edge
    */
   public static final class PROPERTY {
      public static final String LAYER_DEPTH = "LayerDepth";
   }

}
