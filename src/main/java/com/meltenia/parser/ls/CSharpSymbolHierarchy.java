package com.meltenia.parser.ls;

import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Range;
import com.meltenia.utils.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.SymbolKind;
import org.jetbrains.annotations.NotNull;

import static com.meltenia.lsp.api.SymbolGroups.CONTAINERS;
import static com.meltenia.lsp.api.SymbolGroups.FUNCTIONS;
import static com.meltenia.lsp.api.SymbolGroups.TYPES;
import static com.meltenia.lsp.api.SymbolGroups.isAnyOf;

/**
 * Creates the {@link SymbolGroups#CONTAINERS} hierarchy for C#.
 */
public class CSharpSymbolHierarchy implements ISymbolHierarchy {

    private static final Logger logger = LogManager.getLogger();

    public static final String SEPARATOR = ".";
    private static final Path EMPTY_PATH = Path.of(".");

    private Map<String, DocumentSymbol> hierarchy;
    private Set<Path> projectRootDirectories;

    public CSharpSymbolHierarchy() {
        this.hierarchy = new HashMap<>();
    }

    /**
     * Processes the symbol hierarchy for this symbol by merging multiple
     * files {@link DocumentSymbol DocumentSymbols} from of the same namespace into a single one.
     * The merging itself is necessary as C# can have multiple instances of the same namespace,
     * yet the symbol nodes themselves do not connect them.
     * <p>
     * Also sets the full names using {@link #getQualifiedName(DocumentSymbol) getQualifiedName}.
     */
    @Override
    public void makeSymbolHierarchy(Map<String, List<DocumentSymbol>> compilationUnits,
                                    Set<Path> projectDirectories) {

        projectRootDirectories = projectDirectories;
        // Types that appear directly in a compilation unit's symbol list are gathered under a
        // synthetic namespace. It is added to the caller's map only when it has children.
        DocumentSymbol defaultNs = createDefaultNamespace(compilationUnits);
        if (!defaultNs.getChildren().isEmpty()) {
            // This mutates the caller's map. The collected types also stay listed in their own
            // files' entries.
            compilationUnits.put(defaultNs.getUri(), List.of(defaultNs));
        }

        Set<DocumentSymbol> namespaces = compilationUnits.values().stream().flatMap(Collection::stream)
                .flatMap(DocumentSymbol::stream)
                .filter(d -> isAnyOf(d, CONTAINERS))
                .collect(Collectors.toSet());

        // Names must be set before the URIs are replaced and before the hierarchy is built,
        // because buildHierarchy keys and merges on the qualified name.
        setQualifiedNameToNamespaces(namespaces);
        stripURIFromNamespaces(namespaces);
        hierarchy = buildHierarchy(namespaces);
    }

    private void setQualifiedNameToNamespaces(Set<DocumentSymbol> namespaces) {
        // Parent links must exist first: they decide which namespaces count as top-level and are
        // followed by getQualifiedName.
        namespaces.forEach(DocumentSymbol::setChildrenParent);

        for (DocumentSymbol ns : namespaces) {
            if (ns.getParent() == null) {
                // Only top-level namespaces read their name from the source text, because a dotted
                // declaration such as "namespace A.B" is one symbol. A blank result leaves the
                // name unchanged.
                Optional<String> qName = readQualifiedName(ns);
                qName.filter(Predicate.not(String::isBlank))
                        .ifPresent(ns::setQualifiedName);
            }
        }
        namespaces.stream().filter(d -> d.getParent() != null)
                .forEach(s -> s.setQualifiedName(getQualifiedName(s)));

        // Runs after all names are set: a top-level "A.B" is linked to the namespace named "A", if
        // one exists.
        for (DocumentSymbol ns : namespaces) {
            if (ns.getParent() == null) {
                DocumentSymbol parent = getParentNamespace(ns.getQualifiedName(), namespaces);
                ns.setParent(parent);
            }
        }
    }

    private void stripURIFromNamespaces(Set<DocumentSymbol> namespaces) {
        for (DocumentSymbol ns : namespaces) {
            // Each namespace's file URI is replaced by the URI of the directory returned for its
            // file, or "." if none is found. Namespaces from files under the same directory then
            // share one URI.
            Path path = IOUtils.getContainingDirectory(projectRootDirectories, ns.getPath())
                    .orElse(Paths.get("."));
            ns.setUri(path.toUri().toString());
        }
    }

    /**
     * Build the hierarchy tree by merging the namespaces
     */
    private Map<String, DocumentSymbol> buildHierarchy(Set<DocumentSymbol> namespaces) {
        TreeMap<String, DocumentSymbol> hierarchy = new TreeMap<>();

        for (DocumentSymbol n : namespaces) {
            // computeIfPresent has to run before putIfAbsent. In the reverse order, the first
            // symbol for a name would be merged with itself.
            hierarchy.computeIfPresent(n.getQualifiedName(), (k, v) -> mergeSymbols(v, n));
            hierarchy.putIfAbsent(n.getQualifiedName(), n);
        }
        // done again so that the merged symbols also get their children's parents set
        hierarchy.values().stream().flatMap(DocumentSymbol::stream).forEach(DocumentSymbol::setChildrenParent);
        // Names are recomputed from the final parent links, after merging has replaced symbols.
        // Namespaces keep the qualified names they are keyed by: a dotted one may have a parent.
        hierarchy.values().stream().flatMap(DocumentSymbol::stream).filter(ds -> !isAnyOf(ds, CONTAINERS))
                .forEach(ds -> ds.setQualifiedNameAutomatically(SEPARATOR));
        return hierarchy;
    }


    private String getQualifiedName(DocumentSymbol s) {
        if (s == null) {
            return "";
        }
        if (s.getParent() != null) {
            return getQualifiedName(s.getParent()) + SEPARATOR + s.getName();
        }
        return s.getName();
    }

    /**
     * Returns the namespace whose qualified name is the specified {@code qualifiedName} without its last
     * element, or null if there is none
     */
    private DocumentSymbol getParentNamespace(String qualifiedName, Set<DocumentSymbol> namespaces) {
        if (qualifiedName.contains(SEPARATOR)) {
            // For example, "A.B.C" gives "A.B". A name without a separator has no parent
            // namespace.
            String parentName = qualifiedName.substring(0, qualifiedName.lastIndexOf(SEPARATOR));
            return namespaces.stream()
                    .filter(ns -> ns.getQualifiedName().equals(parentName))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, DocumentSymbol> getHierarchyMap() {
        return hierarchy;
    }

    @Override
    public boolean symbolMatchesIncomingCallLocation(DocumentSymbol ds, CallHierarchyIncomingCall incomingCall) {
        if (isAnyOf(ds, TYPES, FUNCTIONS)) {
            // Only types and functions can match, and only by equal selection range; other kinds
            // never match.
            return ds.getSelectionRange().equals(incomingCall.getFrom().getSelectionRange());
        }
        return false;
    }

    @NotNull
    private DocumentSymbol createDefaultNamespace(Map<String, List<DocumentSymbol>> compilationUnits) {
        // The infinite range makes the synthetic namespace cover any position in any file.
        Range range = Range.getInfiniteRange();
        String path = projectRootDirectories.stream()
                .findFirst()
                .orElse(EMPTY_PATH)
                .toUri()
                .toString();
        ArrayList<DocumentSymbol> children = new ArrayList<>();
        DocumentSymbol defaultNs = new DocumentSymbol("DefaultNamespace", SymbolKind.Namespace, range, range, path, children);
        compilationUnits.values().stream()
                .flatMap(Collection::stream)
                .filter(d -> TYPES.contain(d.getKind()))
                .forEach(s -> defaultNs.getChildren().add(s));
        return defaultNs;
    }

    private DocumentSymbol mergeSymbols(DocumentSymbol n1, DocumentSymbol n2) {
        // A merged namespace spans several files, so its ranges are infinite. The name, kind, URI
        // and qualified name come from n1.
        DocumentSymbol n = new DocumentSymbol(n1.getName(), n1.getKind(), Range.getInfiniteRange(), Range.getInfiniteRange(),
                n1.getUri(), new ArrayList<>(n1.getChildren().size() + n2.getChildren().size() + 2));
        n.setQualifiedName(n1.getQualifiedName());
        n.getChildren().addAll(n1.getChildren());
        n.getChildren().addAll(n2.getChildren());
        n.setChildrenParent();
        if (n1.getParent() != null) {
            n1.getParent().getChildren().remove(n1);
            n1.getParent().getChildren().add(n);
        }
        if (n2.getParent() != null) {
            n2.getParent().getChildren().remove(n2);
            // When both inputs share a parent, n was already added there for n1. Removing it
            // before re-adding keeps a single entry.
            n2.getParent().getChildren().remove(n);
            n2.getParent().getChildren().add(n);
        }
        // n1's parent wins when both inputs have one.
        DocumentSymbol parent = Optional.ofNullable(n1.getParent())
                .or(() -> Optional.ofNullable(n2.getParent())).orElse(null);
        n.setParent(parent);
        return n;
    }

    /**
     * Filters comments and empty characters from the specified {@code ns} selection range, resulting in a possibly qualified
     * name. Namespaces without a parent are the only ones that can be prepended with "using" or other code statements,
     * so they should be the only ones processed by this method.
     */
    private Optional<String> readQualifiedName(DocumentSymbol ns) {
        try (Stream<String> stream = IOUtils.tryReadLines(ns.getPath(), StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1).stream()) {
            Range range = ns.getSelectionRange();
            // For example, a selection from line 3 to line 4 gives 2 lines, taken from line index
            // 3 onward.
            int rangeLinesCount = range.getEnd().getLine() - range.getStart().getLine() + 1;
            List<String> lines = stream.skip(range.getStart().getLine()).limit(rangeLinesCount)
                    .collect(ArrayList::new, List::add, List::addAll);
            return extractQualifiedName(range, lines);
        } catch (IOException e) {
            logger.warn("Could not retrieve full name for symbol '{}': {}",
                    ns.getName(), e.getMessage());
            return Optional.empty();
        }
    }

    public Optional<String> extractQualifiedName(Range range, List<String> lines) {
        if (lines.isEmpty()) {
            return Optional.empty();
        }
        String firstLine = lines.get(0);
        byte[] bytes = firstLine.getBytes();
        // strip a UTF-8 byte order mark
        if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
            // Keeps a leading byte order mark out of the extracted name.
            lines.set(0, new String(Arrays.copyOfRange(bytes, 3, bytes.length)));
        }
        // Lines are joined with line breaks, so offsets on later lines shift by the lengths of
        // the earlier lines and their breaks, and a line comment ends at its line.
        String line = String.join("\n", lines);
        int start = range.getStart().getCharacter();
        // For example, lines "namespace Foo." (14 chars) and "    Bar" with start character 10 and
        // end character 7 give end = 7 + 14 + 1 = 22. The substring "Foo.\n    Bar" becomes "Foo.Bar".
        int end = range.getEnd().getCharacter() +
                lines.stream().limit(lines.size() - 1).mapToInt(l -> l.length() + 1).sum();

        String qualifiedName = line.substring(start, end)
                .replaceAll("(//.*|/\\*(?s:.+?)\\*/|\\s+)+?", "");

        return Optional.of(qualifiedName);
    }

}
