/*
 * Turns each dependency edge of a version's dependency graph into a record: from is the
 * dependant's name, to is the depended-upon element's name, and the columns LocationList, Inferred
 * and InferSourceList are always present.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Generates value records for dependency edges
 */
public class DependencyEdgeRecordGenerator extends EdgeRecordGenerator<DependencyEdge> {
    @Override
    protected List<String> generateHeader(Project project, Version version) {
        List<String> header = super.generateHeader(project, version);
        // These names may already be property keys of the first edge; the contains checks keep
        // each column once.
        if (!header.contains("LocationList")) {
            header.add("LocationList");
        }
        if (!header.contains("Inferred")) {
            header.add("Inferred");
        }
        if (!header.contains("InferSourceList")) {
            header.add("InferSourceList");
        }

        return header;
    }


    @Override
    protected Map<String, String> generateRecord(Project project, Version version, DependencyEdge e) {
        Map<String, String> record = super.generateRecord(project, version, e);
        // Edges lacking a property still get a value: an empty string for the two lists, and
        // "false" for Inferred.
        record.put("LocationList", e.getProperty("LocationList", ""));
        record.put("Inferred", e.getProperty("Inferred", false).toString());
        record.put("InferSourceList", e.getProperty("InferSourceList", ""));
        return record;
    }

    @Override
    protected Stream<DependencyEdge> streamElements(Project project, Version version) {
        // Edges are read from the version's dependency graph.
        return (Stream<DependencyEdge>) version.getDependencyGraph().getDependencyEdges().stream();
    }

    @Override
    protected String getToEntry(DependencyEdge e) {
        return e.getDependedUpon().getName();
    }

    @Override
    protected String getFromEntry(DependencyEdge e) {
        return e.getDependant().getName();
    }
}
