/*
 * Wraps a framed graph of containers, units, functions and architectural smells, turning Gremlin
 * traversals into typed frames and lookups. The getAll* readers cache their query results and
 * re-query only when a matching dirty flag is set. The add and remove methods set the flag for the
 * kind they touch, so the next read sees the change. Components are built from the container and
 * unit caches, containers first. The add methods either look up an existing vertex by name, real
 * path and label before creating one or, in the unchecked variants, always create a new vertex.
 */
package com.meltenia.data.graphs.depend;

import com.meltenia.data.graphs.AbstractDependencyGraph;
import com.meltenia.data.graphs.MelteniaVertex;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.AbstractEdgeFrame;
import com.syncleus.ferma.AbstractElementFrame;
import com.syncleus.ferma.AbstractVertexFrame;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class DependencyGraph extends AbstractDependencyGraph {
    /**
     * Each dirty flag starts true and its list starts null, so the first read of any list queries
     * the graph.
     */
    private boolean dirtyContainers = true;
    private List<? extends Container> containers;
    private List<Component> components;
    private boolean dirtyComponents = true;
    private boolean dirtyUnits = true;
    private List<? extends Unit> units;
    private boolean dirtySmells = true;
    private List<? extends ArchitecturalSmell> smells;
    private boolean dirtyFunctions = true;
    private List<? extends Function> functions;

    public DependencyGraph() {
    }

    public DependencyGraph(Graph delegate) {
        super(delegate);
    }

    public DependencyGraph(String fileName) {
        super(fileName);
    }

    public List<Component> getAllComponents() {
        // Rebuilt whenever units or containers are stale, or were re-read by their own getters
        // since. Containers come before units in the result.
        if (dirtyComponents || dirtyUnits || dirtyContainers || components == null) {
            components = new ArrayList<>();
            components.addAll(getAllContainers());
            components.addAll(getAllUnits());
            dirtyComponents = false;
        }
        return components;
    }

    public List<? extends Container> getAllContainers() {
        if (dirtyContainers || containers == null) {
            // toList frames each vertex labelled "container". Setting dirtyComponents afterwards
            // makes getAllComponents rebuild from this fresh list.
            containers = traverse(g -> g.V().hasLabel("container"))
                .toList(Container.class);
            dirtyContainers = false;
            dirtyComponents = true;
        }
        return containers;
    }

    public List<? extends Unit> getAllUnits() {
        if (dirtyUnits || units == null) {
            units = traverse(g -> g.V().hasLabel("unit"))
                    .toList(Unit.class);
            dirtyUnits = false;
            dirtyComponents = true;
        }
        return units;
    }

    public List<? extends Function> getAllFunctions() {
        if (dirtyFunctions || functions == null) {
            functions = traverse(g -> g.V().hasLabel(Function.LABEL))
                    .toList(Function.class);
        }
        return functions;
    }

    public List<? extends ArchitecturalSmell> getArchSmells() {
        if (dirtySmells || smells == null) {
            smells = traverse(g -> g.V().hasLabel("smell"))
                    .toList(ArchitecturalSmell.class);
            // sort by id so that the order is the same across different queries
            smells.sort(Comparator.comparing(MelteniaVertex::getId));
            dirtySmells = false;
        }
        return smells;
    }

    /**
     * Pages over the cached, id-sorted smell list, so pages from repeated calls line up while
     * nothing is added or removed. For example, skip 10 and n 5 over 12 smells yields the 11th and
     * 12th, and a skip past the end gives an empty list. The result comes from Stream.toList and
     * is unmodifiable.
     */
    public List<? extends ArchitecturalSmell> getArchSmells(int skip, int n) {
        return getArchSmells().stream().skip(skip).limit(n).toList();
    }

    public void remove(ArchitecturalSmell v) {
        dirtySmells = true;
        // drop() removes the vertex together with its incident edges. The flag set above makes the
        // next getArchSmells call re-read the graph.
        traverse(g -> g.V(v.getElement()).drop().iterate());
    }

    /**
     * Both caches are marked stale because the component passed in may be either a unit or a
     * container.
     */
    public void remove(Component v) {
        dirtyUnits = true;
        dirtyContainers = true;
        traverse(g -> g.V(v.getElement()).drop().iterate());
    }

    /**
     * Forces every cached list, functions included, to be re-queried on its next read.
     */
    public void setDirty(){
        dirtyUnits = true;
        dirtyContainers = true;
        dirtySmells = true;
        dirtyFunctions = true;
    }

    /**
     * Reports only the container, unit and smell flags; the function flag does not take part.
     */
    public boolean isDirty() {
        return dirtyContainers || dirtyUnits || dirtySmells;
    }

    /**
     * Returns the first vertex matching name, filePathReal and label together, framed as a
     * Component. add relies on this lookup to reuse existing vertices.
     */
    public Optional<Component> getComponent(String name, String realPath, String label) {
        return Optional.ofNullable(traverse(g -> g.V()
            .has("name", name)
            .has("filePathReal", realPath)
            .hasLabel(label)).nextOrDefault(Component.class, null));
    }

    /**
     * Matches on the real path alone, whatever the label, so a container and a unit sharing a path
     * yield whichever the traversal reaches first.
     */
    public Optional<Component> getComponentByPath(String path) {
        return Optional.ofNullable(traverse(g -> g.V()
            .has("filePathReal", path)).nextOrDefault(Component.class, null));
    }

    /**
     * Matches on name alone and frames the first hit as a Unit without checking its label;
     * findUnitByName adds that check.
     */
    public Optional<Unit> getUnitByName(String name) {
        return Optional.ofNullable(traverse(g -> g.V().has("name", name))
            .nextOrDefault(Unit.class, null));
    }

    /**
     * findByName takes only the first vertex carrying the name. If that vertex is not a container,
     * the result is empty even when a container with the same name exists elsewhere.
     */
    public Optional<Container> findContainerByName(String name) {
        return findByName(name, Container.class)
            .filter(c -> c.getLabel().equals("container"));
    }

    public Optional<Unit> findUnitByName(String name) {
        return findByName(name, Unit.class)
            .filter(u -> u.getLabel().equals("unit"));
    }

    public Optional<Function> findFunctionByName(String name) {
        return findByName(name, Function.class)
            .filter(f -> f.getLabel().equals(Function.LABEL));
    }

    /**
     * Frames the first vertex with the given name as clazz, whatever its label; the find*ByName
     * wrappers filter on the label afterwards.
     */
    public <C extends Component> Optional<C> findByName(String name, Class<C> clazz) {
        return Optional.ofNullable(traverse(g -> g.V().has("name", name))
                .nextOrDefault(clazz, null));
    }

    /**
     * Reuses an existing container with the same name and real path. The initializer is applied
     * only when a new vertex is created.
     */
    public Container addContainer(String fullName, String realPath) {
        dirtyContainers = true;
        return add(fullName, realPath,
                "container", new Container.Initializer(fullName, realPath));
    }

    /**
     * The simple name and relative path are set after the lookup, so they also overwrite the
     * values on an existing container.
     */
    public Container addContainer(String fullName, String simpleName, String relativePath, String realPath) {
        var container = addContainer(fullName, realPath);
        container.setSimpleName(simpleName);
        container.setRelativeFilePath(relativePath);
        return container;
    }

    public Unit addUnit(String fullName, String realPath) {
        dirtyUnits = true;
        return add(fullName, realPath,
                "unit", new Unit.Initializer(fullName, realPath));
    }

    public Unit addUnit(String fullName, String simpleName, String relativePath, String realPath) {
        var unit = addUnit(fullName, realPath);
        unit.setSimpleName(simpleName);
        unit.setRelativeFilePath(relativePath);
        return unit;
    }

    /**
     * Skips the lookup that addUnit performs, so calling it twice with the same names creates two
     * unit vertices.
     */
    public Unit addUnitUnchecked(String fullName, String simpleName, String relativePath, String realPath) {
        dirtyUnits = true;
        var unit = addUnchecked("unit",
                new Unit.Initializer(fullName, realPath));
        unit.setSimpleName(simpleName);
        unit.setRelativeFilePath(relativePath);
        return unit;
    }

    /**
     * Function.Initializer records an empty path, so the real path is set here after creation.
     */
    public Function addFunctionUnchecked(String fullName, String simpleName, String relativePath, String realPath) {
        dirtyFunctions = true;
        var function = addUnchecked(Function.LABEL,
                new Function.Initializer(fullName));
        function.setSimpleName(simpleName);
        function.setRelativeFilePath(relativePath);
        function.setRealFilePath(realPath);
        return function;
    }

    /**
     * Matches edges by label, by the names of both end vertices, and by a "ferma_type" property
     * equal to clazz's name. Only edges stored with exactly that frame class are found, and the
     * first match is returned.
     */
    public <T extends AbstractEdgeFrame> Optional<T> findEdge(String nameOut, String nameIn, String label, Class<T> clazz) {
        return Optional.ofNullable(traverse(g -> g.E()
                        .has("ferma_type", clazz.getName())
                        .hasLabel(label)
                        .where(__.inV().has("name", nameIn))
                        .where(__.outV().has("name", nameOut)))
                .nextOrDefault(clazz, null));
    }

    /**
     * Works like the name-based lookup but compares the end vertices themselves, so two components
     * sharing a name cannot be confused.
     */
    public <T extends AbstractEdgeFrame> Optional<T> findEdge(Component out, Component in, String label, Class<T> clazz) {
        return Optional.ofNullable(traverse(g -> g.E()
                        .has("ferma_type", clazz.getName())
                        .hasLabel(label)
                        .where(__.inV().is(in.getElement()))
                        .where(__.outV().is(out.getElement())))
                .nextOrDefault(clazz, null));
    }

    public Function addFunction(String name){
        return addFramedVertex(new Function.Initializer(name), T.label, Function.LABEL);
    }

    /**
     * Returns the component getComponent finds, or else creates a vertex with the label. The cast
     * to E is unchecked and depends on the label matching the initializer's type.
     */
    private <E extends Component> E add(String name, String path, String label,
                                        Component.ComponentInitializer<E> initializer) {
        Component component = getComponent(name, path, label)
                .orElseGet(() -> addFramedVertex(initializer, T.label, label));
        return (E) component;
    }

    private <E extends Component> E addUnchecked(String label,
                                                 Component.ComponentInitializer<E> initializer) {
        return addFramedVertex(initializer, T.label, label);
    }

    /**
     * Every smell gets the "smell" label, which is the label getArchSmells queries.
     */
    public <E extends ArchitecturalSmell> E addSmell(ArchitecturalSmell.ArchSmellInitializer<E> smellInitializer) {
        dirtySmells = true;
        return addFramedVertex(smellInitializer, T.label, "smell");
    }

    /**
     * Counts the edges that run between members of the set. The label comes from the first element
     * the set's iterator yields: "dependsOn" for a unit, "containerIsAfferentOf" otherwise. For
     * units A and B with edges A→B and B→C, the count is 1 because C is outside the set. An empty
     * set throws from iterator().next().
     */
    public long getNumberOfEdges(Set<? extends Component> elements) {
        String edgeLabel;
        if (elements.iterator().next().getLabel().equals("unit")) {
            edgeLabel = "dependsOn";
        } else {
            edgeLabel = "containerIsAfferentOf";
        }
        Set<Vertex> vertices = elements.stream()
                .map(AbstractVertexFrame::getElement)
                .collect(Collectors.toSet());
        // count() emits a single number, zero included, which tryNext returns.
        return getRawTraversal()
                .V(vertices)
                .outE(edgeLabel)
                .where(__.inV().is(P.within(vertices)))
                .where(__.outV().is(P.within(vertices)))
                .count()
                .tryNext()
                .orElse(0L);
    }

    /**
     * Frames whatever vertex has the id as a smell, with no label check, and returns null when no
     * vertex has it.
     */
    public ArchitecturalSmell getSmellById(long id) {
        return traverse(g -> g.V(id)).nextOrDefault(ArchitecturalSmell.class, null);
    }

    public Optional<ArchitecturalSmell> findSmellById(long id) {
        return Optional.ofNullable(getSmellById(id));
    }

    /**
     * Returns null both when no vertex has the id and when the smell lacks the property.
     */
    public String getSmellProperty(Long smellId, String propertyKey) {
        return findSmellById(smellId)
                .flatMap(s -> s.<String>tryGetProperty(propertyKey)).orElse(null);
    }

    /**
     * Follows "affects" edges backwards from each element; toSet merges a smell that affects
     * several elements into one entry.
     */
    public Set<? extends ArchitecturalSmell> getSmellsAffecting(Set<? extends Component> elements) {
        var ids = elements.stream()
                .map(AbstractElementFrame::getId)
                .collect(Collectors.toSet());
        return traverse(g -> g.V(ids)
                        .in("affects"))
                .toSet(ArchitecturalSmell.class);
    }


    /**
     * Wraps the single element in a set and delegates to the set-based lookup.
     */
    public Set<? extends ArchitecturalSmell> getSmellTypesAffectingFast(
            Map<Vertex, ArchitecturalSmell> idSmellMap,
            Component element) {
        var components = new HashSet<Component>();
        components.add(element);
        return getSmellTypesAffectingFast(idSmellMap, components);
    }

    /**
     * Follows incoming edges labelled affects, isHLin, isHLout and badDep. Raw vertices are
     * resolved through the caller-built idSmellMap instead of being framed, and vertices missing
     * from the map are dropped.
     */
    public Set<? extends ArchitecturalSmell> getSmellTypesAffectingFast(
            Map<Vertex, ArchitecturalSmell> idSmellMap,
            Set<? extends Component> elements) {
        var ids = elements.stream()
                .map(AbstractElementFrame::getId)
                .collect(Collectors.toSet());
        return getRawTraversal().V(ids)
                .in("affects", "isHLin", "isHLout", "badDep")
                .toStream()
                .map(v -> idSmellMap.getOrDefault(v, null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Narrows the fast lookup to instances of smellType, casting each one. The three-argument
     * collect builds a HashSet<E>.
     */
    public <E extends ArchitecturalSmell> Set<E> getSmellTypesAffectingFast(
            Map<Vertex, ArchitecturalSmell> idSmellMap,
            Set<? extends Component> elements,
            Class<E> smellType) {
        return getSmellTypesAffectingFast(idSmellMap, elements)
                .stream()
                .filter(smellType::isInstance)
                .collect(HashSet::new, (set, e) -> set.add(smellType.cast(e)), AbstractCollection::addAll);
    }

    /**
     * Applies the same instance filter and cast to the framed "affects" lookup.
     */
    public <E extends ArchitecturalSmell> Set<E> getSmellsAffecting(
            Set<? extends Component> elements,
            Class<E> smellType) {
        return getSmellsAffecting(elements)
                .stream()
                .filter(smellType::isInstance)
                .collect(HashSet::new, (set, e) -> set.add(smellType.cast(e)), AbstractCollection::addAll);
    }
}
