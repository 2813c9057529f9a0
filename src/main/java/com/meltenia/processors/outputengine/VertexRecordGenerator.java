/*
 * Base generator that turns vertices into records: its header adds vertexId and vertexLabel
 * columns after the parent's columns, and each record maps every header column to a vertex
 * property.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;

/**
 * Abstract output generator for an Meltenia Vertex.
 */
public abstract class VertexRecordGenerator<T extends MelteniaVertex> extends AbstractRecordGenerator<T> {

    private static final String VERTEX_ID = "vertexId";

    private static final String VERTEX_LABEL = "vertexLabel";

    public VertexRecordGenerator() {
        super();
    }

    public VertexRecordGenerator(boolean appendVersionHeaders) {
        super(appendVersionHeaders);
    }

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        // The parent's header list is extended in place, so the two vertex columns always come
        // last.
        var header = super.generateHeader(project, version);
        header.add(VERTEX_ID);
        header.add(VERTEX_LABEL);
        return header;
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, T e) {
        var record = newRecord();
        // Every header column is filled with the vertex property of that name, or "" if it is
        // absent; the vertexId and vertexLabel entries are then overwritten with the real id and
        // label.
        getHeader().forEach(h -> record.put(h, e.<Object>getProperty(h, "").toString()));
        record.put(VERTEX_ID, e.getId().toString());
        record.put(VERTEX_LABEL, e.getLabel());
        return record;
    }

}
