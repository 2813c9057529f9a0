/*
 * Frames the badDep edge from an architectural smell to a container, with the smell as out-vertex
 * and the container as in-vertex.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.graphs.depend.Container;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

public abstract class UDEdges extends MelteniaEdge {

   @InVertex
   public abstract Container getContainer();

   @OutVertex
   public abstract ArchitecturalSmell getArchSmell();

   /**
    * Labels for {@link MelteniaEdge#getLabel()}
    */
   public static class LABEL {
      public static final String BADDEP = "badDep";
   }
}
