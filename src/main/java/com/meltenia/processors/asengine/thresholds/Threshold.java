/*
 * Holds one threshold level for a metric: a benchmark and a percentile fixed at construction, and
 * a system value that stays null until setSystem assigns it.
 */
package com.meltenia.processors.asengine.thresholds;

public class Threshold<T extends Number> {
    private Level level;
    private T benchmark;
    private T system;
    private T percentile;

    public Threshold(Level level, T benchmark, T percentile) {
        this.level = level;
        this.benchmark = benchmark;
        this.percentile = percentile;
    }

    public T getBenchmark() {
        return this.benchmark;
    }

    public T getSystem() {
        return this.system;
    }

    public T getPercentile() {
        return this.percentile;
    }

    public Level getLevel() {
        return this.level;
    }

    public void setSystem(T system) {
        this.system = system;
    }

    /**
     * Each constant's string is the same as its own name, so toString output can be read back with
     * Level.valueOf.
     */
    public enum Level {
        LOW("LOW"),
        LOW_MEDIUM("LOW_MEDIUM"),
        MEDIUM("MEDIUM"),
        MEDIUM_HIGH("MEDIUM_HIGH"),
        HIGH("HIGH"),
        VERY_HIGH("VERY_HIGH");

        private final String name;

        private Level(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
