package com.meltenia.lsp.model;

import java.util.List;

/**
 * A call to a symbol: the calling item and the ranges of the calls inside it.
 */
public class CallHierarchyIncomingCall {

    private final CallHierarchyItem from;
    private final List<Range> fromRanges;

    public CallHierarchyIncomingCall(CallHierarchyItem from, List<Range> fromRanges) {
        this.from = from;
        this.fromRanges = fromRanges;
    }

    public CallHierarchyItem getFrom() {
        return from;
    }

    public List<Range> getFromRanges() {
        return fromRanges;
    }
}
