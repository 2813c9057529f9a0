package com.meltenia.utils.lambda;

/**
 * The Supplier interface is used for all checked lambda functions that take no input
 * but that return an object. The class LambdaUtils allows any checked supplier
 * (those that throw checked exceptions) to be turned into inner-safe functions by 'surrounding'
 * the body of the lambda function with a try-catch block returning null if the inner part throws.
 *
 * To obtain unchecked functions, use <code>LambdaUtils::wrapX</code>
 *  - Consumer  =&gt; LambdaUtils::wrapConsumer
 *  - Supplier  =&gt; LambdaUtils::wrapSupplier
 *  - Function  =&gt; LambdaUtils::wrapFunction
 *  - Unchecked =&gt; LambdaUtils::run
 *
 * @param <T> the return type of the supplier
 */
@FunctionalInterface
public interface CheckedSupplier<T>
{
	/**
	 * May throw any exception. LambdaUtils.wrapSupplier logs it and yields null, so a null result
	 * may mean failure.
	 */
	T apply() throws Exception;
}
