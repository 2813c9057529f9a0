package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.DependencyLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import spoon.reflect.CtModel;
import spoon.reflect.declaration.CtType;

/**
 * Provides an interface to find outgoing dependencies
 * of a given {@link CtType}
 */
public interface DependencyFinderStrategy
{

	/**
	 * @param type a Spoon {@link CtType} from which to obtain its dependencies
	 * @return a Set of CtType dependencies of &lt;ctType&gt;
	 */
	default Set<CtType<?>> findAsTypes(CtType<?> type)
	{
		return getReferencedTypes(type).keySet();
	}

	Map<CtType<?>, List<DependencyLocation>> getReferencedTypes(CtType<?> type);

	/**
	 * @param type a Spoon {@link CtType} from which to obtain its dependencies
	 * @return a Set of strings containing the dependent class names
	 */
	default Set<String> findAsNames(CtType<?> type)
	{
		// Simple names drop the package, so two dependencies with the same simple name collapse
		// into one entry.
		return findAsTypes(type).stream()
				.map(CtType::getSimpleName)
				.collect(Collectors.toSet());
	}

	/**
	 * Called once the model is built; does nothing by default, for finders that need no project
	 * context.
	 */
	default void setContext(CtModel model, Set<Path> projectDirectories) {}
}
