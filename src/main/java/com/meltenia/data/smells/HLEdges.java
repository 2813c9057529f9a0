/*
 * Frames an edge running from an architectural smell vertex out to a component vertex, and names
 * the two labels that tie a hub smell to its incoming and outgoing dependencies.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.graphs.depend.Component;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

public abstract class HLEdges extends MelteniaEdge {

    @InVertex
    public abstract Component getComponent();

    @OutVertex
    public abstract ArchitecturalSmell getArchSmell();

    public static final class LABEL {
        public static final String HLIN = "isHLin";
        public static final String HLOUT = "isHLout";
    }
}
