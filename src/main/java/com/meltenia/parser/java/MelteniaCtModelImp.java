/*
 * A Spoon CtModelImpl subclass whose constructor only passes the factory to the superclass.
 */
package com.meltenia.parser.java;

import spoon.reflect.CtModelImpl;
import spoon.reflect.factory.Factory;

/**
 * The model of {@link MelteniaSpoonFactory}.
 */
public class MelteniaCtModelImp extends CtModelImpl
{
	public MelteniaCtModelImp(Factory factory)
	{
		super(factory);
	}
}
