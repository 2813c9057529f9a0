package com.meltenia.lsp.model;

/**
 * The caller side of a {@link CallHierarchyIncomingCall}: the document and the selection range of the calling symbol.
 */
public class CallHierarchyItem {

    private final String uri;
    private final Range selectionRange;

    public CallHierarchyItem(String uri, Range selectionRange) {
        this.uri = uri;
        this.selectionRange = selectionRange;
    }

    public String getUri() {
        return uri;
    }

    public Range getSelectionRange() {
        return selectionRange;
    }
}
