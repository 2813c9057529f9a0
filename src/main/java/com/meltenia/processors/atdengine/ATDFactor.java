package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

interface ATDFactor<T> extends MelteniaAlgorithm {
    /**
     * Interface fields are implicitly static and final, so every factor shares this one logger.
     */
    Logger logger = LogManager.getLogger();

    /**
     * Calculate the required value for the given smell
     *
     * @param smell the smell to calculate
     * @return the calculated value
     */
    T calculate(ArchitecturalSmell smell);

    /**
     * For each smell calculate the required value
     *
     * @param smells list of smells to calculate
     * @return a list of the same size of the input smells containing the required value for each smell
     */
    default List<T> calculate(List<? extends ArchitecturalSmell> smells) {
        logger.info("Calculating '{}'", getAlgorithmName());
        // Results keep the input order, one per smell; an empty input gives an empty, unmodifiable
        // list.
        return smells.stream().map(this::calculate).toList();
    }

    /**
     * Save the given value in the given smells as a property with key {@link this#getAlgorithmName()}
     *
     * @param t     value to save
     * @param smell smell in which to save the property
     */
    default void saveToSmell(T t, ArchitecturalSmell smell) {
        // The key is the algorithm name, so saving the same factor twice on one smell overwrites
        // the earlier value.
        smell.setProperty(this.getAlgorithmName(), t);
    }

    /**
     * Calculate and store the value as a property {@link this#getAlgorithmName()} for the given smell
     *
     * @param smell the smell to calculate and save
     * @return the calculated value
     */
    default T calculateAndSave(ArchitecturalSmell smell) {
        T result = calculate(smell);
        saveToSmell(result, smell);
        return result;
    }

    /**
     * For each smell calculate and store they value as a property {@link this#getAlgorithmName()}
     *
     * @param smells list of smells to calculate and save
     * @return a list containing the calculated values
     */
    default List<T> calculateAndSave(List<? extends ArchitecturalSmell> smells) {
        logger.info("Calculating '{}'", getAlgorithmName());
        // Goes through calculateAndSave(smell), so an override such as ATDIndex's also stores its
        // sub-factors.
        return smells.stream().map(this::calculateAndSave).toList();
    }
}
