package com.meltenia.processors.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The empirical cumulative distribution of a set of samples: the benchmark values of the
 * technical-debt index per KLOC of other projects.
 */
public class EmpiricalDistribution {
    private static final String BENCHMARK_RESOURCE = "td-index-per-kloc-benchmark.txt";

    private final double[] samples;

    public EmpiricalDistribution(double[] samples) {
        this.samples = samples.clone();
        Arrays.sort(this.samples);
    }

    /**
     * Loads the benchmark samples, one number a line, from the resources.
     */
    public static EmpiricalDistribution loadFromResources() throws IOException {
        try (InputStream is = EmpiricalDistribution.class.getClassLoader().getResourceAsStream(BENCHMARK_RESOURCE)) {
            if (is == null)
                throw new IOException("Resource not found: " + BENCHMARK_RESOURCE);
            return new EmpiricalDistribution(new String(is.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim).filter(l -> !l.isEmpty()).mapToDouble(Double::parseDouble).toArray());
        }
    }

    /**
     * A distribution without samples, whose cdf is always 0.
     */
    public static EmpiricalDistribution empty() {
        return new EmpiricalDistribution(new double[0]);
    }

    /**
     * The share of samples that are lower than or equal to x.
     */
    public double cdf(double x) {
        if (samples.length == 0)
            return 0;
        int count = 0;
        while (count < samples.length && samples[count] <= x)
            count++;
        return (double) count / samples.length;
    }
}
