/*
 * Holds one hunk's edit type and its line range in the old file (A) and new file (B), each as a
 * start and an end whose difference is the line count. The setters reject a start past its end;
 * equality and hashing cover the type and all four numbers.
 */
package com.meltenia.data.vcs.diff;

import java.util.Objects;

public class Edit {
    private ChangeType.EditType type;
    /**
     * All four stay 0 until a setter runs; DiffChangeHunk.toEdit sets both ranges.
     */
    private int lineNumberStartA,
            lineNumberEndA,
    lineNumberStartB,
    lineNumberEndB;

    public void setStartEndA(final int lineNumberStartA, final int lineNumberEndA) {
        // Equal start and end is allowed and is an empty range, e.g. the A side of a pure insert.
        if (lineNumberStartA > lineNumberEndA) {
            throw new IllegalArgumentException("Line number start should be less or equal to line number end.");
        }

        this.lineNumberStartA = lineNumberStartA;
        this.lineNumberEndA = lineNumberEndA;
    }

    public void setStartEndB(final int lineNumberStartB, final int lineNumberEndB) {
        if (lineNumberStartB > lineNumberEndB) {
            throw new IllegalArgumentException("Line number start should be less or equal to line number end.");
        }

        this.lineNumberStartB = lineNumberStartB;
        this.lineNumberEndB = lineNumberEndB;
    }

    public void setType(final ChangeType.EditType type) {
        this.type = type;
    }

    public ChangeType.EditType getType() {
        return this.type;
    }

    public int getLineNumberStartA() {
        return this.lineNumberStartA;
    }

    public int getLineNumberEndA() {
        return this.lineNumberEndA;
    }

    /**
     * E.g. start 13, end 15 gives 2.
     */
    public int countLinesA() {
        return this.lineNumberEndA - this.lineNumberStartA;
    }

    public int countLinesB() {
        return this.lineNumberEndB- this.lineNumberStartB;
    }

    public int getLineNumberStartB() {
        return this.lineNumberStartB;
    }

    public int getLineNumberEndB() {
        return this.lineNumberEndB;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        final Edit edit = (Edit) o;
        return this.lineNumberStartA == edit.lineNumberStartA && this.lineNumberEndA == edit.lineNumberEndA && this.lineNumberStartB == edit.lineNumberStartB && this.lineNumberEndB == edit.lineNumberEndB && this.type == edit.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.lineNumberStartA, this.lineNumberEndA, this.lineNumberStartB, this.lineNumberEndB);
    }
}
