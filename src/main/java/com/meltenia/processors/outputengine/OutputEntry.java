package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.MelteniaGraph;

import java.util.List;
import java.util.Map;

/**
 * A generic output entry, that may be presented as a (Tinkerpop) Graph or a CSV style
 * headers and list of values.
 */
public class OutputEntry {
    /**
     * Exactly one form is set. A graph entry has a null header and records, and a record entry has
     * a null graph.
     */
    private final MelteniaGraph graph;
    private final List<String> header;
    private final List<Map<String, String>> records;


    /**
     * Graph-based data construct
     *
     * @param graph a graph to output, usually for GraphMl output
     */
    public OutputEntry(MelteniaGraph graph) {
        this.graph = graph;
        this.header = null;
        this.records = null;
    }


    /**
     * Template-based data construct
     *
     * @param header given fields for tempLate (data will only output for headers in the list, in case fields repeat)
     * @param data   the records that should be fitted into the template
     */


    public OutputEntry(List<String> header, List<Map<String, String>> data) {
        this.header = header;
        this.records = data;
        this.graph = null;

    }

    public MelteniaGraph getGraph() {
        return graph;
    }


    public List<String> getHeader() {
        return header;
    }

    public List<Map<String, String>> getRecords() {
        return records;
    }

    /**
     * Determines whether this output does not actually contain any record or data elements.
     * This may (and should) be used by {@link OutputWriter}s to avoid opening streams or allocating resource where
     * there is no data
     *
     * @return true if there is no data
     */
    public boolean isEmpty() {
        // An empty graph or an empty record list counts as empty. The header does not matter.
        return (graph != null && graph.isEmpty()) || (records != null && records.isEmpty());
    }
}
