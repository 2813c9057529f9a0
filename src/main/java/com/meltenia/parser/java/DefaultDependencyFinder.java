package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.utils.lambda.CheckedFunction;
import com.meltenia.utils.lambda.LambdaUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import spoon.reflect.declaration.CtType;
import spoon.reflect.reference.CtTypeReference;

/**
 * Takes every type Spoon reports as referenced and gives each an empty location list.
 */
public class DefaultDependencyFinder implements DependencyFinderStrategy
{

	/**
	 * @param type a Spoon {@link CtType} from which to obtain its dependencies
	 * @return a Map whose keys are the CtType dependencies of &lt;ctType&gt;
	 */
	@Override
	public Map<CtType<?>, List<DependencyLocation>> getReferencedTypes(CtType<?> type)
	{
		// The raw casts are needed because the wrapped function is declared on raw CtTypeReference
		// and CtType.
		return (Map) type.getReferencedTypes().stream()
				.map(LambdaUtils.wrapFunction((CheckedFunction<CtTypeReference, CtType>) CtTypeReference::getTypeDeclaration))
				.filter(Utils::checkCtType)
				.filter(t -> t != type)
				//Arc relationships do not have qualifiers, declaring classes
				//are usually referenced in inner classes and nested classes
				.filter(t -> type.isTopLevel() || !t.equals(type.getParent()))
				.collect(IdentityHashMap::new, (m, c) -> m.put(c, new ArrayList<>()), IdentityHashMap::putAll);
	}
}
