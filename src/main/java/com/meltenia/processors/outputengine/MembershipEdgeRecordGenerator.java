/*
 * Turns each membership edge of a version's dependency graph into a record: from is the parent's
 * name, to is the member's name, and two extra columns hold the real file paths of the member and
 * the parent.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.depend.MembershipEdge;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class MembershipEdgeRecordGenerator extends EdgeRecordGenerator<MembershipEdge> {

    private static final String CHILD_FILE_PATH_REAL = "childFilePathReal";
    private static final String PARENT_FILE_PATH_REAL = "parentFilePathReal";

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        List<String> header = super.generateHeader(project, version);
        // Both columns are added after the edge columns, then sorted into place with the rest by
        // the base class.
        header.add(CHILD_FILE_PATH_REAL);
        header.add(PARENT_FILE_PATH_REAL);
        return header;
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, MembershipEdge e) {
        Map<String, String> record = super.generateRecord(project, version, e);
        // Child means the edge's member and parent its parent, matching the to and from columns.
        record.put(CHILD_FILE_PATH_REAL, e.getMember().getRealFilePath());
        record.put(PARENT_FILE_PATH_REAL, e.getParent().getRealFilePath());
        return record;
    }

    @Override
    protected Stream<MembershipEdge> streamElements(Project project, Version version) {
        return (Stream<MembershipEdge>) version.getDependencyGraph().getMembershipEdges().stream();
    }

    @Override
    protected String getToEntry(MembershipEdge e) {
        return e.getMember().getName();
    }

    @Override
    protected String getFromEntry(MembershipEdge e) {
        return e.getParent().getName();
    }
}
