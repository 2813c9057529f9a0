package com.meltenia.data.paths;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent source path scanner interface. Allows paths to be persistent (saved, loaded from) to various
 * streams implementing different input/output sources.
 */
public interface IPersistentResource {

    /**
     * Interface fields are static and final, so all implementations share this logger. Without an
     * argument it is named after this interface.
     */
    Logger logger = LogManager.getLogger();

    /**
     * @param file Path to file that is to be loaded.
     * @throws IOException from {@link #load(InputStream)}
     */
    default void load(Path file) throws IOException {
        // The stream is closed even when load throws. The IOException propagates.
        try (FileInputStream fis = new FileInputStream(file.toFile())) {
            this.load(fis);
        }
    }

    /**
     * @param file Path to file that is to be saved.
     * @throws IOException from {@link #save(OutputStream)}
     */
    default void save(Path file) throws IOException {
        try (
                FileOutputStream fos = new FileOutputStream(file.toFile())) {
            this.save(fos);
        }
    }

    /**
     * Loads current instance from the given input stream.
     *
     * @param inputStream <code>InputStream</code> that contains data to initiate current instance from.
     * @throws IOException If input cannot be read.
     */
    void load(InputStream inputStream) throws IOException;

    /**
     * Saves configuration of current source path scanner.
     *
     * @param outputStream <code>OutputStream</code> to save config file to.
     * @throws IOException If any error occurs during output stream usage.
     */
    void save(OutputStream outputStream) throws IOException;

    /**
     * @return A String containing this resource as valid YAML.
     */
    default String toYamlString() {
        // Failures are logged and yield an empty string, never null. Bytes are decoded as UTF-8,
        // as save writes them.
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                save(bos);
                return bos.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("Error while serializing {} to YAML string: {}", getClass().getName(), e.getMessage());
            return "";
        }
    }


}
