package com.meltenia.utils.text;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/**
 * The Jaro-Winkler similarity of two strings: 1.0 for equal strings, 0.0 for strings with nothing
 * in common.
 */
public class JaroWinklerDistance {
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    public double apply(String left, String right) {
        return similarity.apply(left, right);
    }
}
