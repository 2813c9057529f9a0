package com.meltenia.lsp.model;

import java.util.Objects;

/**
 * A zero-based line and character position in a text document, as in LSP.
 */
public class Position {

    private final int line;
    private final int character;

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }

    public int getLine() {
        return line;
    }

    public int getCharacter() {
        return character;
    }

    /**
     * Whether this position comes before or is equal to the specified one.
     */
    boolean isBeforeOrEqual(Position other) {
        return line < other.line || (line == other.line && character <= other.character);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Position that = (Position) o;
        return line == that.line && character == that.character;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, character);
    }

    @Override
    public String toString() {
        return line + ":" + character;
    }
}
