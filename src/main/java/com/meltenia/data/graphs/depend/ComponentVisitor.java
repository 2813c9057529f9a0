/*
 * Double-dispatch visitor over the three component kinds, each returning T.
 */
package com.meltenia.data.graphs.depend;

public interface ComponentVisitor<T> {
    T visit(Container c);
    T visit(Unit u);
    T visit(Function f);
}
