package com.meltenia.data.conf;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

/**
 * Exception thrown when an algorithm name is not valid (or does not exist)
 */
public class InvalidAlgorithmNameException extends RuntimeException {
    /**
     * Exception thrown when an algorithm name is not valid
     *
     * @param name the invalid name of the algorithm
     * @param type the type of the algorithm
     */
    public InvalidAlgorithmNameException(String name, MelteniaStrategyAlgorithm.Type type) {
        // The message names both the name and the expected type, because an existing name of
        // another type is rejected too.
        super(String.format("Algorithm name '%s' does not exist or is not of the required type '%s'.", name, type));
    }
}
