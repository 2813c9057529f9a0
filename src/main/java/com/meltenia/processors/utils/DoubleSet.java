/*
 * Wraps an array of doubles with its minimum, maximum and a map from each value to its position,
 * so that indexOf can turn any number into the position of the nearest stored value. The static
 * factory removes duplicates and sorts ascending before wrapping.
 */
package com.meltenia.processors.utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Provides some utilities to manage double arrays.
 */
public class DoubleSet implements Serializable {

    public final double[] values;
    /**
     * A value that occurs several times maps to its last position, because later puts overwrite
     * earlier ones.
     */
    protected final Map<Double, Integer> index;
    public final double min;
    public final double max;
    public DoubleSet(double[] values) {
        this.values = values;
        // An empty array gives 0 for both min and max.
        this.min = Arrays.stream(values).min().orElse(0);
        this.max = Arrays.stream(values).max().orElse(0);
        this.index = new HashMap<>();
        for (int i = 0; i < values.length; ++i) {
            this.index.put(values[i], i);
        }
    }
    public int size() {
        return values.length;
    }
    public double valueOf(int index) {
        return values[index];
    }
    public int indexOf(double x) {
        double closestKey = getClosestKey(x);
        return this.index.get(closestKey);
    }
    /**
     * Linear scan that keeps the key with the smallest absolute distance, e.g. keys 1.0, 2.0, 4.0
     * and k = 2.9 give distances 1.9, 0.9, 1.1, so 2.0. With a NaN input no distance is smaller
     * than MAX_VALUE, so the smallest key is returned.
     */
    public double getClosestKey(final double k) {
        double closestKey = index.keySet().stream().mapToDouble(d -> d).min().orElse(0);
        double minKeyDiff = Double.MAX_VALUE;
        double keyDiff;
        for (Double key : index.keySet()) {
            keyDiff = Math.abs(key - k);
            if (keyDiff < minKeyDiff) {
                closestKey = key;
                minKeyDiff = keyDiff;
            }
        }
        return closestKey;
    }
    /**
     * For example, {3, 1, 3} becomes values {1, 3}, so positions follow ascending order.
     */
    public static DoubleSet of(double[] y) {
        HashSet<Double> set = new HashSet<>(y.length);
        for (double x : y) {
            set.add(x);
        }
        double[] values = new double[set.size()];
        int index = 0;
        for (Double i : set) {
            values[index++] = i;
        }
        Arrays.sort(values);
        return new DoubleSet(values);
    }

}
