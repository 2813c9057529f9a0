package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.AbstractElementFrame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds CSV-style records for elements of type T. The header is computed on the first generate
 * call that finds elements and reused for every later call, so all entries from one generator
 * share the same columns.
 */
public abstract class AbstractRecordGenerator<T extends AbstractElementFrame> implements OutputGenerator {
    public static final String VERSION_ID_HEADER = "versionId";
    public static final String VERSION_INDEX_HEADER = "versionIndex";
    public static final String VERSION_DATE_HEADER = "versionDate";
    public static final String PROJECT_HEADER = "project";

    private final boolean appendVersionHeaders;

    public AbstractRecordGenerator() {
        this(true);
    }

    public AbstractRecordGenerator(boolean appendVersionHeaders) {
        this.appendVersionHeaders = appendVersionHeaders;
    }


    /**
     * Built lazily by generate. It stays null until then, so getHeader and newRecord only work
     * once generate has run.
     */
    private List<String> header = null;


    @Override
    public OutputEntry generate(Project project, Version version) {
        // The header is built once elements are found. Later versions whose elements have other
        // property keys still get the first header's columns.
        boolean newHeader = header == null;
        if (newHeader) {
            header = generateHeader(project, version);
            // Exclusions are applied to the subclass header too, before sorting, so subclass-added
            // columns end up sorted among the property keys.
            header.removeAll(getExcludedHeaders());
            // Sorting makes the column order independent of property key iteration order.
            header.sort(Comparator.naturalOrder());

            //version id and index headers, to distinguish different versions within the same file
            if (appendVersionHeaders) {
                // These are inserted after sorting so they stay in front.
                header.add(0, VERSION_ID_HEADER);
                header.add(1, VERSION_INDEX_HEADER);
                header.add(2, VERSION_DATE_HEADER);
            }

            // Inserted last at index 0, giving the order: project, versionId, versionIndex,
            // versionDate, then the sorted names.
            header.add(0, PROJECT_HEADER);
        }
        // Records are built after the header because subclass generateRecord implementations read
        // getHeader().
        List<Map<String, String>> records = streamElements(project, version).map(e -> generateRecord(project, version, e)).collect(Collectors.toList());

        records.forEach(r -> {
            r.put("project", project.getName());

            // With a null version the three version columns are left out of the record.
            if (appendVersionHeaders && version != null) {
                r.put(VERSION_ID_HEADER, version.getVersionId());
                r.put(VERSION_INDEX_HEADER, String.valueOf(version.getVersionIndex()));
                r.put(VERSION_DATE_HEADER, version.getVersionDate());
            }

        });

        OutputEntry entry = new OutputEntry(header, records);
        // A header built from no element lacks the property columns, so it is built again next time.
        if (newHeader && records.isEmpty()) {
            header = null;
        }
        return entry;
    }

    /**
     * Columns come from the property keys of one arbitrary element. An empty stream gives an empty
     * list. It must return a mutable list, because generate and subclasses modify it.
     */
    protected List<String> generateHeader(Project project, Version version) {
        return streamElements(project, version).findAny()
                .map(e -> new ArrayList<>(e.getPropertyKeys()))
                .orElseGet(ArrayList::new);
    }

    protected List<String> getExcludedHeaders() {
        return List.of("ferma_type", "index");
    }

    protected abstract Map<String, String> generateRecord(Project project, Version version, T element);


    protected abstract Stream<T> streamElements(Project project, Version version);


    public List<String> getHeader() {
        return header;
    }

    /**
     * Capacity is header size plus 2 with load factor 1. This needs the header to be built
     * already, that is, a call from within generate.
     */
    protected Map<String, String> newRecord() {
        return new HashMap<>(getHeader().size() + 2, 1F);
    }


}
