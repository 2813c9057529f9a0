package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.MelteniaEdge;
import com.syncleus.ferma.annotations.InVertex;
import com.syncleus.ferma.annotations.OutVertex;

/**
 * An edge from a function to the unit that implements or defines it.
 */
public abstract class FunctionEdge extends MelteniaEdge {
    public class LABEL {
        /**
         * An edge from a function to the unit that implements it.
         */
        public static final String IMPLEMENTEDBY = "implementedBy";
        /**
         * An edge from a function to the unit that defines it.
         */
        public static final String DEFINEDBY = "definedBy";
    }

    @InVertex
    public abstract Unit getUnit();

    @OutVertex
    public abstract Function getFunction();
}
