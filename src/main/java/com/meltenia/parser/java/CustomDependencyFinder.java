/*
 * Collects the types a Spoon type depends on, each paired with the source spans where it is
 * referenced. getReferencedTypes resets the shared refMapTemp, then getReferencedTypesRecursive
 * walks annotations, fields, constructors, initializers, enum values, methods, supertypes and
 * nested types. Each type reference found goes to addNewDependency, which resolves it to a
 * declaration, appends a location and recurses into generic arguments through
 * scanGenericReferences. The scanned type itself is dropped from the map before it is returned.
 */
package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spoon.reflect.code.CtStatement;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtEnum;
import spoon.reflect.declaration.CtEnumValue;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtType;
import spoon.reflect.reference.CtArrayTypeReference;
import spoon.reflect.reference.CtTypeReference;

public class CustomDependencyFinder implements DependencyFinderStrategy
{

	private static final Logger logger = LogManager.getLogger(CustomDependencyFinder.class);

	/**
	 * Accumulator that addNewDependency writes into; getReferencedTypes replaces it with a fresh
	 * identity-keyed map on every call and returns it as the result.
	 */
	private Map<CtType<?>, List<DependencyLocation>> refMapTemp;

	@Override
	public Set<CtType<?>> findAsTypes(CtType<?> type)
	{
		return getReferencedTypes(type).keySet();
	}

	/**
	 * @param type a Spoon {@link CtType} from which to obtain its dependencies
	 * @return a Map of the CtType dependencies of &lt;ctType&gt; to their locations
	 */
	@Override
	public Map<CtType<?>, List<DependencyLocation>> getReferencedTypes(CtType<?> type)
	{
		logger.trace("Finding referenced types of {}", type.getQualifiedName());

		refMapTemp = new IdentityHashMap<>();

		getReferencedTypesRecursive(type);

		// Self-references, such as a field of the scanned type's own type, land in the map, so the
		// scanned type is removed; nested types reached through references stay in the result.
		refMapTemp.remove(type);
		return refMapTemp;
	}

	private void getReferencedTypesRecursive(CtType<?> type)
	{
		if (!Utils.checkCtType(type))
			return;
		// Attributes every type referenced anywhere inside an element to that element's whole
		// position, so one annotation or initializer yields one span per type it references.
		Consumer<CtElement> scanReferencedTypes =
				a -> a.getReferencedTypes().forEach(rt -> addNewDependency(rt, a.getPosition()));

		type.getAnnotations().forEach(scanReferencedTypes);

		type.getTypeMembers().stream()
				.flatMap(tm -> tm.getAnnotations().stream())
				.forEach(scanReferencedTypes);

		type.getFields().stream()
				.map(f -> f.getReference().getType())
				.forEach(this::addNewDependency);

		type.getFields().stream()
				.map(CtField::getAssignment) //obtain assignment statement
				.filter(Objects::nonNull)
				.forEach(scanReferencedTypes);

		if (type instanceof CtClass)
		{
			((CtClass<?>) type).getConstructors()
					.forEach(this::scanMethodReferences);

			((CtClass<?>) type).getAnonymousExecutables()
					.forEach(this::scanMethodReferences);
		}

		if (type instanceof CtEnum<?>)
		{
			//Scan enum values's bodies
			for (CtEnumValue<?> ev : ((CtEnum<?>) type).getEnumValues())
			{
				ev.getReferencedTypes().stream()
						.filter(rf -> rf.getTypeDeclaration() != null)
						//add only the referenced types that do not correspond to the
						//declaring enum or his parent (i.e. these are anonymous blocks)
						.filter(rf -> !rf.getTypeDeclaration().equals(type) &&
								!rf.getTypeDeclaration().equals(type.getParent()))
						.forEach(rf -> addNewDependency(rf, ev.getPosition()));
			}
		}

		type.getMethods()
				.forEach(this::scanMethodReferences);

		addNewDependency(type.getSuperclass());
		type.getSuperInterfaces()
				.forEach(this::addNewDependency);

		logger.trace("Scanning nested types.");
		// Nested types write into the same map, so their dependencies are reported as dependencies
		// of the outer type.
		for (CtType<?> nestedType : type.getNestedTypes())
		{
			getReferencedTypesRecursive(nestedType);
		}
	}

	private void addNewDependency(CtTypeReference<?> ref)
	{
		if (ref != null)
			addNewDependency(ref, ref.getPosition());
	}

	/**
	 * References without a valid source position are ignored entirely, generic arguments included.
	 * Each accepted occurrence appends a new location, so a type used three times gets three
	 * entries under one key.
	 */
	private void addNewDependency(CtTypeReference<?> ref, SourcePosition position)
	{
		if (ref != null && position.isValidPosition())
		{
			try
			{
				CtType<?> typ;
				//noinspection rawtypes
				if (ref.isArray() && ref instanceof CtArrayTypeReference)
				{
					typ = ((CtArrayTypeReference) ref).getArrayType().getTypeDeclaration();
				}
				else
				{
					typ = ref.getTypeDeclaration();
				}

				if (Utils.checkCtType(typ))
				{
					refMapTemp.computeIfAbsent(typ, k -> new ArrayList<>());
					refMapTemp.get(typ).add(new DependencyLocation(
							DependencySourceType.UNKNOWN,
							position.getLine(), position.getEndLine(),
							position.getColumn(), position.getEndColumn()));
				}

				// Runs even when the outer reference fails checkCtType, so for a field of type
				// Map<String, Foo>, Foo can still be recorded at the field's position if Map
				// itself is rejected.
				scanGenericReferences(ref, position);
			}
			//it can happen that stack overflows during the
			//recursive scan of CtTypeReferences
			catch (RuntimeException | StackOverflowError e)
			{
				// A failing reference is skipped along with its remaining generic arguments, while
				// scanning of the rest of the type goes on.
				logger.warn("Unable to resolve reference type " +
						"while scanning {}:{}", position.getFile(),
						position.getLine());
			}
		}
	}

	private void scanGenericReferences(CtTypeReference<?> ref, SourcePosition position)
	{
		if (ref.getActualTypeArguments().size() > 0)
		{
			for (CtTypeReference<?> g : ref.getActualTypeArguments())
				addNewDependency(g, position);
		}
		else if (ref.isGenerics())
		{
			// For a generic reference without actual arguments, its superclass is followed unless
			// it equals the reference's parent element.
			if (ref.getSuperclass() != null && !ref.getSuperclass().equals(ref.getParent()))
				addNewDependency(ref.getSuperclass(), position);
		}
	}

	/**
	 * Add dependencies of {@link CtExecutable} bodies
	 */
	private void scanMethodReferences(CtExecutable<?> m)
	{
		// Constructors and initializer blocks contribute parameters, thrown types and body; only
		// CtMethod instances also add their return type and formal type parameters. Every type
		// referenced inside a top-level body statement is located at that whole statement.
		m.getParameters().stream()
				.map((CtParameter<?> param) -> param.getReference().getType())
				.forEach(this::addNewDependency);

		m.getThrownTypes()
				.forEach(this::addNewDependency);

		if (m instanceof CtMethod)
		{
			logger.trace("Scanning method {}", m.getSignature());
			addNewDependency(m.getType());

			//scan formal type params
			((CtMethod<?>) m).getFormalCtTypeParameters()
					.forEach(t -> addNewDependency(t.getReference(), t.getPosition()));
		}

		if (m.getBody() != null)
		{
			for (CtStatement ctStatement : m.getBody())
			{
				//add references found in the statement
				ctStatement.getReferencedTypes()
						.forEach(r -> addNewDependency(r, ctStatement.getPosition()));
			}
		}
	}
}
