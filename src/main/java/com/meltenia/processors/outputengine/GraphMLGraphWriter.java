/*
 * Writes graph-based output entries to the current stream in GraphML, using the entry's underlying
 * Tinkerpop graph.
 */
package com.meltenia.processors.outputengine;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLWriter;

public class GraphMLGraphWriter implements OutputWriter {

    private OutputStream outputStream;

    public GraphMLGraphWriter() {
    }

    public GraphMLGraphWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void writeEntry(OutputEntry entry) throws IOException {
        // A new GraphMLWriter is built for every entry; entries built from a header and records
        // carry no graph to write.
        GraphMLWriter graphWriter = GraphMLWriter.build().create();
        graphWriter.writeGraph(outputStream, entry.getGraph().getBaseGraph());
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        // Unlike the CSV writer, every call replaces the stream.
        this.outputStream = outputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
