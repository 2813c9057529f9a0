/*
 * Reads one file's section of SVN-style diff output, starting at its "Index: " line. Old and new
 * names come from the "---" and "+++" headers, new or deleted status from "(nonexistent)" markers
 * on them, and the text between "@@" lines becomes Edits through DiffChangeHunk. toBlob combines
 * names and markers into the file's change type.
 */
package com.meltenia.data.vcs.diff;

import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public record DiffFile(String fileDiffText) {
    private final static Pattern indexPattern = Pattern.compile("(?<=^Index: ).*?$", Pattern.MULTILINE);

    /**
     * A file is new when its old side (---) is marked (nonexistent), deleted when its new side
     * (+++) is.
     */
    private final static Pattern isNewFilePattern = Pattern.compile("^--- .+?\\s\\(nonexistent\\)$", Pattern.MULTILINE),
            isDeletedFilePattern = Pattern.compile("^\\+{3} .+\\s\\(nonexistent\\)$", Pattern.MULTILINE);

    /**
     * A name ends at the tab before the revision, so a path may contain spaces.
     */
    private final static Pattern oldNamePattern = Pattern.compile("(?<=-{3}\\s).+?(?=\\t)", Pattern.MULTILINE),
            newNamePattern = Pattern.compile("(?<=\\+{3}\\s).+?(?=\\t)", Pattern.MULTILINE);

    /**
     * A hunk runs from "@@" up to the next line that starts with "@@" or "Index: "; DOTALL lets it
     * span lines.
     */
    private final static Pattern extendedEditRangePattern = Pattern.compile("@@.*?(?=^(@@|Index: ))",  Pattern.MULTILINE | Pattern.DOTALL);


    public boolean isNewFile() {
        return isNewFilePattern.matcher(this.fileDiffText).results().findAny().isPresent();
    }

    public boolean isDeletedFile() {
        return isDeletedFilePattern.matcher(this.fileDiffText).results().findAny().isPresent();
    }

    public boolean isModify() {
        return !isDeletedFile() && !isNewFile();
    }

    public String getNewName() {
        // A section without a "+++ " header (a binary file) falls back to the "Index: " path;
        // getOldName does the same for "--- ".
        return newNamePattern.matcher(this.fileDiffText).results().findFirst()
                .map(r -> this.fileDiffText.substring(r.start(), r.end()))
                .orElseGet(this::getIndexPath);
    }

    public String getOldName() {
        return oldNamePattern.matcher(this.fileDiffText).results().findFirst()
                .map(r -> this.fileDiffText.substring(r.start(), r.end()))
                .orElseGet(this::getIndexPath);
    }

    public String getIndexPath() {
        // Throws NoSuchElementException when the section has no "Index: " line, which also reaches
        // getNewName and getOldName when their header is missing.
        return indexPattern.matcher(this.fileDiffText).results().map(r -> this.fileDiffText.substring(r.start(), r.end())).findFirst()
                .orElseThrow();
    }

    public Edit[] getEdits() {
        // The appended "Index: " gives the last hunk a line to stop before; without it the
        // lookahead finds no end and the last hunk is dropped.
        final String fileDiffTextPadded = this.fileDiffText.trim() + "\nIndex: ";
        return extendedEditRangePattern
                .matcher(fileDiffTextPadded)
                .results()
                .map(r -> fileDiffTextPadded.substring(r.start(), r.end()))
                .filter(Predicate.not(String::isBlank))
                .map(DiffChangeHunk::new)
                .map(DiffChangeHunk::toEdit)
                .toArray(Edit[]::new);

    }

    public Blob toBlob() {
        final Blob b = new Blob();

        b.setOldName(Paths.get(this.getOldName()));
        b.setNewName(Paths.get(this.getNewName()));

        ChangeType ct;

        // A section marked both new and deleted throws.
        if (isModify()) ct = ChangeType.MODIFY;
        else if (isNewFile() && !isDeletedFile()) ct = ChangeType.ADD;
        else if (isDeletedFile() && !isNewFile() ) ct = ChangeType.DELETE;
        else throw new IllegalStateException("Cannot parse blob from this hunk: \n" +this.fileDiffText);

        // Differing names turn any type into RENAME, even an added or deleted one.
        if (!b.getNewName().equals(b.getOldName())) ct = ChangeType.RENAME;

        b.setChangeType(ct);

        return b;
    }







}
