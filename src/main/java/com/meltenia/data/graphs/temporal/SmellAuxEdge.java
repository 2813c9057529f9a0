/*
 * Holds the label strings for auxiliary versioned smell edges, grouped in the nested LABEL class.
 */
package com.meltenia.data.graphs.temporal;

public abstract class SmellAuxEdge extends VersionedEdge {

	public static final class LABEL {
		public static final String HLIN = "isHLin";
        public static final String HLOUT = "isHLout";
        public static final String BADDEP = "badDep";
	}
	
}
