package com.meltenia.parser.ls;

import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.LSBuilder;
import com.meltenia.mkgraph.postprocessing.ElideFunctionNodes;
import com.meltenia.mkgraph.postprocessing.IGraphPostProcessor;
import com.meltenia.mkgraph.postprocessing.RemoveRedundantDepAndHierEdges;
import com.meltenia.parser.ElementTuple;
import com.google.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Maps Python document symbols to graph elements: packages are containers, files and classes are
 * units, and functions belong to the unit that declares them.
 */
public class PythonLSParser extends DocumentSymbolParser {

	private static final Logger logger = LogManager.getLogger();
	
	public PythonLSParser(ILanguageServerWrapper ls) {
		super(ls, new PythonSymbolHierarchy(), ProgrammingLanguage.PYTHON, true, true);
	}

	@Inject
	public PythonLSParser(@Named("langServerBuilder") LSBuilder pythonLSBuilder) {
		super(pythonLSBuilder, new PythonSymbolHierarchy(), ProgrammingLanguage.PYTHON, true, true);
	}


	// Containers are the packages of the symbol hierarchy
	@Override
	public Set<ElementTuple> getContainers() {
		return super.getDocumentSymbolHierarchy().stream()
				.map(this::toElementTuple)
				.collect(Collectors.toSet());
	}

	// Containers in packages are sub-packages
	@Override
	public Set<ElementTuple> getContainersInContainer(ElementTuple containerTuple) {
		var p = (DocumentSymbol) containerTuple.getParsedObject();
		return p.getChildren().stream()
				.filter(d -> SymbolGroups.isAnyOf(d, SymbolGroups.CONTAINERS))
				.map(this::toElementTuple)
				.collect(Collectors.toSet());


	}

	// Units in packages are modules and classes
	@Override
	public Set<ElementTuple> getUnitsInContainer(ElementTuple containerEntry) {
		var p = (DocumentSymbol) containerEntry.getParsedObject();
		return p.getChildren().stream()
				.filter(d -> SymbolGroups.isAnyOf(d, SymbolGroups.TYPES, SymbolGroups.FILES))
				.map(this::toElementTuple)
				.collect(Collectors.toSet());


	}

	// Units in modules are classes
	@Override
	public Set<ElementTuple> getUnitsInUnit(ElementTuple unitEntry) {
		var module = (DocumentSymbol) unitEntry.getParsedObject();
		return module.getChildren().stream()
				.filter(d -> SymbolGroups.isAnyOf(d, SymbolGroups.TYPES))
				.map(this::toElementTuple)
				.collect(Collectors.toSet());
	}

	// Implemented functions are the functions directly declared in the unit
	@Override
	public Set<ElementTuple> getImplementedFunctionsInUnit(ElementTuple unitEntry) {
		var module = (DocumentSymbol) unitEntry.getParsedObject();
		return module.getChildren().stream()
				.filter(d -> SymbolGroups.isAnyOf(d, SymbolGroups.FUNCTIONS))
				.map(this::toElementTuple)
				.collect(Collectors.toSet());
	}

	@Override
	public Set<ElementTuple> getIncludedUnits(ElementTuple unitEntry) {
		return Set.of();
	}

	/**
	 * Python inheritance is derived only in getExtendingTypes; this direction stays empty.
	 */
	@Override
	public Set<ElementTuple> getExtended(ElementTuple unitEntry) {
		return Set.of();
	}

	// Return the classes that reference unitEntry on the line of their own
	// class definition, i.e. in the class header.
	@Override
	public Set<ElementTuple> getExtendingTypes(ElementTuple unitEntry) {
		var documentSymbol = (DocumentSymbol) unitEntry.getParsedObject();
		// We're interested in classes not from the module_body
		if (documentSymbol.getName().equals("module_body") || documentSymbol.getKind() != SymbolKind.Class) {
			return Set.of();
		}
		// Get all references to this type.
		var referencingTypes = getReferencingTypes(unitEntry);
		// Referencing types that are part of the header of the type are
		// those that are on the same line as the type.
		var extendingTypes = new HashSet<ElementTuple>();
		for (ElementTuple reference : referencingTypes) {
			var refDoc = (DocumentSymbol) reference.getParsedObject();
			// Only real classes count as extenders; module_body also has kind Class and is skipped
			// by name.
			if (refDoc.getName().equals("module_body") || refDoc.getKind() != SymbolKind.Class) {
				continue;
			}
			var startPos = refDoc.getSelectionRange().getStart();
			boolean referencedInClassDefinition = reference.getDependencyLocations().stream()
					.anyMatch(l -> l.getLine()-1 == startPos.getLine());
			if (referencedInClassDefinition) {
				extendingTypes.add(reference);
			}
		}
		return extendingTypes;
	}

	@Override
	public Set<ElementTuple> getImplementedTypes(ElementTuple unitEntry) {
		return Set.of();
	}

	@Override
	public Set<ElementTuple> getImplementingTypes(ElementTuple unitEntry) {
		return Set.of();
	}

	@Override
	public Collection<IGraphPostProcessor> getNecessaryPostProcessors() {
		return List.of(
				new ElideFunctionNodes(),
				new RemoveRedundantDepAndHierEdges()
		);	}

	@Override
	Object getConfigurationObject(List<URI> projectRootURIs, List<URI> sourceFiles) {
		return new Object();
	}

	@Override
	protected boolean filterDependencyResult(DocumentSymbolDependency dependency) {
		// A dependency is kept unless it is the spurious same-name method use below.
		return !isPyrightSpuriousSiblingOverrideInvocation(dependency);
	}

	/**
	 * When the origin of a dependency resolves to a file symbol, it is replaced
	 * with the module body of that file.
	 */
	@Override
	protected void reverseSearchOriginSymbol(DocumentSymbolDependency dependency) {
		// The base search runs first so that the origin is resolved before it is swapped for
		// module_body.
		super.reverseSearchOriginSymbol(dependency);
		// If the origin is a file, then we need to get the module body.
		DocumentSymbol origin = dependency.getOrigin();
		// The origin stays null when the base search finds no enclosing symbol.
		if (origin == null) {
			return;
		}
		// If the file has no module_body child, the file itself stays the origin.
		if (SymbolGroups.isAnyOf(origin.getKind(), SymbolGroups.FILES)) {
			origin.getChildren().stream()
					.filter(s -> s.getName().equals("module_body"))
					.findFirst()
					.ifPresent(dependency::setOrigin);
		}
	}

	/**
	 * For the module body, the referencing types are collected from the variables and constants
	 * it declares, merging the dependency locations of types with the same full name.
	 * @param elementTuple - The element tuple for which we want to get the referencing types
	 * @return the referencing types of the element
	 */
	@Override
	public Set<ElementTuple> getReferencingTypes(ElementTuple elementTuple) {
		if (elementTuple.getElementSimpleName().equals(PythonSymbolHierarchy.MODULE_BODY)) {
			var mBody = (DocumentSymbol) elementTuple.getParsedObject();
			Map<String, ElementTuple> refTypes = mBody.getChildren().stream()
					// For each variable and constant in the module body, get the referencing types
					.filter(ds -> SymbolGroups.isAnyOf(ds, SymbolGroups.VARIABLES, SymbolGroups.CONSTANTS))
					.flatMap(ds -> super.getReferencingTypes(new ElementTuple(null, null, null, null, ds)).stream())
					// Merge the referencing types with the same name
					.collect(Collectors.toMap(
							ElementTuple::getElementFullName,
							t -> t,
							(t1, t2) -> {
								// The list is copied before addAll so that a list another tuple
								// holds, or one that cannot be modified, is never changed.
								t1.setDependencyLocations(new ArrayList<>(t1.getDependencyLocations()));
								t1.getDependencyLocations().addAll(t2.getDependencyLocations());
								return t1;
							}));
			// If the module body declares no variables or constants, the result is empty.
			return new HashSet<>(refTypes.values());
		} else {
			return super.getReferencingTypes(elementTuple);
		}
	}

	// Detects uses between same-named methods of different parents, which are not real invocations
	private boolean isPyrightSpuriousSiblingOverrideInvocation(DocumentSymbolDependency dependency){
		if (dependency.getOrigin() == null) {
			return false;
		}
		boolean nonNullParent = dependency.getOrigin().getParent() != null;
		boolean sameName = nonNullParent && dependency.getOrigin().getName().equals(dependency.getTarget().getName());
		boolean areMethods = dependency.getOrigin().getKind() == SymbolKind.Method && dependency.getTarget().getKind() == SymbolKind.Method;
		boolean notSameParent = nonNullParent && !dependency.getOrigin().getParent().equals(dependency.getTarget().getParent());
		// True only for USE dependencies between two methods with equal names and different
		// parents, e.g. A.run to B.run. If the origin has no parent, this is always false.
		return dependency.getDependencyType() == DependencySourceType.USE && areMethods && sameName && notSameParent;
	}

	/**
	 * Excludes the Python special (dunder) functions from dependency requests.
	 * @return True if the symbol is not a function or not one of the excluded special functions, False otherwise
	 */
	@Override
	protected boolean filterDependencyRequest(DocumentSymbol s) {
		// Symbols that are not functions are always requested. A function is skipped only when its
		// exact name is in the set.
		return !SymbolGroups.FUNCTIONS.contain(s.getKind()) || !dependencyRequestExcludes.contains(s.getName());
	}

	/**
	 * Set.of rejects duplicates, so adding a name that is already listed fails class
	 * initialization.
	 */
	private static final Set<String> dependencyRequestExcludes = Set.of("__abs__", "__add__", "__aenter__", "__aexit__",
			"__aiter__", "__and__", "__anext__", "__await__", "__bool__", "__bytes__", "__call__", "__ceil__",
			"__class_getitem__", "__complex__", "__contains__", "__del__", "__delattr__", "__delete__", "__delitem__",
			"__dir__", "__divmod__", "__enter__", "__eq__", "__exit__", "__float__", "__floor__", "__floordiv__",
			"__format__", "__ge__", "__get__", "__getattr__", "__getattribute__", "__getitem__", "__gt__", "__hash__",
			"__iadd__", "__iand__", "__ifloordiv__", "__ilshift__", "__imatmul__", "__imod__", "__imul__", "__index__",
			"__init__", "__init_subclass__", "__int__", "__invert__", "__ior__", "__ipow__", "__irshift__", "__isub__",
			"__iter__", "__itruediv__", "__ixor__", "__le__", "__len__", "__length_hint__", "__lshift__", "__lt__",
			"__match_args__", "__matmul__", "__missing__", "__mod__", "__mul__", "__ne__", "__neg__", "__new__", "__or__",
			"__pos__", "__pow__", "__radd__", "__rand__", "__rdivmod__", "__repr__", "__reversed__", "__rfloordiv__",
			"__rlshift__", "__rmatmul__", "__rmod__", "__rmul__", "__ror__", "__round__", "__rpow__", "__rrshift__",
			"__rshift__", "__rsub__", "__rtruediv__", "__rxor__", "__set__", "__setattr__", "__setitem__", "__set_name__",
			"__slots__", "__str__", "__sub__", "__truediv__", "__trunc__", "__xor__");

}
