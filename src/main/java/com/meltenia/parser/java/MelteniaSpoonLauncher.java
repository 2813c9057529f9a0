package com.meltenia.parser.java;

import spoon.Launcher;
import spoon.SpoonModelBuilder;
import spoon.reflect.factory.Factory;

/**
 * Extension of the default {@link Launcher} to use the custom
 * {@link MelteniaJDTBasedSpoonCompiler}
 */
public class MelteniaSpoonLauncher extends Launcher
{

	/**
	 * @param factory the factory that the compiler will use to make the model
	 * @return a custom {@link SpoonModelBuilder} extension
	 */
	@Override
	public SpoonModelBuilder getCompilerInstance(Factory factory)
	{
		// Spoon asks the launcher for its model builder here, so every model this launcher builds
		// goes through MelteniaJDTBasedSpoonCompiler.
		return new MelteniaJDTBasedSpoonCompiler(factory);
	}

}
