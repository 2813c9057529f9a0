/*
 * Mutable long count from zero; increment and decrement return the new value.
 */
package com.meltenia.utils.lambda;

public class Counter
{
	private long i;

	public Counter()
	{
		i = 0;
	}

	public long increment()
	{
		return i += 1L;
	}

	public long decrement()
	{
		return i -= 1L;
	}

	public long getCount()
	{
		return i;
	}

	public void reset()
	{
		i = 0;
	}
}
