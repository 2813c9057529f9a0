package com.meltenia.data.paths;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.utils.io.DFSFileWalker;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A rooted tree data structure to represent all folders inside a directory (a.k.a. a project).
 */
public class DirTree {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Path to this view part of the total tree view.
     */
    private Path path;

    /**
     * Display name of this node, e.g. the folder name or the project name.
     */
    private String simpleName;

    /**
     * All children of current node.
     */
    private List<DirTree> children;

    /**
     * Flag determining if the current node (path and all subpaths) and its children
     * are included or not.
     */
    boolean included;

    /**
     * No-argument constructor for Jackson when fromJSON builds nodes. Fields are then filled
     * through the setters.
     */
    protected DirTree() {
    }

    /**
     * Create a new DirTree node whose simple name is the file name of the given path.
     *
     * @param path     Path of this node.
     * @param children Children of this DirTree.
     * @param included Is this dir included or excluded.
     */
    private DirTree(Path path, List<DirTree> children, boolean included) {
        // The simple name is the last path element. A path without one, such as a file system
        // root, has a null file name and fails here.
        this(path, path != null ? path.getFileName().toString() : null, children, included);
    }

    /**
     * Create a new DirTree node.
     *
     * @param path       Path of this node.
     * @param simpleName Display name of this node.
     * @param children   Children of this DirTree.
     * @param included   Is this dir included or excluded.
     */
    public DirTree(Path path, String simpleName, List<DirTree> children, boolean included) {
        this.path = path;
        this.simpleName = simpleName;
        this.children = children;
        this.included = included;
    }

    /**
     * Creates empty tree without a path.
     *
     * @param simpleName Name of the tree.
     * @return DirTree instance with no children and no path.
     */
    public static DirTree empty(String simpleName) {
        // Root of an empty tree: no path, included, and a mutable empty child list so children can
        // be added later.
        return new DirTree(null, simpleName, new ArrayList<>(), true);
    }

    /**
     * Create a new DirTree instance for the given {@code project}. Folder structure will be scanned and hidden
     * folders will not be included.
     *
     * @param project {@code Project} instance that will be used to scan folder structure for.
     * @return New instance of DirTree.
     */
    public static DirTree create(Project project) {

        // One subtree per project location, in location order, under a pathless root named after
        // the project. The list from toList is unmodifiable.
        List<DirTree> children = project.getProjectLocations().stream()
                .map(ProjectLocation::getLocation)
                .map(DirTree::create).toList();

        return new DirTree(null, project.getName(), children, true);
    }

    /**
     * Create a new DirTree instance for the given {@code project}. Folder structure will be scanned and hidden
     * folders will not be included. Every node except the root nodes is marked as {@link #included} according to
     * whether the given {@code scanner} matches its path relative to the first project location.
     *
     * @param scanner Scanner to provide initial include/exclude states.
     * @param project {@code Project} instance that will be used to scan folder structure for.
     * @return New instance of DirTree.
     */
    public static DirTree create(DirTreeSourcePathScanner scanner, Project project) {
        DirTree tree = DirTree.create(project);
        /* Only the first project location is considered, hence, we use location 0 */
        Path location = project.getProjectLocations().get(0).getLocation();
        // Relative paths are taken against the first location only, e.g. location /p and node
        // /p/src/a give "src/a". Nodes under other locations get paths that climb out with "..". A
        // project without locations fails on get(0).
        tree.stream().forEach(c -> {
            // The pathless root and the first location's own node keep their state, since
            // relativizing the location against itself would give an empty path.
            if (c.getPath() == null || c.getPath().equals(location)) {
                // skip root nodes, they keep their included state
            } else {
                Path relativePath = location.relativize(c.getPath());
                /* We have the relative path now, check scanner if scanning has included this path */
                c.setIncluded(scanner.matches(relativePath));
            }
        });
        return tree;
    }


    /**
     * Create a new DirTree instance out of a path to a project directory. The directory
     * is taken as the root directory, all files will be ignored in a scan.
     *
     * @param directory Path to project directory.
     * @return New instance of DirTree.
     */
    public static DirTree create(Path directory) {

        DFSFileWalker w = new DFSFileWalker(false, true, false, false);

        Set<Path> childrenDirsPath = w.listDirectories(directory);
        // A directory without subdirectories becomes a leaf right away. Otherwise removeIf changes
        // the walker's set, so that set must be modifiable.
        if (childrenDirsPath.size() == 0) {
            return new DirTree(directory, new ArrayList<>(), true);
        } else {
            /* Remove hidden dirs */
            childrenDirsPath.removeIf(cPath -> cPath.toFile().isHidden());
        }

        ArrayList<DirTree> children = new ArrayList<>();

        // The node holds the same list that the loop below fills.
        DirTree current = new DirTree(directory, children, true);

        for (Path cPath : childrenDirsPath) {
            // Recursion depth follows directory depth. Hidden directories were removed above, so
            // their subtrees are never scanned.
            children.add(create(cPath));
        }

        return current;
    }

    /**
     * Create JSON string representation of the current state of this class.
     *
     * @return JSON string.
     */

    public String toJSON() {

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Returns null instead of throwing when serialization fails. Getters marked
            // @JsonIgnore are left out.
            return objectMapper.writeValueAsString(this);
        } catch (IOException e) {
            logger.error("Cannot write 'DirTree' instance to JSON string.", e);
        }

        return null;
    }

    /**
     * Instantiate new DirTree instance from given JSON string.
     *
     * @param dirTreeJSON JSON string.
     * @return Deserialized instance.
     */
    public static DirTree fromJSON(String dirTreeJSON) {

        ObjectMapper mapper = new ObjectMapper();

        DirTree tree = null;
        try {
            // Stays null when the string cannot be parsed.
            tree = mapper.readValue(dirTreeJSON, DirTree.class);
        } catch (IOException e) {
            logger.error("Cannot read 'DirTree' instance from JSON string.", e);
        }
        return tree;
    }


    /**
     * Pre-order: each node comes before its descendants, so the first element is always this node.
     */
    public Stream<DirTree> stream() {
        if (this.children == null || this.getChildren().isEmpty()) {
            return Stream.of(this);
        }
        return Stream.concat(Stream.of(this), this.getChildren().stream().flatMap(DirTree::stream));
    }

    /**
     * Returns the set of all paths represented by this tree instance, including sub-paths of this tree.
     *
     * @return List of all paths in this tree.
     */
    @JsonIgnore
    public Set<Path> getAllDirs() {
        // A pathless root adds no entry, and duplicate paths collapse in the set.
        Set<Path> allDirs = new HashSet<>();
        if (getPath() != null) {
            allDirs.add(getPath());
        }
        if (this.getChildren() != null) {
            for (DirTree child : this.getChildren()) {
                allDirs.addAll(child.getAllDirs());
            }
        }

        return allDirs;
    }

    /**
     * Returns a {@code DirTree} instance to the given path. Searches for a node of this instance hierarchy
     * to match to path. Returns null if node could not be found.
     *
     * @param path Path string to match against the current instance and its subtree.
     * @return DirTree node instance that matches given path, or null.
     */
    public DirTree getNode(Path path) {
        // Depth-first search: the first node in pre-order with an equal path wins.
        if (this.getPath() != null && getPath().equals(path)) {
            return this;
        }
        if (this.getChildren() != null) {
            for (DirTree child : this.getChildren()) {
                DirTree node = child.getNode(path);
                if (node != null && node.getPath() != null) {
                    return node;
                }
            }
        }
        return null;
    }

    public DirTree search(String searchString, boolean includeSubtree) {
        // A null or empty search returns this tree itself, not a copy, so changes to the result
        // change the original.
        if (searchString == null || searchString.isEmpty()) {
            return this;
        }

        // A matching node is returned either with a full copy of its subtree or with no children.
        if (matchesSearchString(searchString)) {
            return includeSubtree ? this.copy() : new DirTree(path, simpleName, new ArrayList<>(), included);
        }

        // A non-matching node is kept as a shell that holds only children that match or lead to a
        // match. It is returned even when nothing below matches, so the call never returns null.
        // Its children list must not be null.
        DirTree searchTree = new DirTree(path, simpleName, new ArrayList<>(), included);
        for (DirTree child : children) {
            DirTree searchChild = child.search(searchString, includeSubtree);
            if (searchChild.children.size() > 0 || searchChild.matchesSearchString(searchString)) {
                searchTree.getChildren().add(searchChild);
            }
        }
        return searchTree;
    }

    /**
     * Returns a recursively copied tree.
     *
     * @return Copy of this tree.
     */
    private DirTree copy() {
        DirTree searchTree = new DirTree(path, simpleName, new ArrayList<>(), included);
        for (DirTree child : children) {
            searchTree.getChildren().add(child.copy());
        }
        return searchTree;
    }


    /**
     * Case-insensitive, check whether the given string is contained in the simpleName.
     *
     * @param searchString Search string to match against the tree nodes.
     * @return True when the search string is null or contained in the simpleName.
     */
    public boolean matchesSearchString(String searchString) {
        // A null search string counts as a match. A node without a name never matches a non-null
        // string.
        return searchString == null || (this.simpleName != null && this.getSimpleName().toLowerCase().contains(searchString.toLowerCase()));
    }

    /**
     * Returns the leaf nodes (folders from this one that do not contain subfolders).
     * This also means that these are the last expandable elements, e.g. have no children etc.
     *
     * @return List of leaf nodes.
     */
    @JsonIgnore
    public List<DirTree> getLeaves() {
        List<DirTree> leaves = new ArrayList<>();
        this.getLeaves(leaves);
        return leaves;
    }

    @JsonIgnore
    private void getLeaves(List<DirTree> resultLeaves) {
        if (this.isLeaf()) {
            resultLeaves.add(this);
        } else {
            for (DirTree child : this.getChildren()) {
                child.getLeaves(resultLeaves);
            }
        }
    }

    @JsonIgnore
    public boolean isLeaf() {
        // A null child list and an empty one both count as a leaf.
        return this.getChildren() == null || this.getChildren().isEmpty();
    }

    /**
     * Get the number of nodes (children) of this tree.
     *
     * @return Number of children and subfolders.
     */
    @JsonIgnore
    public long countNodes() {
        // Example: a root with two children, one of which has a child, gives 3.
        return stream().count() - 1; // ignore root node
    }

    public String toStringTree() {
        return toStringTree(0);
    }

    private String toStringTree(int depth) {


        // Each entry holds the node, a newline, the depth number, two spaces per level and "'-".
        // Child output is appended right after.
        StringBuilder tree = new StringBuilder(this.toString());
        tree.append("\n");
        tree.append(depth);
        tree.append(" ".repeat(depth * 2));
        tree.append("'-");

        for (DirTree child : children) {
            tree.append(child.toStringTree(depth + 1));
        }

        return tree.toString();
    }

    @Override
    public String toString() {
        return "DirTree(" +
                "path=" + path +
                ", simpleName='" + simpleName + '\'' +
                ", children=" + children.size() +
                ", included=" + included +
                ')';
    }

    public Path getPath() {
        return path;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public List<DirTree> getChildren() {
        return children;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setChildren(List<DirTree> children) {
        this.children = children;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }
}
