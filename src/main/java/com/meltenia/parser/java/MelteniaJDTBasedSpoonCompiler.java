/*
 * Extends Spoon's JDT-based compiler without adding behaviour; its constructor only hands the
 * given factory to the parent.
 */
package com.meltenia.parser.java;

import spoon.reflect.factory.Factory;
import spoon.support.compiler.jdt.JDTBasedSpoonCompiler;

/**
 * The model builder of {@link MelteniaSpoonLauncher}.
 */
public class MelteniaJDTBasedSpoonCompiler extends JDTBasedSpoonCompiler
{
	public MelteniaJDTBasedSpoonCompiler(Factory factory)
	{
		super(factory);
	}
}
