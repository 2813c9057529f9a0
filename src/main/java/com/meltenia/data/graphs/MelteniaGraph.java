/*
 * A framed graph over TinkerPop's Graph, by default an in-memory TinkerGraph set up for Long
 * element ids. It gives typed lookups of edges and vertices, subgraph extraction, and conversion
 * to and from GraphML files, GraphML strings and Gryo bytes. The serialising methods work on the
 * base graph and read into the current graph rather than replacing it. Failures in the string and
 * byte methods are logged, not thrown: writers return an empty result and readers leave the graph
 * as it was.
 */
package com.meltenia.data.graphs;

import com.syncleus.ferma.AbstractVertexFrame;
import com.syncleus.ferma.DelegatingFramedGraph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.IO;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.io.GraphReader;
import org.apache.tinkerpop.gremlin.structure.io.GraphWriter;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLReader;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLWriter;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoReader;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoWriter;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

public abstract class MelteniaGraph extends DelegatingFramedGraph<Graph> {

    private static final Logger logger = LogManager.getLogger(MelteniaGraph.class);

    /**
     * Shared by every graph made with the no-argument constructor; changing it affects all graphs
     * opened later.
     */
    static Configuration configuration = new BaseConfiguration();

    static {
        // LONG id managers make element ids Long, which MelteniaEdge.getId and the long-based lookups
        // rely on.
        configuration.setProperty("gremlin.tinkergraph.vertexIdManager", TinkerGraph.DefaultIdManager.LONG.toString());
        configuration.setProperty("gremlin.tinkergraph.edgeIdManager", TinkerGraph.DefaultIdManager.LONG.toString());
    }

    public MelteniaGraph() {
        // The two flags turn on Ferma type resolution and annotation support; type resolution is
        // what writes the ferma_type property that the class-based edge lookup filters on.
        super(TinkerGraph.open(configuration), true, true);
    }

    public MelteniaGraph(Graph delegate) {
        // The delegate keeps its own id settings, which may not give the Long ids that the lookups
        // by long id expect.
        super(delegate, true, true);
    }

    public MelteniaGraph(String fileName) {
        this();
        // Starts from an empty Long-id TinkerGraph, then loads the GraphML file into it.
        readFromFile(fileName);
    }

    public <T extends MelteniaEdge> List<? extends T> getFramedEdgesList(String edgeLabel, Class<T> clazz) {
        return traverse(g -> g.E().hasLabel(edgeLabel)).toList(clazz);
    }

    public <T extends MelteniaEdge> List<? extends T> getFramedEdgesList(Class<T> clazz) {
        // Matches edges by the exact class name in ferma_type, so subclasses stored under their
        // own name are not returned.
        return traverse(g -> g.E().has("ferma_type", clazz.getName())).toList(clazz);
    }

    public <T extends MelteniaVertex> List<? extends T> frame(Iterable<? extends Vertex> vertices, Class<T> clazz) {
        return traverse(g -> g.V(vertices)).toList(clazz);
    }

    public <T extends MelteniaVertex> Optional<? extends T> findVertexById(long id, Class<T> clazz) {
        // Gives an empty Optional when no element has the id.
        return Optional.ofNullable(traverse(g -> g.V(id)).nextOrDefault(clazz, null));
    }

    public <T extends MelteniaEdge> Optional<? extends T> findEdgeById(long id, Class<T> clazz) {
        return Optional.ofNullable(traverse(g -> g.E(id)).nextOrDefault(clazz, null));
    }

    public Graph subgraph(Collection<? extends MelteniaEdge> edges) {
        if (edges.isEmpty()) {
            // An empty input returns a new, empty TinkerGraph opened with default settings rather
            // than the Long-id configuration.
            return TinkerGraph.open();
        }
        // The subgraph step copies each selected edge with its two endpoints into a side-effect
        // graph named "sg", and cap returns that graph, separate from this one.
        return (Graph) getBaseGraph()
                .traversal()
                .E(edges.stream().map(MelteniaEdge::getId).collect(Collectors.toSet()))
                .subgraph("sg")
                .cap("sg")
                .next();
    }

    public <T extends MelteniaEdge> Set<? extends T> getEdgesBetweenNodes(Set<? extends MelteniaVertex> nodes, Class<T> edgesType, String... edgeLabels) {
        Set<Vertex> nodesId = nodes.stream().map(AbstractVertexFrame::getElement).collect(Collectors.toSet());
        // Starts from out-edges of the given nodes and keeps those whose head is also in the set.
        // Example: for nodes {a, b} and edges a→b and a→c, only a→b is returned. With no labels
        // given, all out-edges are considered.
        return traverse(g -> g.V(nodesId).outE(edgeLabels).where(__.inV().is(P.within(nodesId))).where(__.outV().is(P.within(nodesId))))
                .toSet(edgesType);
    }

    public void writeToFile(String fileName) {
        // Writes GraphML to the given path using TinkerPop's io step.
        getBaseGraph().traversal().io(fileName).write().with(IO.writer, "graphml").iterate();
    }

    public void readFromFile(String fileName) {
        // Adds the file's contents to the current graph, so elements already in the graph stay.
        getBaseGraph().traversal().io(fileName).read().with(IO.reader, "graphml").iterate();
    }

    public String toGraphMLString() {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            GraphWriter graphWriter = GraphMLWriter.build().create();
            graphWriter.writeGraph(os, getBaseGraph());
            // Turns bytes into a string with the platform default charset.
            return os.toString();
        } catch (IOException e) {
            logger.error("Could not write GraphML to string.");
        }
        // Reached only after an IOException, so a failed write returns an empty string.
        return "";
    }

    public void fromGraphMLString(String graphMlString) {
        if (graphMlString == null || graphMlString.isEmpty()) {
            // Null or empty input leaves the graph unchanged.
            return;
        }
        // getBytes uses the platform default charset, matching toGraphMLString only when both run
        // with the same default.
        try (ByteArrayInputStream is = new ByteArrayInputStream(graphMlString.getBytes())) {
            GraphReader graphReader = GraphMLReader.build().create();
            graphReader.readGraph(is, getBaseGraph());
        } catch (IOException e) {
            logger.error("Could not read GraphML from string.");
        }
    }

    public byte[] toBytes() {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            GryoWriter gryoWriter = GryoWriter.build().create();
            gryoWriter.writeGraph(os, getBaseGraph());
            return os.toByteArray();
        } catch (IOException e) {
            logger.error("Could not write graph as Kryo byte stream.");
        }
        // A failed write returns an empty array, which fromBytes then ignores.
        return new byte[0];
    }

    public void fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
            GryoReader gryoReader = GryoReader.build().create();
            // Gryo is TinkerPop's Kryo-based binary format, and the read adds to the elements
            // already present.
            gryoReader.readGraph(is, getBaseGraph());
        } catch (IOException e) {
            logger.error("Could not read graph from given byte array.");
        }
    }

    public boolean isEmpty() {
        // Both counts must be zero; a graph with only vertices is not empty.
        return getVertexCount() == 0L && getEdgeCount() == 0L;
    }

    public long getEdgeCount() {
        // tryNext falls back to 0 if the count traversal yields nothing.
        return getBaseGraph().traversal().E().count().tryNext().orElse(0L);
    }

    public long getVertexCount() {
        return getBaseGraph().traversal().V().count().tryNext().orElse(0L);
    }

    public Graph.Variables getVariables() {
        // Returns the base graph's own variables, so changes are stored in the underlying graph.
        return super.getBaseGraph().variables();
    }

    @Override
    public String toString() {
        return getBaseGraph().toString();
    }
}
