/*
 * Keeps a grid of sets addressed by a row label and then a column label; the constructor creates
 * every row and column combination as an empty cell. Reads and writes go through doIfPresent,
 * which hands the action a fresh empty set for a label pair that was never created. So counts for
 * unknown labels are 0, and an add to an unknown cell leaves the table unchanged. Totals and
 * ratios are computed on demand from the cell sizes.
 */
package com.meltenia.processors.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Provide common interfaces to operate on contingency tables.
 * @param <T> the type of the elements stored in each cell
 */
public class ContingencyTable<T> {
    /**
     * Cells are sets, so adding the same element twice to one cell is counted once.
     */
    private final Map<String, Map<String, Set<T>>> table;
    public ContingencyTable(String[] rows, String[] cols) {
        // These checks run only when the JVM has assertions enabled; otherwise empty label arrays
        // give an empty table.
        assert rows.length > 0;
        assert cols.length > 0;
        this.table = new HashMap<>();
        for (String row : rows) {
            // computeIfAbsent merges repeated row or column labels into a single row or cell.
            Map<String, Set<T>> m = table.computeIfAbsent(row, k -> new HashMap<>());
            for (String col : cols) {
                m.computeIfAbsent(col, k -> new HashSet<>());
            }
        }
    }

    public boolean add(String row, String col, T e) {
        return doIfPresent(row, col, set -> set.add(e));
    }

    public long count(String row, String col) {
        return doIfPresent(row, col, set -> (long) set.size());
    }

    public long rowTotal(String row) {
        if (table.containsKey(row)) {
            return table.get(row).values().stream().mapToLong(Set::size).sum();
        }
        return 0;
    }

    public long colTotal(String col) {
        return table.values().stream().filter(m -> m.containsKey(col)).mapToLong(m -> m.get(col).size()).sum();
    }
    /**
     * Share of the row total held by this cell, e.g. a count of 2 in a row totalling 8 gives 0.25;
     * a row total of 0 gives 0 / 0.0, which is NaN.
     */
    public double rowRatio(String row, String col) {
        return count(row, col) / (double) rowTotal(row);
    }
    public double colRatio(String row, String col) {
        return count(row, col) / (double) colTotal(col);
    }

    public long nRows() {
        return table.size();
    }

    public long nCols() {
        // Reads only the first row's column count, which matches every row because the constructor
        // gives all rows the same columns.
        return table.values().stream().findFirst().map(Map::size).orElse(0);
    }

    public Set<String> rows() {
        return table.keySet();
    }

    public Set<String> cols() {
        return table.values().stream().flatMap(m -> m.keySet().stream()).collect(Collectors.toSet());
    }

    /**
     * Takes the column before the row, unlike the other methods, and returns the cell's own set
     * for an existing cell.
     */
    public Set<T> get(String col, String row) {
        return doIfPresent(row, col, set -> set);
    }

    public boolean isEmpty() {
        return table.values().stream().flatMap(m -> m.values().stream()).allMatch(Set::isEmpty);
    }

    public <R> R doIfPresent(String row, String col, Function<Set<T>, R> action) {
        if (table.containsKey(row)) {
            Map<String, Set<T>> m = table.get(row);
            if (m.containsKey(col)) {
                return action.apply(m.get(col));
            }
        }
        return action.apply(new HashSet<>());
    }
}
