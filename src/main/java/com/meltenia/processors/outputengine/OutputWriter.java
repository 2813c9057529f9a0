package com.meltenia.processors.outputengine;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer for output records.
 */
public interface OutputWriter extends Closeable, AutoCloseable {

    /**
     * Writes an output entry.
     *
     * @param outputEntry the analysis results.
     * @throws IOException error writing the records.
     */
    void writeEntry(OutputEntry outputEntry) throws IOException;

    /**
     * Sets the output stream for this writer. Writes will be redirected to this stream.
     *
     * @param outputStream the stream to redirect output to.
     */
    void setOutputStream(OutputStream outputStream);

    /**
     * Return the output stream associated with this writer.
     *
     * @return the output stream for this writer.
     */
    OutputStream getOutputStream();

    /**
     * Flushes the output stream if it is set.
     *
     * @throws IOException error while flushing the output stream.
     */
    default void flush() throws IOException {
        // This does nothing when no stream has been set.
        var os = getOutputStream();
        if (os != null) os.flush();
    }

    /**
     * Closes the currently used output stream.
     * @throws IOException error while flushing or closing the output stream.
     */
    @Override
    default void close() throws IOException {
        // The stream is flushed before it is closed. Nothing happens when no stream is set.
        var os = getOutputStream();
        if (os != null) {
            os.flush();
            os.close();
        }
    }

}
