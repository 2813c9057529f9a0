package com.meltenia.parser.ls;

import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Range;
import com.meltenia.utils.io.IOUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Builds one package symbol per source directory and one file symbol per module. Each file symbol
 * gets a synthetic module_body child that holds its top-level functions, variables, constants and
 * literals.
 */
public class PythonSymbolHierarchy implements ISymbolHierarchy {

    private static final String SEPARATOR = ".";
    static final String MODULE_BODY = "module_body";

    private Set<Path> projectRootDirectories;
    private Map<String, DocumentSymbol> hierarchy;

    /**
     * Packages that produce the same qualified name must be equal for distinct() to merge them. An
     * example is files directly under two roots named util, which both yield "util". Otherwise
     * toMap throws IllegalStateException.
     */
    @Override
    public void makeSymbolHierarchy(Map<String, List<DocumentSymbol>> compilationUnits, Set<Path> projectDirectories) {

        // Store the project root directories.
        projectRootDirectories = projectDirectories;

        // First generate the module symbols based on the URIs
        Map<String, DocumentSymbol> modules = compilationUnits.entrySet().stream()
                // Transform the entry (URI, Symbols) into something easier to map (URI, Module)
                .map(e -> Pair.of(e.getKey(), compilationUnitToFileDocSymbol(e)))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

        // Next, generate the package hierarchy from the file URIs
        hierarchy = compilationUnits.keySet().stream()
                .map(this::uriToPackageDocSymbol)
                .distinct()
                .collect(Collectors.toMap(DocumentSymbol::getQualifiedName, d -> d));

        // Connect the parents to the children based on the document symbols in the hierarchy
        hierarchy.forEach((qName, symbol) -> {
            // This reads the hierarchy field, so it runs only after the field has been assigned.
            List<DocumentSymbol> children = findAllDirectChildrenByComparingNames(symbol);
            symbol.getChildren().addAll(children);
            symbol.setChildrenParent();
        });
        modules.forEach((uri, symbol) -> {
            // Here we need to get the uri and find its position in the hierarchy
            String parentPackageName = getContainingPackageName(uri);
            // Every file URI also produced a package with this same name, so the lookup finds a
            // parent.
            DocumentSymbol parentSymbol = hierarchy.get(parentPackageName);
            parentSymbol.getChildren().add(symbol);
            symbol.setParent(parentSymbol);
        });

        // Parent links are set again for every symbol streamed from each module, now that the
        // modules hang under packages.
        modules.values().stream().flatMap(DocumentSymbol::stream).forEach(DocumentSymbol::setChildrenParent);
        hierarchy.values().forEach(DocumentSymbol::setChildrenParent);

        // Qualified names are computed last, once every parent link is in place.
        hierarchy.values().forEach(d -> d.setQualifiedNameAutomatically(SEPARATOR));
        modules.values().stream().flatMap(DocumentSymbol::stream).forEach(d -> d.setQualifiedNameAutomatically(SEPARATOR));

    }

    @Override
    public boolean symbolMatchesIncomingCallLocation(DocumentSymbol ds, CallHierarchyIncomingCall incomingCall) {
        if (SymbolGroups.isAnyOf(ds, SymbolGroups.TYPES, SymbolGroups.FUNCTIONS)) {
            // Symbols match a call only when their selection ranges are exactly equal; other
            // symbol kinds never match.
            return ds.getSelectionRange().equals(incomingCall.getFrom().getSelectionRange());
        }
        return false;
    }

    @Override
    public Map<String, DocumentSymbol> getHierarchyMap(){return hierarchy;}

    /**
     * Build module root symbol, which will contain all top-level declarations
     */
    private DocumentSymbol compilationUnitToFileDocSymbol(Map.Entry<String, List<DocumentSymbol>> e) {

        // Only a trailing ".py" is removed, so "tools.py" becomes "tools" and "my.pyre.py"
        // becomes "my.pyre".
        String moduleName = getModuleName(e.getKey());

        // Top-level functions, variables, constants and literals go into the module body.
        Predicate<DocumentSymbol> moduleBodyPredicate = c -> SymbolGroups.isAnyOf(c.getKind(), SymbolGroups.FUNCTIONS,
                SymbolGroups.VARIABLES, SymbolGroups.CONSTANTS, SymbolGroups.LITERALS);
        List<DocumentSymbol> body = e.getValue().stream()
                .filter(moduleBodyPredicate)
                .toList();

        // the others stay within the file
        List<DocumentSymbol> contents = e.getValue().stream()
                .filter(c -> !moduleBodyPredicate.test(c))
                .collect(ArrayList::new, List::add, List::addAll);

        // The file and its module_body share the same infinite range and URI. The module_body gets
        // kind Class so it can be treated as a unit.
        DocumentSymbol file = new DocumentSymbol(moduleName, SymbolKind.File, Range.getInfiniteRange(), Range.getInfiniteRange(), e.getKey(), contents);
        DocumentSymbol moduleFunctionBody = new DocumentSymbol(MODULE_BODY, SymbolKind.Class, file.getRange(), file.getSelectionRange(), file.getUri(), body);

        // module_body is appended after the file's other top-level symbols.
        file.getChildren().add(moduleFunctionBody);
        moduleFunctionBody.setParent(file);

        return file;
    }

    /**
     * Creates the package symbol for the directory containing the given file.
     *
     * @param fileUri - The URI of file.
     * @return modulePackage - Containing package for the given URI.
     */
    private DocumentSymbol uriToPackageDocSymbol(String fileUri) {
        String qualifiedName = getContainingPackageName(fileUri);
        // The simple name is the last dotted segment, e.g. "a.b.c" gives "c".
        String name = qualifiedName.contains(".") ?  qualifiedName.substring(qualifiedName.lastIndexOf(".") + 1) : qualifiedName;
        // The package URI is the URI of the file's directory.
        String parentUri = IOUtils.uriToPath(fileUri).getParent().toUri().toString();
        DocumentSymbol documentSymbol = new DocumentSymbol(name, SymbolKind.Package, Range.getInfiniteRange(), Range.getInfiniteRange(), parentUri, new ArrayList<>());
        documentSymbol.setQualifiedName(qualifiedName);
        return documentSymbol;
    }

    /**
     * Get module name from uri
     * @param fileUri - URI of the file
     */
    private String getModuleName(String fileUri) {
        return IOUtils.uriToPath(fileUri).getFileName().toString().replaceAll("\\.py$", "");
    }

    /**
     * Get the containing package name for the given file URI.
     * @param fileUri - URI of the file.
     * @return the containing package name for the given file URI.
     */
    private String getContainingPackageName(String fileUri) {
        var directory = IOUtils.uriToPath(fileUri).getParent();
        var relativePath = IOUtils.getContainingDirectory(projectRootDirectories, directory).map(r -> r.relativize(directory));
        // Root /p with file /p/a/b/m.py gives "a.b". A one-segment path such as /p/a gives "a"
        // through the fallback below. A file directly in the root has an empty relative path with
        // one name, so it yields "p". Files outside every root also fall back to the directory
        // name.
        if (relativePath.isPresent() && relativePath.get().getNameCount() > 1) {
            StringBuilder moduleName = new StringBuilder();
            moduleName.append(relativePath.get().getName(0));
            for (int i = 1; i < relativePath.get().getNameCount(); i++) {
                moduleName.append(SEPARATOR);
                moduleName.append(relativePath.get().getName(i));
            }
            return moduleName.toString();
        }
        return directory.getFileName().toString();
    }

    // Direct children are the symbols of the hierarchy whose qualified name is
    // the parent's qualified name followed by exactly one more segment (i.e. x.y and x.y.z)
    private List<DocumentSymbol> findAllDirectChildrenByComparingNames(DocumentSymbol parent) {
        String qname = parent.getQualifiedName();
        return hierarchy.entrySet().stream()
                .filter(e ->
                        // All candidates need to contain the same first few words as parent module
                        e.getKey().startsWith(qname))
                .filter(e ->
                        // Only qualified names with at least one separator can be children
                        e.getKey().contains("."))
                .filter(e -> {
                    String kSimpleName = e.getKey().substring(e.getKey().lastIndexOf(".") + 1);
                    // Requires exactly one extra segment. For "a.b", "a.b.c" is a child, but
                    // "a.b.c.d" and "a.bc" are not, even though "a.bc" passes startsWith.
                    return e.getKey().equals(parent.getQualifiedName() + "." + kSimpleName);
                })
                .map(Map.Entry::getValue)
                .filter(s -> !s.equals(parent))
                .toList();
    }
}
