/*
 * Adds Spring bean dependencies on top of those found by TypedDependencyFinder: any String literal
 * in a type whose value is a known bean id links the type to that bean's class. setContext must
 * run before lookups. It first collects bean definitions from XML files under resources
 * directories, then matches each bean's class name to a type in the model. In the reverse order,
 * initModel would find no beans to resolve.
 */
package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.parser.java.springbeans.BeansMap;
import com.meltenia.utils.io.DFSFileWalker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spoon.reflect.CtModel;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtType;
import spoon.reflect.declaration.CtTypeInformation;

/**
 * Computes outgoing dependencies considering XML Spring beans
 * referenced by string literals.
 */
public class SpringBeanDependencyFinder extends TypedDependencyFinder
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Starts empty, so getReferencedTypes adds nothing beyond the superclass result until
	 * setContext or setBeansMap supplies beans.
	 */
	private BeansMap beansMap = new BeansMap(List.of());

	public SpringBeanDependencyFinder()
	{
		super();
	}

	public SpringBeanDependencyFinder(BeansMap beansMap)
	{
		this.beansMap = beansMap;
	}

	@Override
	public Map<CtType<?>, List<DependencyLocation>> getReferencedTypes(CtType<?> type)
	{
		Map<CtType<?>, List<DependencyLocation>> deps = super.getReferencedTypes(type);
		// The literal scan walks the whole subtree of the type, so it is skipped when there are no
		// beans to match.
		if (!beansMap.isEmpty())
		{
			//add dependencies from string literals
			type.filterChildren(c -> c instanceof CtLiteral<?> typedC
					&& (typedC.getType() != null &&
					typedC.getType().getQualifiedName().equals("java.lang.String")))
					.forEach(c ->
					{
						String stringLiteralValue = (String) ((CtLiteral<?>) c).getValue();
						if (beansMap.containsKey(stringLiteralValue))
						{
							CtType<?> beanCtType = beansMap.get(stringLiteralValue).getCtType();
							if (Utils.checkCtType(beanCtType))
							{
								// The location recorded is the bean class's own declaration span,
								// not the literal's, and each matching literal appends another
								// one; two literals holding the same bean id add two identical
								// SPRING_BEAN locations.
								SourcePosition p = beanCtType.getPosition();
								deps.computeIfAbsent(beanCtType, k -> new ArrayList<>())
										.add(new DependencyLocation(DependencySourceType.SPRING_BEAN,
												p.getLine(), p.getEndLine(),
												p.getColumn(), p.getEndColumn()));
								logger.trace("Added bean incoming dependency to {} from {}",
										type.getQualifiedName(), beanCtType.getQualifiedName());
							}
							else
							{
								logger.trace("Could not find CtType for string literal '{}'", stringLiteralValue);
							}
						}
					});
		}

		return deps;
	}

	public BeansMap getBeansMap()
	{
		return beansMap;
	}

	public void setBeansMap(BeansMap beansMap)
	{
		this.beansMap = beansMap;
	}

	@Override
	public void setContext(CtModel model, Set<Path> projectDirectories)
	{
		initBeansMap(projectDirectories);
		initModel(model);
	}

	/**
	 * Qualified names are collected with Collectors.toMap, which throws IllegalStateException if
	 * two model types share a qualified name. Beans whose class is absent from the model keep
	 * whatever CtType they already had.
	 */
	public void initModel(CtModel model)
	{
		//Obtain a map of the current model <Qualified Name, CtType<?>>
		Map<String, ? extends CtType<?>> typesMap = model.getAllTypes().stream()
				.collect(Collectors.toMap(CtTypeInformation::getQualifiedName, ctType -> ctType));
		beansMap.forEach((id, bean) ->
		{
			if (typesMap.containsKey(bean.getClassQualifiedName()))
			{
				bean.setCtType(typesMap.get(bean.getClassQualifiedName()));
			}
		});
		//drop the entry stored under a null id, if any
		beansMap.remove(null);
	}

	public void initBeansMap(Set<Path> projectDirectories)
	{
		DFSFileWalker fw = new DFSFileWalker(true, false, false, true);
		// Counts only XML files that produced at least one bean. Only directories named resources,
		// compared case-insensitively, are searched, including every directory beneath them, and
		// only files with the xml extension are read.
		AtomicLong xmlFilesCounter = new AtomicLong();
		//setup beans Map
		fw.findAllDirectories(projectDirectories.toArray(Path[]::new))
				.stream()
				.filter(p -> p.getFileName().toString().equalsIgnoreCase("resources"))
				//find all nested directories
				.flatMap(p -> fw.findAllDirectories(p).stream())
				//find all xml files
				.flatMap(p -> fw.listFiles(p, Set.of("xml")).stream())
				//map all beans from their XML files
				.map(BeansMap::fromXMLFile)
				.filter(Predicate.not(HashMap::isEmpty))
				.peek(m -> xmlFilesCounter.incrementAndGet())
				.forEach(beansMap::putAll);
		logger.info("Found {} Spring Bean definitions in {} files", beansMap.size(), xmlFilesCounter.get());
	}
}
