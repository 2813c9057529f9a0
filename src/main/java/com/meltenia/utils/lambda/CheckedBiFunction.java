package com.meltenia.utils.lambda;

/**
 * The BiFunction interface is used for all checked lambda functions that take two inputs and return an object.
 * The class LambdaUtils allows any checked function (those that throw checked exceptions)
 * to be turned into inner-safe functions by 'surrounding' the body of the lambda function with
 * a try-catch block returning null if the inner part throws.
 *
 * To obtain unchecked functions, use <code>LambdaUtils::wrapX</code>
 *  - Consumer  =&gt; LambdaUtils::wrapConsumer
 *  - Supplier  =&gt; LambdaUtils::wrapSupplier
 *  - Function  =&gt; LambdaUtils::wrapFunction
 *  - Unchecked =&gt; LambdaUtils::run
 *
 * @param <T> the first input type of the function
 * @param <U> the second input type of the function
 * @param <R> the result type of the function
 */
@FunctionalInterface
public interface CheckedBiFunction<T, U, R>
{
	/**
	 * May throw any exception. LambdaUtils.wrapFunction catches it, logs a warning and returns
	 * null, so null also means failure.
	 */
	R apply(T t, U u) throws Exception;
}
