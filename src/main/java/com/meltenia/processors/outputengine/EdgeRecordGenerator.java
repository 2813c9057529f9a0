/*
 * Base for record generators over graph edges: each record holds every header column read as an
 * edge property, then six fixed columns naming both end points, their vertex ids, the edge id and
 * its label. Subclasses supply the edges and the from and to names.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.MelteniaEdge;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates CSV value records for an edge type (T)
 */
abstract class EdgeRecordGenerator<T extends MelteniaEdge> extends AbstractRecordGenerator<T> {
    protected static final String FROM = "from";
    protected static final String TO = "to";
    protected static final String FROM_ID = "fromId";
    protected static final String TO_ID = "toId";
    protected static final String EDGE_ID = "edgeId";
    protected static final String EDGE_LABEL = "edgeLabel";

    public EdgeRecordGenerator() {
    }

    public EdgeRecordGenerator(boolean appendVersionHeaders) {
        super(appendVersionHeaders);
    }

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        // These six columns follow the first edge's property keys; the base class removes excluded
        // keys and sorts the list after this returns.
        List<String> header = super.generateHeader(project, version);
        header.add(FROM);
        header.add(TO);
        header.add(FROM_ID);
        header.add(TO_ID);
        header.add(EDGE_ID);
        header.add(EDGE_LABEL);
        return header;
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, T e) {
        // Capacity is the header size plus two at load factor 1, so one entry per column fits
        // without resizing.
        HashMap<String, String> record = new HashMap<>(getHeader().size() + 2, 1F);

        //regular properties
        getHeader().forEach(h -> {
            // Every column starts as the edge's property of that name or an empty string; the puts
            // below and the base class then overwrite the fixed and version columns.
            record.put(h, e.<Object>getProperty(h, "").toString());
        });

        //default field entries
        record.put(FROM, getFromEntry(e));
        record.put(TO, getToEntry(e));
        record.put(FROM_ID, e.outVertex().getId().toString());
        record.put(TO_ID, e.inVertex().getId().toString());
        record.put(EDGE_ID, e.getId().toString());
        record.put(EDGE_LABEL, e.getLabel());

        return record;
    }

    //helpers

    protected abstract String getToEntry(T e);

    protected abstract String getFromEntry(T e);

}
