/*
 * Adds typed edge lookups on top of MelteniaGraph, one per framed edge class, and passes each
 * constructor straight to the matching MelteniaGraph constructor. Each getter returns a new list
 * from a fresh traversal, so later changes to the graph do not show up in a list already returned.
 */
package com.meltenia.data.graphs;

import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.HierarchyEdge;
import com.meltenia.data.graphs.depend.MembershipEdge;
import com.meltenia.data.smells.AffectsEdge;
import com.meltenia.data.smells.HLEdges;
import com.meltenia.data.smells.UDEdges;

import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Graph;

// This class has convenience functions for finding edges of specific framed edge types in the dependency graph.
public abstract class AbstractDependencyGraph extends MelteniaGraph {

    public AbstractDependencyGraph() {
        super();
    }

    public AbstractDependencyGraph(Graph delegate) {
        super(delegate);
    }

    public AbstractDependencyGraph(String fileName) {
        super(fileName);
    }

    /**
     * Matching uses the exact class name stored in ferma_type, so edges framed as a subclass of
     * DependencyEdge are not included here.
     */
    public List<? extends DependencyEdge> getDependencyEdges() {
        return getFramedEdgesList(DependencyEdge.class);
    }

    public List<? extends HierarchyEdge> getHierarchyEdges() {
        return getFramedEdgesList(HierarchyEdge.class);
    }

    public List<? extends MembershipEdge> getMembershipEdges() {
        return getFramedEdgesList(MembershipEdge.class);
    }

    public List<? extends AffectsEdge> getAffectsEdges() {
        return getFramedEdgesList(AffectsEdge.class);
    }

    public List<? extends HLEdges> getHLEdges() {
        return getFramedEdgesList(HLEdges.class);
    }

    public List<? extends UDEdges> getUDEdges() {
        return getFramedEdgesList(UDEdges.class);
    }

}
