package com.meltenia.lsp.model;

import java.util.Objects;

/**
 * A range in a text document between a start and an end {@link Position}, as in LSP.
 */
public class Range {

    private static final Range INFINITE = new Range(new Position(0, 0), new Position(Integer.MAX_VALUE, Integer.MAX_VALUE));

    private final Position start;
    private final Position end;

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return The range from (0,0) to ({@link Integer#MAX_VALUE}, {@link Integer#MAX_VALUE}), which contains any other.
     */
    public static Range getInfiniteRange() {
        return INFINITE;
    }

    public Position getStart() {
        return start;
    }

    public Position getEnd() {
        return end;
    }

    /**
     * Whether the specified range lies within this one, bounds included.
     */
    public boolean contains(Range other) {
        return start.isBeforeOrEqual(other.start) && other.end.isBeforeOrEqual(end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Range that = (Range) o;
        return start.equals(that.start) && end.equals(that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "[" + start + "-" + end + "]";
    }
}
