/*
 * Functional interface that accepts three values and returns nothing.
 */
package com.meltenia.utils.lambda;

@FunctionalInterface
public interface TriConsumer<T, U, R>
{
	void accept(T t, U u, R r);
}
