package com.meltenia.processors;

/**
 * A basis class for data processing classes
 *
 * @param <T> the data type on which the processor will be able to work.
 */
public interface Processor<T> {

    /**
     * Returns nothing, so an implementation exposes its results through its own getters.
     */
    void process(T data);

}
