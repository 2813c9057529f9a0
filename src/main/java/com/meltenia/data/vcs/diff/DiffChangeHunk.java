/*
 * Turns one hunk of diff text, from its "@@" header through its lines, into an Edit with a type
 * and line ranges in the old (A) and new (B) file. The type comes from counting "+" and "-" lines;
 * each range starts at the header's start line moved past the leading context.
 */
package com.meltenia.data.vcs.diff;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public record DiffChangeHunk(String diffHunk) {
    /**
     * Captures the text between "@@ " and " @@", e.g. "-10,7 +10,8".
     */
    private final static Pattern editRangePattern = Pattern.compile("(?<=@@\\s).+?(?=\\s@@)", Pattern.MULTILINE);
    private final static Pattern lineAdditionPattern = Pattern.compile("^\\+.*$", Pattern.MULTILINE);
    private final static Pattern lineDeletionPattern = Pattern.compile("^-.*$", Pattern.MULTILINE);

    public Edit toEdit() {
        final Edit e = new Edit();

        e.setType(getEditType());

        //Line numbers
        final String range = getEditRange();
        // "-10,7 +10,8" splits to [10, 7, 10, 8] and "-1 +1" to [1, 1]; one side may lack its
        // count, as in "-0,0 +1". The new start is the number after '+'.
        final String[] split = Arrays.stream(range.split("[-+,]")).filter(Predicate.not(String::isBlank)).map(String::trim).toArray(String[]::new);

        assert split.length >= 2 && split.length <= 4;

        final int lineOld = Integer.parseInt(split[0]),
                lineNew = Integer.parseInt(range.substring(range.indexOf('+') + 1).split(",")[0].trim());

        // Context lines before the change: 3 if start line is > 1, 2 if start = 1, 0 if 0 lines
        int context = lineOld == 1 ? 2 : 3;
        context = lineOld == 0 ? 0 : context;

        // For "-10,7 +10,8" with one line removed and one added: context is 3, so A runs 13 to 14
        // and B 13 to 14.
        final int lineNumberStartA = lineOld + context,
                lineNumberStartB = lineNew + context;

        e.setStartEndA(lineNumberStartA, lineNumberStartA + (int) countDeleted());
        e.setStartEndB(lineNumberStartB, lineNumberStartB + (int) countAdded());

        return e;
    }

    public String getEditRange() {
        // Returns one header's range, or an empty string when the text has none.
        return editRangePattern.matcher(diffHunk).results().map(r-> diffHunk.substring(r.start(), r.end())).findAny().orElse("");
    }

    private ChangeType.EditType getEditType() {
        // Both kinds of line make REPLACE, one kind INSERT or DELETE, and neither EMPTY.
        final boolean hasAddition = countAdded() > 0L,
                hasDeletion = countDeleted() > 0L;
        ChangeType.EditType et;
        if (hasAddition && hasDeletion) et = ChangeType.EditType.REPLACE;
        else if (hasAddition) et = ChangeType.EditType.INSERT;
        else if (hasDeletion) et = ChangeType.EditType.DELETE;
        else et = ChangeType.EditType.EMPTY;
        return et;
    }

    public long countAdded() {
        return lineAdditionPattern.matcher(this.diffHunk).results().count();
    }

    public long countDeleted() {
        return lineDeletionPattern.matcher(this.diffHunk).results().count();
    }

}
