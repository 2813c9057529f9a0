/*
 * Splits full diff output into per-file sections and collects each section's blob and edits into
 * one DiffSummary.
 */
package com.meltenia.data.vcs.diff;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiffOutputParser {
    /**
     * A section runs from "Index:" past a separator of 67 '=' characters up to the next line
     * starting with "Index:" and whitespace.
     */
    private final static Pattern fileDiffPattern = Pattern.compile("Index:.*?={67}.*?(?=^Index:\\s)",  Pattern.MULTILINE | Pattern.DOTALL);


    public DiffSummary parseDiff(final String diffOutput) {

        final DiffSummary summary = new DiffSummary();

        final DiffFile[] fileDiffs = parseFileDiffs(diffOutput);

        for (final DiffFile fileDiff: fileDiffs) {
            final Blob blob = fileDiff.toBlob();

            // Blobs enter the summary only through put, so a file section without hunks leaves no
            // trace.
            for (final Edit edit: fileDiff.getEdits()) {
                summary.put(blob, edit);
            }
        }

        return summary;
    }

    public DiffFile[] parseFileDiffs(String diffOutput) {
        assert diffOutput != null;

        // Blank output gets no padding and matches nothing, giving an empty array; otherwise the
        // appended "Index: " bounds the last file's section.
        if (!diffOutput.isBlank()) {
            diffOutput = diffOutput.trim() + "\nIndex: ";
        }

        final String diffOutputPadded = diffOutput;

        final Matcher matcher = fileDiffPattern.matcher(diffOutputPadded);
        return matcher
                .results()
                .map(r -> diffOutputPadded.substring(r.start(), r.end()))
                .filter(Predicate.not(String::isBlank))
                .map(DiffFile::new)
                .toArray(DiffFile[]::new);
    }

}
