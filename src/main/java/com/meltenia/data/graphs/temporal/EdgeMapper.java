/*
 * Visitor contract that turns a smell into a map from component to edge label and edge type, with
 * mapEdges as the entry point that implementations route through the smell's accept.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.ArchitecturalSmellVisitor;

import java.util.Map;

import org.javatuples.Pair;

interface EdgeMapper extends ArchitecturalSmellVisitor<Map<Component, Pair<String, Class<? extends VersionedEdge>>>> {
    Map<Component, Pair<String, Class<? extends VersionedEdge>>> mapEdges(ArchitecturalSmell smell);
}
