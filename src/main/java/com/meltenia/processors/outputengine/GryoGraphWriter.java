package com.meltenia.processors.outputengine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a graph entry in Gryo, TinkerPop's binary format, to the current stream.
 */
public class GryoGraphWriter implements OutputWriter {

    private OutputStream outputStream;

    public GryoGraphWriter() {
    }

    public GryoGraphWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void writeEntry(OutputEntry entry) throws IOException {
        // toBytes lets the graph drop its transient properties, which Gryo cannot serialise.
        outputStream.write(entry.getGraph().toBytes());
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
