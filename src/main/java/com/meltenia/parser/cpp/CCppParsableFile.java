/*
 * Parses one C or C++ file with the CDT GNU C++ parser and walks its AST to find which other files
 * it depends on and which headers it implements. parse builds the translation unit through
 * parseASTTranslationUnit, which also records newline offsets, then the visit callbacks fill the
 * shared collections. Declarations coming from included files are remembered by name as fallback
 * declarators, and each resolved name is traced to its declaration or definition. That adds one
 * DependencyLocation per occurrence and, for implementation files, records the header whose
 * declaration this file defines. calculateIncludeResolutionStats then sorts the include directives
 * into resolved, direct and unresolved lists; freeMemory drops every collection, after which the
 * collection getters that check for it throw IllegalStateException while the include counts stay
 * readable.
 */
package com.meltenia.parser.cpp;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.project.ISourceCodeFileExtensionsProvider;
import com.meltenia.utils.io.IOUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompletionContext;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IParserLogService;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.dom.parser.c.CEnumeration;
import org.eclipse.cdt.internal.core.dom.parser.c.CFunction;
import org.eclipse.cdt.internal.core.dom.parser.c.CStructure;
import org.eclipse.cdt.internal.core.dom.parser.c.CVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLinkageSpecification;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTQualifiedName;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPClassType;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPEnumeration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPField;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPFunction;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPMethod;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.core.runtime.CoreException;

/**
 * Wrapper around the CDT AST Visitor, for extracting file's dependencies
 *
 */
public class CCppParsableFile extends ASTVisitor implements ICCppParsableFile {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Absolute and normalized, because it is compared as a string with the containing file names
     * CDT reports, and both must use the same form.
     */
    private final Path file;
    private final boolean isHeader, isImplementationFile, replaceAngleBrackets;
    /**
     * Copied from the list sizes at the end of include analysis, so they remain readable after
     * freeMemory nulls the lists.
     */
    private int resolvedHeadersCount, unresolvedHeadersCount;
    private boolean freed = false;
    private boolean isParsed = false;
    /**
     * Paths of headers whose declarations are defined in this file; filled only when
     * isImplementationFile is true.
     */
    private Set<String> implementedHeaders;
    /**
     * Keyed by the path of the file holding the referenced declaration, or the definition when no
     * declaration was found, with one location per name occurrence in this file.
     */
    private Map<String, List<DependencyLocation>> referencedFiles;
    private List<String> resolvedHeaders;
    private String[] includeResolutionPaths;
    /**
     * Declarators from declarations in other files, keyed by name; the first one seen for a name
     * is kept.
     */
    private Map<String, IASTDeclarator> externalFunctionDeclarations;
    /**
     * Resolved include paths whose directive is written in this file itself, a subset of
     * resolvedHeaders.
     */
    private List<String> directIncludes;
    /**
     * Ascending offsets of every newline character in the source, used to turn node offsets into
     * columns.
     */
    private int[] lineOffsets;
    /**
     * Written names of non-system includes that could not be resolved; null until include analysis
     * runs.
     */
    private List<String> unresolvedIncludes;
    
    /**
     * Creates a parsable file for a file path.
     * 
     * @param file path of the parsable file
     * @param includeResolutionPaths paths used to resolve #include search paths
     */
    public CCppParsableFile(final String file, final String ... includeResolutionPaths) {
        this(Paths.get(file), includeResolutionPaths);
    }
    
    /**
     * Same as the path constructor; replaceAngleBrackets is handed to CustomFileContent when the
     * file is read.
     */
    public CCppParsableFile(final String file, final boolean replaceAngleBrackets, final String ... includeResolutionPaths) {
        this(Paths.get(file), replaceAngleBrackets, includeResolutionPaths);
    }

    /**
     * Creates a parsable file for a path.
     * 
     * @param file path of the parsable file
     */
    public CCppParsableFile(Path file, final String ... includeResolutionPaths) {
        // Angle-bracket replacement is off unless requested.
        this(file, false, includeResolutionPaths);
    }

    /**
     * Creates a parsable file for a path.
     * 
     * @param file path of the parsable file
     */
    public CCppParsableFile(Path file, boolean replaceAngleBrackets, final String ... includeResolutionPaths) {
        this.file = file.toAbsolutePath().normalize();
        this.implementedHeaders = new HashSet<>();
        this.referencedFiles = new HashMap<>();
        this.resolvedHeaders = new ArrayList<>();
        this.externalFunctionDeclarations = new HashMap<>();
        this.directIncludes = new ArrayList<>();

        // ASTVisitor calls the matching visit methods only for node kinds whose flag is set, so
        // without these the name and declaration callbacks below would never run.
        this.shouldVisitNames = true;
        this.shouldVisitDeclarations = true;
        this.shouldVisitDeclarators = true;

        // Classification is by extension against the C++ extension lists; a file matching neither
        // list never records implemented headers, and a header treats every name as qualified in
        // visit(IASTName).
        this.isHeader = IOUtils.hasExtension(this.file, ISourceCodeFileExtensionsProvider.CPP.getHeaderFilesExtensions());
        this.isImplementationFile = IOUtils.hasExtension(this.file, ISourceCodeFileExtensionsProvider.CPP.getImplementationFilesExtensions());
        
        this.includeResolutionPaths = includeResolutionPaths;
        this.replaceAngleBrackets = replaceAngleBrackets;
    }

    /**
     * Parses the CPP file, calling each declaration using the visitor.
     * 
     * 
     */
    @Override
    public void parse() {
        // A second call after success does nothing; a failed parse leaves isParsed false, so a
        // later call tries again.
        if (this.isParsed() || null == file) {
            return;
        }

        try {
            IASTTranslationUnit translationUnit = parseASTTranslationUnit();
            
            //after ast creation, visit all elements
            translationUnit.accept(this);
            
            // Include statistics come from the translation unit's include directives, not from
            // anything the visitor collected.
            calculateIncludeResolutionStats(translationUnit);
            
            // Reached only when building, visiting and include analysis all succeeded.
            isParsed = true;
        } catch (Exception | java.lang.Error e) {
            // Any exception or error is logged and swallowed, leaving the object unparsed but
            // keeping whatever the visitor had already collected.
            logger.warn("Error while parsing {}: {} ({})", file, e.getMessage(), e.getClass().getName());
            
            // An OutOfMemoryError matches neither catch type below, so throwing it again
            // propagates it out of parse; every other failure stops here.
            if (e instanceof OutOfMemoryError) {
                try {
                    throw e;
                } catch (IOException | CoreException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    public IASTTranslationUnit parseASTTranslationUnit() throws IOException, CoreException {
        // No predefined macros are given; the include resolution paths form the include search
        // path, and parser log output is discarded.
        final IScannerInfo scannerInfo = new ScannerInfo(new HashMap<>(), includeResolutionPaths);
        final IParserLogService parserLogService = new NullLogService();
        final IncludeFileContentProvider includeContentProvider = new SimpleIncludeContentProvider();
        final FileContent fileContent = CustomFileContent.getFileContent(file, replaceAngleBrackets);
        
        logger.trace("Parsing file {}", file);
        // Every file is parsed as GNU C++ and no index is passed, so bindings come only from this
        // file and the headers the include provider supplies.
        IASTTranslationUnit translationUnit = GPPLanguage.getDefault()
                        .getASTTranslationUnit(fileContent, scannerInfo, includeContentProvider, null, ILanguage.OPTION_IS_SOURCE_UNIT, parserLogService);
        
        // Offsets come from the same content the parser read, so the columns stored in
        // referencedFiles match the parsed text.
        computeLineOffsets(fileContent);
        
        return translationUnit;
    }

    /**
     * Visits declarations, registering extern declarations for alternative
     * resolution lookups.
     */
    @Override
    public int visit(IASTDeclaration declaration) {
        //skips the declaration if it is not from the same file
        if (!Paths.get(declaration.getContainingFilename()).equals(file)) {
            // For a declaration from an included file only the first declarator is recorded as a
            // fallback; for example "int a, b;" in a header registers only "a".
            if (declaration instanceof IASTSimpleDeclaration) {
                IASTDeclarator[] declarators = ((IASTSimpleDeclaration) declaration).getDeclarators();
                
                if (declarators.length > 0) {
                    putExternalFunctionDeclarator(declarators[0]);
                }
            } else if (declaration instanceof CPPASTLinkageSpecification) {
                // extern "C" blocks from included files are entered so the declarations inside
                // them are visited one by one and registered too.
                return ASTVisitor.PROCESS_CONTINUE;
            }

            // Skipping keeps names inside included code from being counted as references made by
            // this file.
            return ASTVisitor.PROCESS_SKIP;
        }

        return ASTVisitor.PROCESS_CONTINUE;
    }
    
    /**
     * Returns the first node of a declarations array, or null when the array is null or empty.
     */
    Function<IASTNode[], IASTNode> firstOrNull = nodes -> 
    (nodes != null && nodes.length != 0) ? nodes[0] : null;

    /**
     * Visits names and extracts useful information for project analysis.
     * 
     */
    @Override
    public int visit(IASTName name) {
        // A name whose binding matches none of the branches below gets neither declaration nor
        // definition and records nothing.
        final IBinding binding = name.resolveBinding();
        IASTNode declaration = null;
        IASTNode definition = null;
        // In a header every name counts as qualified, so methods and C++ enums are tracked there
        // even when written unqualified.
        final boolean isQualified = (name instanceof CPPASTQualifiedName) || isHeader;
        // A segment of a qualified name is skipped for methods and C++ functions; the enclosing
        // qualified name is visited too and records the reference once.
        final boolean isParentAName = name.getParent() instanceof CPPASTQualifiedName;

        if (binding instanceof IFunction) {
            // An unqualified method name in an implementation file still reaches the CPPFunction
            // branch, since CPPMethod is a CPPFunction, and reads the same declarations and
            // definition there.
            if (binding instanceof CPPMethod && isQualified && !isParentAName) {
                // this is a method whose name is qualified or appears in a header
                declaration = firstOrNull.apply(((CPPFunction) binding).getDeclarations());
                definition = ((CPPMethod) binding).getDefinition();
            } else if (binding instanceof CFunction) {
                // this is a C function
                declaration = firstOrNull.apply(((CFunction) binding).getDeclarations());
                definition = ((CFunction) binding).getDefinition();
            } else if (binding instanceof CPPFunction && !isParentAName) {
                // this is a function which name has no scope
                declaration = firstOrNull.apply(((CPPFunction) binding).getDeclarations());
                definition = ((CPPFunction) binding).getDefinition();
            }

            // When the parser found no declaration, a declarator remembered from an included file
            // under the same plain name is used instead.
            if (null == declaration) {
                declaration = getExternalFunctionDeclarator(name.toString());
            }

            // addImplementation records a header only when the declaration lies in another file
            // and the definition lies in this one.
            addImplementation(declaration, definition);
        } else if (binding instanceof IVariable) {
            // Variables and fields never call addImplementation; they only add references.
            if (binding instanceof CPPField) {
                // occurrence of a field inside a method
                final CPPField field = ((CPPField) binding);
                declaration = firstOrNull.apply(field.getDeclarations());
                definition = field.getDefinition();
            } else if (binding instanceof CPPVariable) {
                // find occurrence of a global variable
                CPPVariable var = (CPPVariable) binding;
                declaration = firstOrNull.apply((var.getDeclarations()));
                definition = var.getDefinition();
            } else if (binding instanceof CVariable) {
                CVariable var = (CVariable) binding;
                declaration = firstOrNull.apply((var.getDeclarations()));
                definition = var.getDefinition();
            } else if (binding instanceof IParameter) {
            }
        } else if (binding instanceof ICompositeType) {
            // Types get only a definition, so the reference points at the file defining the type,
            // and addImplementation, which needs both nodes, records nothing.
            if (binding instanceof CPPClassType) {
                // define a class's definition as its declaration
                final CPPClassType cppClass = (CPPClassType) binding;
                definition = cppClass.getDefinition();
            } else if (binding instanceof CStructure) {
                final CStructure cStructure = (CStructure) binding;
                definition = cStructure.getDefinition();
            }

            addImplementation(declaration, definition);
        } else if (binding instanceof IEnumeration) {
            // define an enum's definition as its declaration
            if (binding instanceof CPPEnumeration && isQualified) {
                declaration = firstOrNull.apply(((CPPEnumeration) binding).getDeclarations());
                definition = ((CPPEnumeration) binding).getDefinition();
            } else if (binding instanceof CEnumeration) {
                CEnumeration enumeration = (CEnumeration) binding;
                
                declaration = firstOrNull.apply(enumeration.getDeclarations());
                definition = enumeration.getDefinition();
            }

            addImplementation(declaration, definition);
        }

        // The declaration's file is preferred as the dependency target; the definition is used
        // only when no declaration was found.
        if (null != declaration) {
            addReferencedFiles(name, declaration);
        } else if (null != definition) {
            addReferencedFiles(name, definition);
        }

        return ASTVisitor.PROCESS_CONTINUE;
    }

    /**
     * When the field is declared with a named type that is a class, struct or enum, returns that
     * type's first declaration; otherwise returns the field's own first declaration, or null.
     */
    private IASTNode getFieldDeclarator(CPPField field) {
        IASTNode declaration = firstOrNull.apply(field.getDeclarations());

        if ((declaration instanceof IASTSimpleDeclaration)
                && (((IASTSimpleDeclaration) declaration).getDeclSpecifier() instanceof IASTNamedTypeSpecifier)) {
            IASTNamedTypeSpecifier declSpecifier = (IASTNamedTypeSpecifier) ((IASTSimpleDeclaration) declaration).getDeclSpecifier();
            IBinding fieldDeclaratorBinding = declSpecifier.getName().getBinding();

            if (fieldDeclaratorBinding instanceof CPPClassType) {
                final CPPClassType declaratorType = (CPPClassType) fieldDeclaratorBinding;
                declaration = firstOrNull.apply(declaratorType.getDeclarations());
            } else if (fieldDeclaratorBinding instanceof CStructure) {
                final CStructure declaratorType = (CStructure) fieldDeclaratorBinding;
                declaration = firstOrNull.apply(declaratorType.getDeclarations());
            } else if (fieldDeclaratorBinding instanceof CEnumeration) {
                final CEnumeration declaratorType = (CEnumeration) fieldDeclaratorBinding;
                declaration = firstOrNull.apply(declaratorType.getDeclarations());
            } else if (fieldDeclaratorBinding instanceof CPPEnumeration) {
                final CPPEnumeration declaratorType = (CPPEnumeration) fieldDeclaratorBinding;
                declaration = firstOrNull.apply(declaratorType.getDeclarations());
            }
        }

        return declaration;
    }

    private void addImplementation(IASTNode declarator, IASTNode definition) {
        if (isImplementation(declarator, definition)) {
            // Only implementation files record headers, so a header defining another header's
            // declaration adds nothing.
            if (isImplementationFile()) {
                this.implementedHeaders.add(declarator.getContainingFilename());
            }
        }
    }

    private boolean isImplementation(IASTNode declarator, IASTNode definition) {
        return declarator != null && definition != null
                && !declarator.getContainingFilename().equals(definition.getContainingFilename())
                && !file.toString().equals(declarator.getContainingFilename())
                && file.toString().equals(definition.getContainingFilename());
    }

    private void addReferencedFiles(IASTName name, IASTNode declarator) {
        IASTFileLocation location = name.getFileLocation();
        
        // References whose target is this file itself, names with empty text and names without a
        // file location are dropped.
        if (declarator != null
                && !declarator.getContainingFilename().equals(file.toString()) 
                && !name.toString().isEmpty()
                && location != null) {
            final String filePath = declarator.getContainingFilename();
            final int columnStart = this.getColumnStart(location);
            // The end column assumes the name sits on one line: a name of length 6 starting at
            // column 4 gives an end of 10, one past its last character.
            final int columnEnd = columnStart + location.getNodeLength();
            final int lineStart = location.getStartingLineNumber();
            final int lineEnd = location.getEndingLineNumber();

            DependencySourceType type = getDependencyType(name);

            // Each occurrence appends its own entry, so repeated uses of one symbol give several
            // locations under the same path.
            this.referencedFiles.computeIfAbsent(filePath, key -> new ArrayList<>())
                    .add(new DependencyLocation(type, lineStart, lineEnd, columnStart, columnEnd));
        }
    }

    private DependencySourceType getDependencyType(IASTName name) {
        DependencySourceType type = DependencySourceType.UNKNOWN;
        IASTCompletionContext context = name.getCompletionContext();

        // Checks run in order, so a member variable reached through "obj.x" is ACCESS rather than
        // CALL; a member call such as "obj.run()" gives CALL, while a plain function call, whose
        // context is not a field reference, stays UNKNOWN.
        if (name.getBinding() instanceof ICompositeType) {
            type = DependencySourceType.USE;
        } else if (name.getBinding() instanceof IVariable) {
            type = DependencySourceType.ACCESS;
        } else if (context instanceof IASTFieldReference) {
            type = DependencySourceType.CALL;
        }
        
        return type;
    }

    /**
     * Returns the function declarator related to a function name, from the
     * already found declarations for the entire AST.
     * 
     * These declarations are usually called alternative declarators, because
     * they are not the official declarator according to the parser.
     * 
     */
    protected IASTDeclarator getExternalFunctionDeclarator(String functionName) {
        return externalFunctionDeclarations.getOrDefault(functionName, null);
    }

    /**
     * Called for the first declarator of each simple declaration in an included file, which can
     * name a variable or type as well as a function.
     */
    protected void putExternalFunctionDeclarator(IASTDeclarator declarator) {
        final String functionName = declarator.getName().toString();

        // Unnamed declarators are ignored, and for a repeated name the declarator visited first in
        // AST order is kept.
        if (!functionName.isEmpty()) {
            externalFunctionDeclarations.putIfAbsent(functionName, declarator);
        }
    }

    /**
     * Returns a map of function names and their suggested declarator.
     *
     * @see #getExternalFunctionDeclarator(String)
     */
    protected Map<String, IASTDeclarator> getExternalFunctionDeclarations() {
        // Returns the live map rather than a copy; it is null after freeMemory.
        return this.externalFunctionDeclarations;
    }

    @Override
    public void freeMemory() {
        // Runs once; nulling the collections lets them be garbage collected, while the path, flags
        // and include counts remain available.
        if (!this.freed) {
            this.freed = true;
            this.implementedHeaders = null;
            this.referencedFiles = null;
            this.externalFunctionDeclarations = null;
            this.includeResolutionPaths = null;
            this.resolvedHeaders = null;
            this.directIncludes = null;
            this.lineOffsets = null;
            this.unresolvedIncludes = null;
            
            logger.trace("Freed parsing information of file {}", getFilePath());
        }
    }

    @Override
    public Path getFilePath() {
        return file;
    }

    @Override
    public List<String> getResolvedIncludes() {
        // Once freeMemory has run this throws IllegalStateException instead of returning null.
        this.throwIfFreed();

        return resolvedHeaders;
    }

    @Override
    public List<String> getDirectIncludes() {
        this.throwIfFreed();
        
        return directIncludes;
    }

    private void throwIfFreed() {
        if (this.freed) {
            throw new IllegalStateException("This object has been freed and therefore it's state is emtpy.");
        }
    }

    @Override
    public Set<String> getImplementedHeaders() {
        this.throwIfFreed();

        return this.implementedHeaders;
    }

    @Override
    public Map<String, List<DependencyLocation>> getReferencedFiles() {
        this.throwIfFreed();

        return referencedFiles;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }

    @Override
    public boolean isImplementationFile() {
        return isImplementationFile;
    }

    @Override
    public boolean isParsed() {
        return isParsed;
    }

    @Override
    public boolean isFreed() {
        return freed;
    }
    
    @Override
    public int getResolvedIncludesCount() {
        // Set at the end of include analysis and kept after freeMemory; it stays 0 if parsing
        // failed before that step.
        return this.resolvedHeadersCount;
    }
    
    @Override
    public int getUnresolvedIncludesCount() {
        return this.unresolvedHeadersCount;
    }
    
    public List<String> getUnresolvedIncludes() {
        // Null until calculateIncludeResolutionStats runs, and null again after freeMemory.
        return this.unresolvedIncludes;
    }
    
    public void calculateIncludeResolutionStats(final IASTTranslationUnit translationUnit) {
        unresolvedIncludes = new ArrayList<>();
        
        for (IASTPreprocessorIncludeStatement includeStmt: translationUnit.getIncludeDirectives()) {
            //discard system includes
            if (includeStmt.isSystemInclude()) 
                continue;
            
            String includePath = includeStmt.getPath();
            
            // An empty resolved path marks the include as unresolved, stored by its written name;
            // otherwise the path is stored, and it also goes to directIncludes when the directive
            // is written in this file rather than in a header it pulls in.
            if (includePath.isEmpty()) {
                unresolvedIncludes.add(includeStmt.getName().toString());
            } else {
                resolvedHeaders.add(includePath);
                
                if (includeStmt.isPartOfTranslationUnitFile()) {
                    directIncludes.add(includePath);
                }
            }
        }
        
        // Example: three non-system includes of which two resolved log "Resolved 2/3 headers";
        // system includes appear in neither number.
        if (translationUnit.getIncludeDirectives().length > 0) {
            long totalHeaders = resolvedHeaders.size() + unresolvedIncludes.size();
            
            logger.trace("Resolved {}/{} headers in this file ({} resolution paths)",
                    resolvedHeaders.size(), totalHeaders, includeResolutionPaths.length
            );
            
            if (unresolvedIncludes.size() > 0) {
                logger.trace("Could not resolve {}/{} includes in this file",
                        unresolvedIncludes.size(), totalHeaders
                );
            }
        }
        
        this.resolvedHeadersCount = resolvedHeaders.size();
        this.unresolvedHeadersCount = unresolvedIncludes.size();
    }
    
    private void computeLineOffsets(FileContent fileContent) {
        // Only InternalFileContent exposes the source characters; for other content the array
        // stays empty, and getColumnStart then uses the raw offset as the column.
        if (fileContent instanceof InternalFileContent) {
            InternalFileContent internalContent = (InternalFileContent) fileContent;
            List<Integer> offsets = new ArrayList<>();
            int len = internalContent.getSource().getLength();

            // A single pass in source order, so the offsets come out ascending, which the binary
            // search in getColumnStart relies on.
            for (int i = 0; i < len; i++) {
                if (internalContent.getSource().get(i) == '\n') {
                    offsets.add(i);
                }
            }

            lineOffsets = new int[offsets.size()];

            for (int i = 0; i < lineOffsets.length; i++) {
                lineOffsets[i] = offsets.get(i);
            }
        } else  {
            lineOffsets = new int[0];
        }
    }

    private int getColumnStart(IASTFileLocation symbolLocation) {
        // Stays 0 when lineOffsets is null, for example after freeMemory.
        int column = 0;

        if (lineOffsets != null) {
            int idx = Arrays.binarySearch(lineOffsets, symbolLocation.getNodeOffset());
            // lineOffsets holds the offsets of '\n' characters, so a miss in binarySearch points
            // just past the last newline before the name. Example: newlines at 9 and 20 and a name
            // at offset 25 give -3, so line is 1 and the column is 25 - 20 - 1 = 4, counted from
            // 0. With no newline before the offset, line is -1 and the column is the offset.
            int line = (idx > 0) ? idx : -idx - 2;

            if (line < lineOffsets.length && line >= 0) {
                column = symbolLocation.getNodeOffset() - lineOffsets[line] - 1;
            } else if (line == -1) {
                column = symbolLocation.getNodeOffset();
            }
        }
        return column;
    }
}
