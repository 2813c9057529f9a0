/*
 * Counts connected components with a recursive depth-first search over a Gremlin graph. The start
 * vertices are fetched by id and ordered by their "name" property. Each start not yet marked opens
 * a new component, and the search marks everything reachable along outgoing edges whose label is
 * in the configured set, even vertices outside the id set. Only outgoing edges are followed, so
 * the count depends on the order: with A->B, starting at A gives 1, but starting at B first gives
 * 2. The ids and labels must be set before process.
 */
package com.meltenia.processors.asengine.featureconcentration;

import com.meltenia.processors.Processor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class SedgewickWayneDFSConnectedComponent implements Processor<Graph>{
    private static final Logger logger = LogManager.getLogger(SedgewickWayneDFSConnectedComponent.class);
    private int numOfConnectedComponents=0;
    private Set<Vertex> marked;
    private Set<Object> verticesId;
    private Set<String> edgeLabels;

    public SedgewickWayneDFSConnectedComponent(Set<Object> vertices,Set<String> edgeLabels) {
        this.verticesId=vertices;
        this.edgeLabels=edgeLabels;
    }

    public SedgewickWayneDFSConnectedComponent() {
    
    }

    @Override
    public void process(Graph graph) {
        // Reset so that a reused instance counts only the current vertex set.
        numOfConnectedComponents=0;
        // Ordering by name fixes the start order and therefore the count whenever edges point one
        // way only.
        List<Vertex> vertices=graph.traversal().V(verticesId).order().by("name").toList();
        // A fresh marked set per run, so vertices visited for an earlier container are counted
        // again.
        marked=new HashSet<>();
        for(Vertex v: vertices){
            if(!marked.contains(v)){
                numOfConnectedComponents++;
                depthFirstSearch(graph,v);
            }
        }
    }

    private void depthFirstSearch(Graph graph, Vertex node){
        marked.add(node);
        // Only outgoing edges are followed, and recursion depth grows with the length of the
        // longest unmarked path.
        List<Vertex> neigh= graph.traversal().V(node).outE().hasLabel(P.within(edgeLabels)).inV().toList();
        for(Vertex w: neigh){
            if(!marked.contains(w)){
                depthFirstSearch(graph,w);
            }
        }
    }

    public void setVertices(Set<Object> vertices) {
        this.verticesId=vertices;
    }

    public void setEdgeLabels(String... edgeLabels){
        // Set.of throws on duplicate or null labels.
        this.edgeLabels= Set.of(edgeLabels);
    }

    public String[] getEdgeLabels(){
        // Returns a new array, so changing it leaves the labels unchanged.
        return this.edgeLabels.toArray(new String [0]);
    }

    public Set<Object> getVertices(){
        return this.verticesId;
    }
    public int getNumOfConnectedComponents(){
        return numOfConnectedComponents;
    }


}
