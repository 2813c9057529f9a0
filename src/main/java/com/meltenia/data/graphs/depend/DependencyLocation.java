package com.meltenia.data.graphs.depend;

import org.jetbrains.annotations.NotNull;

public class DependencyLocation implements Comparable<DependencyLocation> {
    private static final String ENCODING_DELIMITER = "#";
    private final DependencySourceType sourceType;
    private final SourceLocation location;

    public DependencyLocation(DependencySourceType sourceType, int line, int endLine, int columnStart, int columnEnd) {
        this.sourceType = sourceType;
        this.location = new SourceLocation(line, endLine, columnStart, columnEnd);
    }

    public DependencySourceType getSourceType() {
        return sourceType;
    }

    public int getLine() {
        return location.line();
    }

    public int getEndLine() {
        return location.endLine();
    }

    public int getColumn() {
        return location.column();
    }

    public int getColumnEnd() {
        return location.columnEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DependencyLocation that = (DependencyLocation) o;
        return location.equals(that.location) && sourceType == that.sourceType;
    }

    @Override
    public int hashCode() {
        // Tolerates a null sourceType, in line with equals, which compares types by identity.
        int result = sourceType != null ? sourceType.hashCode() : 0;
        result = 31 * result + location.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s|L%d:%d|C%d:%d",
                sourceType,
                location.line(),
                location.endLine(),
                location.column(),
                location.columnEnd());
    }

    /**
     * Fields are written in the order type, line, end line, column, end column, and
     * fromEncodedString reads them back in that order.
     */
    public String encodeToString() {
        return String.join(ENCODING_DELIMITER,
                sourceType.toString(),
                String.valueOf(location.line()),
                String.valueOf(location.endLine()),
                String.valueOf(location.column()),
                String.valueOf(location.columnEnd()));
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown type name, and parseInt throws
     * NumberFormatException for a non-numeric field. The length assert runs only with assertions
     * enabled; otherwise, with too few fields, the array index throws instead.
     */
    public static DependencyLocation fromEncodedString(String encodedString) {
        String[] split = encodedString.split(ENCODING_DELIMITER);
        assert split.length == 5;
        return new DependencyLocation(
                DependencySourceType.valueOf(split[0]),
                Integer.parseInt(split[1]),
                Integer.parseInt(split[2]),
                Integer.parseInt(split[3]),
                Integer.parseInt(split[4]));
    }

    /**
     * Orders by position alone, using SourceLocation's line, then column, then end column; the
     * source type does not take part.
     */
    @Override
    public int compareTo(@NotNull DependencyLocation o) {
        return location.compareTo(o.location);
    }

    public DependencyLocation asType(DependencySourceType newSourceType) {
        return new DependencyLocation(newSourceType,
                location.line(),
                location.endLine(),
                location.column(),
                location.columnEnd());
    }
}
