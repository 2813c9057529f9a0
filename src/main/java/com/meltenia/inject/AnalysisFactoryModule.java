package com.meltenia.inject;

import com.meltenia.analysis.AnalysisFactory;
import com.meltenia.analysis.InjectableAnalysisFactory;
import com.google.inject.AbstractModule;

/**
 * Guice module to ensure the dependency injection of {@link AnalysisFactory}.
 */
public class AnalysisFactoryModule extends AbstractModule {
	@Override
	protected void configure() {
		// Every injection of AnalysisFactory receives an InjectableAnalysisFactory.
		bind(AnalysisFactory.class).to(InjectableAnalysisFactory.class);
	}
}
