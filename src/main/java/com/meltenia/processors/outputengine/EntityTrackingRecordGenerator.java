/*
 * Turns each entity of the project's temporal graph into one record: the vertex columns from the
 * parent generator plus version and tracking columns taken from the entity's instants. Those
 * version columns come per instant rather than from the version passed in, so the base class is
 * told not to add its own version headers. The lastObject property is dropped along with the
 * inherited exclusions.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.temporal.EntityNode;
import com.meltenia.data.graphs.temporal.HasInstantEdge;
import com.meltenia.data.graphs.temporal.InstantNode;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Generates value records for the entities of the temporal (entity tracking) graph
 */
public class EntityTrackingRecordGenerator extends VertexRecordGenerator<EntityNode<?>> {
    private static final String ENTITY_ID_IN_VERSION = "entityIdInVersion";
    private static final String SIMILARITY_SCORE = "similarityScore";
    private static final String ENTITY_AGE = "entityAge";
    private static final String ENTITY_TYPE = "entityType";
    private static final String VERSION_DATE = "versionDate";
    private static final String VERSION_INDEX = "versionIndex";
    private static final String VERSION_ID = "versionId";


    public EntityTrackingRecordGenerator() {
        // false keeps the base class from prepending versionId, versionIndex and versionDate,
        // which share names with this class's own columns.
        super(false);
    }

    @Override
    protected List<String> generateHeader(Project project, Version version) {
        List<String> header = super.generateHeader(project, version);
        header.add(VERSION_ID);
        header.add(VERSION_DATE);
        header.add(VERSION_INDEX);
        header.add(ENTITY_ID_IN_VERSION);
        header.add(ENTITY_AGE);
        header.add(SIMILARITY_SCORE);
        return header;
    }

    @Override
    protected List<String> getExcludedHeaders() {
        return Stream.concat(Stream.of("lastObject"), super.getExcludedHeaders().stream())
                .toList();
    }

    @Override
    protected Map<String, String> generateRecord(Project project, Version version, EntityNode<?> e) {
        // Gives the parent generator a non-null version when the project-level call passes none.
        version = version == null ? new Version("", 0L, "") : version;
        Map<String, String> record = super.generateRecord(project, version, e);
        List<? extends InstantNode> instants = e.getAllInstantsSorted();
        long ageCounter = 1;
        // Each pass overwrites the same keys, so the record ends with the last sorted instant's
        // values and entityAge equal to the instant count, e.g. three instants give entityAge 3;
        // with no instants these columns stay unset.
        for (InstantNode instant : instants) {
            record.put(ENTITY_ID_IN_VERSION, instant.getObjectIdInVersion().toString());
            record.put(ENTITY_AGE, String.valueOf(ageCounter++));
            record.put(SIMILARITY_SCORE, String.valueOf(instant.getSimilarityScore()));

            HasInstantEdge instantEdge = instant.getInstantEdge();
            record.put(VERSION_ID, instantEdge.getVersionId());
            record.put(VERSION_DATE, instantEdge.getVersionDate());
            record.put(VERSION_INDEX, String.valueOf(instantEdge.getVersionIndex()));

        }
        return record;
    }

    @Override
    protected Stream<EntityNode<?>> streamElements(Project project, Version version) {
        return (Stream<EntityNode<?>>) (Stream) project.getTemporalGraph().getAllEntities().stream();
    }


}
