/*
 * Unchecked exception raised when an algorithm lookup by name fails; its message names the
 * requested type when one is given.
 */
package com.meltenia.algorithms;

public class AlgorithmNotFoundException extends RuntimeException {
    public AlgorithmNotFoundException(String name) {
        super(String.format("Cannot find the algorithm with the given name '%s' and no given type.", name));
    }

    public AlgorithmNotFoundException(String name, MelteniaStrategyAlgorithm.Type type) {
        super(String.format("Cannot find the algorithm with the given name '%s' and type '%s'.", name, type.name()));
    }
}
