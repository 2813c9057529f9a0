/*
 * Wraps a TinkerPop graph as a dependency graph and lists every vertex and every edge it holds,
 * framed as generic vertex and edge types.
 */
package com.meltenia.data.graphs.smell;

import com.meltenia.data.graphs.AbstractDependencyGraph;
import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.graphs.MelteniaVertex;

import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Graph;

public class SmellGraph extends AbstractDependencyGraph {

    public SmellGraph(Graph delegate) {
        super(delegate);
    }

    public List<? extends MelteniaVertex> getVertices() {
        // Each call runs a fresh full-graph traversal and builds a new list.
        return traverse(g -> g.V()).toList(MelteniaVertex.class);
    }

    public List<? extends MelteniaEdge> getEdges() {
        return traverse(g -> g.E()).toList(MelteniaEdge.class);
    }

}
