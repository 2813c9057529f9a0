package com.meltenia.utils.lambda;

/**
 * The SideEffect interface is used for all checked lambda functions
 * that do not require any inputs, nor return any outputs.
 *
 * <p>
 *     The class { @see LambdaUtils } allows any checked side-effect (those that throw checked
 *     exceptions) to be turned into inner-safe functions by 'surrounding' the body of the lambda
 *     function with a try-catch block.
 *
 * <p>
 *     Unlike the <code>Runnable</code> interface, which is only capable of wrapping unchecked
 *     (or runtime) exception producing code, this interface allows checked exceptions. Exceptions
 *     that are thrown, but not handled by the implementation of this interface, are
 *     caught by { @see LambdaUtils::run }.
 *
 * <p>
 *     To obtain unchecked functions, use <code>LambdaUtils::wrapX</code>
 * <p>
 *  - Consumer  =&gt; LambdaUtils::wrapConsumer
 *  - Supplier  =&gt; LambdaUtils::wrapSupplier
 *  - Function  =&gt; LambdaUtils::wrapFunction
 *  - Unchecked =&gt; LambdaUtils::run
 */
@FunctionalInterface
public interface CheckedSideEffect
{
	/**
	 * Unlike Runnable, checked exceptions are allowed. LambdaUtils.run drops NullPointerException
	 * without logging, logs any other Exception as a warning, and returns normally.
	 */
	void apply() throws Exception;
}
