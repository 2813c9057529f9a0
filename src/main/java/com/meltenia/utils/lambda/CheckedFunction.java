package com.meltenia.utils.lambda;

/**
 * The Function interface is used for all checked lambda functions that return an object.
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
 * @param <T> the input type of the function
 * @param <R> the return type of the function
 */
@FunctionalInterface
public interface CheckedFunction<T, R>
{
	/**
	 * May throw any exception. LambdaUtils.wrapFunction turns a failure into a logged warning and
	 * a null result.
	 */
	R apply(T t) throws Exception;
}
