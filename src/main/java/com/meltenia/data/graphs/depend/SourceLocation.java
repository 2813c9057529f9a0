/*
 * Holds a span in a source file with a "#"-joined text form in field order line, end line, column,
 * end column. For example "3#5#7#9", which fromEncodedString parses back.
 */
package com.meltenia.data.graphs.depend;

import org.jetbrains.annotations.NotNull;

public record SourceLocation(int line, int endLine, int column, int columnEnd) implements Comparable<SourceLocation> {
    private static final String ENCODING_DELIMITER = "#";

    public static SourceLocation fromEncodedString(String encodedString) {
        String[] split = encodedString.split(ENCODING_DELIMITER);
        assert split.length == 4;
        return new SourceLocation(
                Integer.parseInt(split[0]),
                Integer.parseInt(split[1]),
                Integer.parseInt(split[2]),
                Integer.parseInt(split[3]));
    }

    /**
     * Orders by start line, then start column, then end column. The end line is not compared, so
     * two spans that differ only in it compare as 0.
     */
    @Override
    public int compareTo(@NotNull SourceLocation o) {
        if (line < o.line) {
            return -1;
        } else if (line > o.line) {
            return 1;
        } else if (column < o.column) {
            return -1;
        } else if (column > o.column) {
            return 1;
        } else if (columnEnd < o.columnEnd) {
            return -1;
        } else if (columnEnd > o.columnEnd) {
            return 1;
        } else {
            return 0;
        }
    }

    public String encodeToString() {
        return String.join(ENCODING_DELIMITER,
                String.valueOf(line),
                String.valueOf(endLine),
                String.valueOf(column),
                String.valueOf(columnEnd));
    }

    /**
     * Spans from line and column 0 up to Integer.MAX_VALUE for both end fields.
     */
    public static SourceLocation any(){
        return new SourceLocation(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }


    public long lines() {
        return endLine - line;
    }
}
