/*
 * Gives persisted entities one shared accessor for their Long identifier.
 */
package com.meltenia.data.project;

public interface IdEntity {
    public Long getId();
}
