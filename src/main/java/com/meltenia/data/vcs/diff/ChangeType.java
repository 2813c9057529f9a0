/*
 * Kinds of whole-file change in a diff, and the nested kinds of change a single hunk makes.
 */
package com.meltenia.data.vcs.diff;

public enum ChangeType {
    ADD,
    MODIFY,
    DELETE,
    COPY,
    RENAME;

    public enum EditType {
        INSERT,
        DELETE,
        REPLACE,
        EMPTY
    }
}
