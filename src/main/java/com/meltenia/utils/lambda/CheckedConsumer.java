package com.meltenia.utils.lambda;

/**
 * The Consumer interface is used for all checked lambda functions that take an input
 * but that do not return a value. The class LambdaUtils allows any checked consumer
 * (those that throw checked exceptions) to be turned into inner-safe functions by 'surrounding'
 * the body of the lambda function with a try-catch block.
 *
 * <p>
 *     To obtain unchecked functions, use <code>LambdaUtils::wrapX</code>
 * <p>
 *  - Consumer  =&gt; LambdaUtils::wrapConsumer
 *  - Supplier  =&gt; LambdaUtils::wrapSupplier
 *  - Function  =&gt; LambdaUtils::wrapFunction
 *  - Unchecked =&gt; LambdaUtils::run
 *
 * @param <T> the input type of the function
 */
@FunctionalInterface
public interface CheckedConsumer<T>
{
	/**
	 * May throw any exception. The wrapper from LambdaUtils.wrapConsumer logs it as a warning and
	 * returns normally.
	 */
	void apply(T t) throws Exception;
}
