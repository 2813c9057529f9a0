package com.meltenia.lsp.model;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.SymbolKind;

/**
 * A symbol of a document and its children, forming a mutable tree. The parent link and the qualified
 * name are not part of {@link #equals(Object) equality}.
 */
public class DocumentSymbol implements SymbolKindHolder {

    private final String name;
    private final SymbolKind kind;
    private final Range range;
    private final Range selectionRange;
    private String uri;
    private final List<DocumentSymbol> children;
    private DocumentSymbol parent;
    private String qualifiedName;

    /**
     * @param range          The whole extent of the symbol
     * @param selectionRange The range of the symbol's identifier
     * @param children       The list of children, kept as given
     */
    public DocumentSymbol(String name, SymbolKind kind, Range range, Range selectionRange, String uri, List<DocumentSymbol> children) {
        this.name = name;
        this.kind = kind;
        this.range = range;
        this.selectionRange = selectionRange;
        this.uri = uri;
        this.children = children;
        this.qualifiedName = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public SymbolKind getKind() {
        return kind;
    }

    public Range getRange() {
        return range;
    }

    public Range getSelectionRange() {
        return selectionRange;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<DocumentSymbol> getChildren() {
        return children;
    }

    public DocumentSymbol getParent() {
        return parent;
    }

    public void setParent(DocumentSymbol parent) {
        this.parent = parent;
    }

    /**
     * Sets this symbol as the parent of each of its direct children.
     */
    public void setChildrenParent() {
        children.forEach(c -> c.setParent(this));
    }

    /**
     * @return The qualified name, which is the simple name until set otherwise
     */
    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    /**
     * Sets the qualified name to the parent's qualified name, the separator and the name. A symbol
     * without a parent keeps its qualified name.
     */
    public void setQualifiedNameAutomatically(String separator) {
        if (parent != null) {
            qualifiedName = parent.getQualifiedName() + separator + name;
        }
    }

    /**
     * @return The path of the document, from the URI
     */
    public Path getPath() {
        return Path.of(URI.create(uri));
    }

    /**
     * @return This symbol followed by all of its descendants, in pre-order
     */
    public Stream<DocumentSymbol> stream() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(DocumentSymbol::stream));
    }

    /**
     * Formats this symbol and its descendants, one per line, indenting each level by two more spaces.
     */
    public String toStringRecursive(int indent) {
        return Stream.concat(Stream.of(" ".repeat(indent * 2) + this),
                        children.stream().map(c -> c.toStringRecursive(indent + 1)))
                .collect(Collectors.joining("\n"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentSymbol that = (DocumentSymbol) o;
        return Objects.equals(name, that.name) && kind == that.kind
                && Objects.equals(range, that.range) && Objects.equals(selectionRange, that.selectionRange)
                && Objects.equals(uri, that.uri) && Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, kind, range, selectionRange, uri, children);
    }

    @Override
    public String toString() {
        return kind + " " + qualifiedName + " " + selectionRange;
    }
}
