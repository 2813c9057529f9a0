/*
 * Indexes beans by id, reading a beans XML file or stream with Jackson's XmlMapper, which binds
 * the root element's children as a list of Bean and ignores elements and attributes it cannot map.
 */
package com.meltenia.parser.java.springbeans;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BeansMap extends HashMap<String, Bean> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * A file that cannot be opened is logged and yields an empty map instead of an exception.
     */
    public static BeansMap fromXMLFile(Path path) {
        try {
            return BeansMap.fromXMLStream(Files.newInputStream(path));
        } catch (IOException e) {
            logger.error("Could not read Beans XML file: {}", e.getMessage());
            return new BeansMap(List.of());
        }
    }

    /**
     * Unlike fromXMLFile, read and parse errors reach the caller as IOException.
     */
    public static BeansMap fromXMLStream(InputStream is) throws IOException {
        XmlMapper mapper = new XmlMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return new BeansMap(mapper.readValue(is, new TypeReference<List<Bean>>() {
        }));
    }

    public BeansMap(List<Bean> beans) {
        // Capacity of size plus two with load factor 1 means inserting the whole list never
        // triggers a resize.
        super(beans.size() + 2, 1);
        // Null elements are skipped; beans sharing an id overwrite each other so the last one
        // wins, and a bean without an id is stored under the null key.
        for (Bean bean : beans) {
            if (bean != null) {
                this.put(bean.getId(), bean);
            }
        }
    }
}
