/*
 * Spoon factory that creates one MelteniaCtModelImp bound to itself in the constructor and returns
 * that same instance from every getModel call, so models built through this factory use that model
 * class.
 */
package com.meltenia.parser.java;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spoon.compiler.Environment;
import spoon.reflect.CtModel;
import spoon.reflect.factory.CoreFactory;
import spoon.reflect.factory.FactoryImpl;

/**
 * Extension to the default {@link FactoryImpl}.
 */
public class MelteniaSpoonFactory extends FactoryImpl
{

	private static final Logger logger = LogManager.getLogger();

	private CtModel model;

	/**
	 * @param coreFactory
	 * @param environment
	 */
	public MelteniaSpoonFactory(CoreFactory coreFactory, Environment environment)
	{
		super(coreFactory, environment);
		model = new MelteniaCtModelImp(this);
	}

	@Override
	public CtModel getModel()
	{
		return model;
	}

}
