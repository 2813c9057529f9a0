package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.ConstructType;
import com.meltenia.data.paths.NoAuxiliaryPathsProvider;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.mkgraph.GraphBuilder;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.parser.BaseSourceCodeParser;
import com.meltenia.parser.ElementTuple;
import com.meltenia.parser.ParsingErrorException;
import com.meltenia.utils.lambda.CheckedFunction;
import com.meltenia.utils.lambda.LambdaUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spoon.Launcher;
import spoon.compiler.Environment;
import spoon.reflect.CtModel;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtModule;
import spoon.reflect.declaration.CtPackage;
import spoon.reflect.declaration.CtType;
import spoon.reflect.reference.CtTypeReference;

/**
 * This class uses the <code>Spoon</code> library
 * to obtain the distinct entities using static analysis.
 */
public class JavaSourceCodeParser extends BaseSourceCodeParser
{
	private static final Logger logger = LogManager.getLogger(GraphBuilder.class);
	/**
	 * The current java Model obtained with {@link #parse(Set, Set)}
	 */
	private CtModel model;
	private Launcher launcher;
	private DependencyFinderStrategy finder;

	@Inject
	public JavaSourceCodeParser(DependencyFinderStrategy finder,
								@Named("parseFunctions") boolean parseFunctions,
								@Named("parseNestedUnits") boolean parseNestedUnits)
	{
		super(new NoAuxiliaryPathsProvider(), ProgrammingLanguage.JAVA, parseFunctions, parseNestedUnits);
		this.finder = finder;
	}

	public JavaSourceCodeParser()
	{
		// Defaults to the typed finder, with functions and nested units not parsed.
		this(new TypedDependencyFinder(), false, false);
	}

	/**
	 * Tries to parse the given source files.
	 *
	 * @param projectRootDirectories trusted paths of the system
	 * @param sourceFiles            all Java source files to parse, must be contained within projectRootDirectories
	 * @throws ParsingErrorException if anything goes wrong while doing sources building
	 */
	@Override
	public void parse(Set<Path> projectRootDirectories, Set<Path> sourceFiles) throws ParsingErrorException
	{
		// Stored for later lookups of each element's containing project directory in
		// getElementTuple.
		this.projectRootDirectories = projectRootDirectories;
		// Instantiation of main class of the Spoon library
		this.launcher = new MelteniaSpoonLauncher();
		Environment environment = launcher.getEnvironment();

		environment.setEncoding(StandardCharsets.UTF_8);
		// Sources are read at the Java 16 language level.
		environment.setComplianceLevel(16);
		// Do not abort process if some duplicate source files are fed into the source set
		environment.setIgnoreDuplicateDeclarations(true);
		//do not parse comments
		environment.setCommentEnabled(false);
		//do not check for correctness
		environment.disableConsistencyChecks();
		//do not use JVM classpath
		environment.setNoClasspath(true);
		//Do not compile, compiling makes it so spoon
		//includes only successfully compiled classes in the model.
		environment.setShouldCompile(false);

		// Checked before any input is added, so an empty set never reaches Spoon.
		if (sourceFiles.isEmpty())
			throw new ParsingErrorException("No Java source files found.");

		// Add all the files to the Spoon input resources.
		sourceFiles.stream()
				.map(Path::toString)
				.forEach(launcher::addInputResource);

		try
		{
			// The model must exist before setContext, since a finder may index its types there.
			this.model = launcher.buildModel();
			finder.setContext(model, this.projectRootDirectories);
			logger.info("Model built. Scanning for dependencies.");
			logger.debug("Using {} dependency finder", finder.getClass().getName());
		}
		catch (RuntimeException e)
		{
			// Spoon failures surface as RuntimeException; they are rethrown with the cause kept.
			throw new ParsingErrorException(
					String.format("Spoon could not build a model: %s",
							e.getMessage()), e);
		}
	}

	@Override
	public void tearDown()
	{
		// Frees some memory in the JVM
		this.model = null;
	}

	/**
	 * @return an empty collection
	 */
	@Override
	public Collection<IGraphPostProcessor> getNecessaryPostProcessors()
	{
		return new ArrayList<>();
	}

	public CtModel getModel()
	{
		return model;
	}

	/**
	 * Container names are package names.
	 */
	@Override
	public Set<ElementTuple> getContainers()
	{
		return wrapCtPackages(model.getAllPackages());
	}

	@Override
	public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple)
	{
		// The tuple must hold a CtPackage, as built by getContainers or this method; otherwise the
		// cast throws.
		CtPackage ctPackage = (CtPackage) containerTuple.getParsedObject();
		return wrapCtPackages(ctPackage.getPackages());
	}

	/**
	 * Converts a collection of Spoon {@link CtPackage}s, removing the unnamed packages.
	 *
	 * @param ctPackages instances of CtPackage
	 * @return a Set of ElementTuples containing the parsed elements
	 */
	private Set<ElementTuple> wrapCtPackages(Collection<CtPackage> ctPackages)
	{
		return ctPackages.stream()
				//Remove the package including the default package (no package-info here!)
				//The default package will appear among the results if a java class does not
				//declare a specific package.
				.filter(ctPackage -> !ctPackage.isUnnamedPackage())
				//there is a chance that the default package is not found as
				//unnamed package so here we filter out all the package-info files
				//thanks to the is implicit flag
				.filter(ctPackage -> !ctPackage.isImplicit())
				.filter(ctPackage -> !ctPackage.isShadow())
				.map(this::getElementTuple)
				.collect(Collectors.toSet());
	}

	/**
	 * Obtain the domain classes for a given CtPackage
	 *
	 * @return A Set of ElementTuples of the domain classes
	 */
	@Override
	public Set<ElementTuple> getUnitsInContainer(ElementTuple containerEntry)
	{
		CtPackage ctPackage = (CtPackage) containerEntry.getParsedObject();

		// Only types declared directly in the package; nested types come through getUnitsInUnit.
		return ctPackage.getTypes().stream()
				.filter(Utils::checkCtType)
				.map(this::getElementTuple)
				.collect(Collectors.toSet());
	}

	/**
	 * Obtain the dependencies of a class.
	 *
	 * @param unitEntry ElementTuple containing the CtType
	 * @return A Set of ElementTuples of the dependencies of the class in unitEntry
	 */
	@Override
	public Set<ElementTuple> getReferencedTypes(ElementTuple unitEntry)
	{
		CtType<?> type = (CtType<?>) unitEntry.getParsedObject();

		return finder.getReferencedTypes(type).entrySet().stream()
				.filter(e -> isParsingNestedUnits() || e.getKey().isTopLevel())
				.map(e ->
				{
					ElementTuple tuple = getElementTuple(e.getKey()); //todo: get from unitEntries
					tuple.setDependencyLocations(e.getValue());
					return tuple;
				})
				.collect(Collectors.toSet());
	}

	/**
	 * Retrieve the type in the <code>extends</code> clause for
	 * type represented by <code>unitEntry</code>.
	 */
	@Override
	public Set<ElementTuple> getExtended(ElementTuple unitEntry)
	{
		CtTypeReference<?> type = ((CtType<?>) unitEntry.getParsedObject()).getSuperclass();

		// Stays empty when there is no extends clause or its declaration fails the type check.
		Set<ElementTuple> extended = Set.of();
		if (type != null && Utils.checkCtType(type.getTypeDeclaration()))
		{
			ElementTuple elementTuple = getElementTuple(type.getTypeDeclaration());
			extended = Set.of(elementTuple);
		}

		return extended;
	}

	@Override
	public Set<ElementTuple> getImplementedTypes(ElementTuple unitEntry)
	{
		return (Set) ((CtType<?>) unitEntry.getParsedObject())
				.getSuperInterfaces()
				.stream()
				.map(LambdaUtils.wrapFunction((CheckedFunction<CtTypeReference, CtType>) CtTypeReference::getTypeDeclaration))
				.filter(Utils::checkCtType)
				.map(this::getElementTuple)
				.collect(Collectors.toSet());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Set<ElementTuple> getUnitsInUnit(ElementTuple unitEntry)
	{
		CtType<?> type = (CtType<?>) unitEntry.getParsedObject();
		return type.getNestedTypes().stream()
				.filter(Utils::checkCtType)
				.map(this::getElementTuple)
				.collect(Collectors.toSet());
	}

	@Override
	public ConstructType getElementConstructType(ElementTuple unitTuple)
	{
		Object parsedObject = unitTuple.getParsedObject();
		if (parsedObject instanceof CtType<?>)
		{
			CtType<?> type = (CtType<?>) parsedObject;

			// Abstract classes are tested first, because the concrete-class branch would also
			// match them; anything unmatched falls through to UNKNOWN_TYPE.
			if (type.isAbstract() && type.isClass())
				return ConstructType.ABSTRACT_CLASS;
			else if (type.isInterface())
				return ConstructType.INTERFACE;
			else if (type.isClass() && !type.isAnonymous())
				return ConstructType.CONCRETE_CLASS;
			else if (type.isAnonymous())
				return ConstructType.ANON_CLASS;
			else if (type.isAnnotationType())
				return ConstructType.ANNOTATION;
			else if (type.isEnum())
				return ConstructType.ENUM;
		}
		else if (parsedObject instanceof CtPackage)
		{
			return ConstructType.PACKAGE;
		}
		else if (parsedObject instanceof CtModule)
		{
			return ConstructType.MODULE;
		}
		return ConstructType.UNKNOWN_TYPE;
	}

	private ElementTuple getElementTuple(CtPackage element)
	{
		return getElementTuple(element.getQualifiedName(), element.getSimpleName(), element);
	}

	private ElementTuple getElementTuple(CtType<?> element)
	{
		return getElementTuple(element.getQualifiedName(), element.getSimpleName(), element);
	}

	private ElementTuple getElementTuple(String qualifiedName, String simpleName, CtElement element)
	{
		ElementTuple t = new ElementTuple(qualifiedName, simpleName, null, null, element);

		// With no file path both paths become "."; with a path outside every project directory
		// neither path is set.
		Optional<Path> elementPath = Utils.getElementPath(element.getPosition());
		if (elementPath.isPresent())
		{
			Optional<Path> containingProjectDirectory = getContainingProjectDirectory(elementPath.get());
			if (containingProjectDirectory.isPresent())
			{
				// set relative path
				Path relativePath = containingProjectDirectory.get()
						.toAbsolutePath().relativize(elementPath.get());
				t.setElementRelativePath(relativePath);

				try
				{
					//set real path
					t.setElementRealPath(elementPath.get().toRealPath());
				}
				catch (IOException e)
				{
					t.setElementRealPath(elementPath.get());
				}
			}
		}
		else
		{
			t.setElementRealPath(Paths.get("."));
			t.setElementRelativePath(Paths.get("."));
		}
		return t;
	}

	@Override
	public Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple tuple)
	{
		return Set.of();
	}

	@Override
	public Set<ElementTuple> getIncludedUnits(ElementTuple unitEntry)
	{
		return Set.of();
	}

	@Override
	public void freeMemory(ElementTuple unitTuple)
	{
		// Drops the whole model whatever the tuple, so no unit can be queried after this call.
		launcher = null;
		model = null;
	}

	@Override
	public Set<ElementTuple> getCallers(ElementTuple functionTuple)
	{
		return Set.of();
	}

	public DependencyFinderStrategy getFinder()
	{
		return finder;
	}

	public void setFinder(DependencyFinderStrategy finder)
	{
		this.finder = finder;
	}

	public Launcher getLauncher()
	{
		return launcher;
	}
}
