package com.meltenia.data.smells;

import com.meltenia.data.graphs.MelteniaEdge;

/**
 * Declares nothing of its own; all behaviour comes from MelteniaEdge.
 */
public class CDEdges extends MelteniaEdge{

}
