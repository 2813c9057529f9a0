/*
 * Tracks how architectural smells and components persist across analysed versions, each as an
 * entity node holding a chain of per-version instants called a dynasty. For each version the
 * caller calls setVersion, which rebuilds the candidate maps from every entity's last tracked
 * object and stamps later instants with that version. Next, addSuccessor either extends a
 * candidate's dynasty with its successor or starts a new one, and endUnmatchedDynasties closes
 * whatever candidates remain. Smell entities get version-stamped edges to the component entities
 * currently tracking the affected components. Query methods read instant properties per version
 * from a start version index, over entity sets that are cached and re-queried when dirty flags are
 * raised.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.MelteniaGraph;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.syncleus.ferma.AbstractVertexFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.T;
import org.javatuples.Pair;

public class TemporalGraph extends MelteniaGraph {

    private static final Logger logger = LogManager.getLogger();

    // Transient
    private Version version;
    // Track candidates map is used to keep track of which smells have an ongoing dynasty
    // at the end of a version. At the end of the versions should only include dead dynasties
    // since they will be validated at the beginning of the next version.

    private final Map<ArchitecturalSmell, EntityNode<ArchitecturalSmell>> smellTrackingCandidates = new HashMap<>();
    /**
     * Plays the same role for components as the smell map above: it is keyed by the object each
     * entity last tracked, filled by updateMap in setVersion and emptied entry by entry as
     * addSuccessor matches them.
     */
    private final Map<Component, EntityNode<Component>> componentTrackingCandidates = new HashMap<>();
    /**
     * Turns a smell into a map from each affected component to the edge label and edge class to
     * create, which setAffectedEntities consumes.
     */
    private final EdgeMapper mapper = new ComponentRoleInSmellMapper();


    /**
     * Raised whenever smell entities may have been added or removed, so that getAllSmells queries
     * the graph again instead of returning the cached set.
     */
    private boolean smellDirty = true;
    private Set<? extends SmellEntityNode> smellEntityNodes;

    private boolean componentDirty = true;
    private Set<? extends ComponentEntityNode> componentEntityNodes;
    /**
     * Union of the smell and component sets, cached by getAllEntities.
     */
    private Set<EntityNode<?>> entityNodes;
    /**
     * Raised each time either entity set is re-read, so that the union is rebuilt from the fresh
     * sets.
     */
    private boolean entityDirty = true;
    /**
     * Maps a component to the component entity that last tracked it, rebuilt by
     * findComponentEntity when componentDirty is set or the cache is empty.
     */
    private final Map<Component, ComponentEntityNode> lastTrackedComponentCache = new HashMap<>();
    /**
     * Loaded or created lazily by getProjectNode.
     */
    private ProjectNode projectNode;


    public TemporalGraph() {
        super();
    }

    public TemporalGraph(String file) {
        super(file);
    }

    /**
     * The edges to affected components are added right after the first instant, so they carry the
     * same current version.
     */
    public SmellEntityNode newDynasty(ArchitecturalSmell smell) {
        smellDirty = true;
        SmellEntityNode entity = newDynasty(smell, SmellEntityNode.class);
        setAffectedEntities(entity, smell);
        return entity;
    }

    public ComponentEntityNode newDynasty(Component component) {
        componentDirty = true;
        return newDynasty(component, ComponentEntityNode.class);
    }

    /**
     * Runs after all successors of a version have been added, so the remaining candidates are
     * exactly the unmatched ones; clearing their last tracked object keeps them out of the next
     * setVersion rebuild, which ends those dynasties.
     */
    public void endUnmatchedDynasties() {
        endDynasty(smellTrackingCandidates);
        endDynasty(componentTrackingCandidates);
    }

    public void addSuccessor(ArchitecturalSmell current, ArchitecturalSmell successor) {
        addSuccessor(current, successor, 0.0);
    }

    public void addSuccessor(ArchitecturalSmell current, ArchitecturalSmell successor, double similarityScore) {
        // The entity is read before the helper below removes current from the map, because
        // afterwards the lookup would return null. If current is not a candidate, the successor
        // starts its own dynasty and gets its affected edges there; otherwise the existing entity
        // gets edges stamped with the current version.
        EntityNode<ArchitecturalSmell> entity = smellTrackingCandidates.get(current);
        if (!addSuccessor(smellTrackingCandidates, current, successor, similarityScore)) {
            newDynasty(successor);
            smellDirty = true;
        } else if (entity != null) {
            setAffectedEntities((SmellEntityNode) entity, successor);
        }
    }

    public void addSuccessor(Component current, Component successor) {
        addSuccessor(current, successor, 0.0);
    }

    /**
     * Unlike the smell variant, no affected-entity edges are involved, so an unmatched successor
     * simply opens a new component dynasty.
     */
    public void addSuccessor(Component current, Component successor, double similarityScore) {
        if (!addSuccessor(componentTrackingCandidates, current, successor, similarityScore)) {
            newDynasty(successor);
            componentDirty = true;
        }
    }

    public Set<? extends SmellEntityNode> getAllSmells() {
        // Re-queries vertices whose ferma_type property holds the SmellEntityNode class name, and
        // raises entityDirty so the cached union is rebuilt from the new set.
        if (smellDirty || smellEntityNodes == null) {
            smellEntityNodes = traverse(
                    g -> g.V()
                            .has("ferma_type", SmellEntityNode.class.getName())
            ).toSet(SmellEntityNode.class);
            smellDirty = false;
            entityDirty = true;
        }
        return smellEntityNodes;
    }

    public Set<? extends ComponentEntityNode> getAllComponents() {
        if (componentDirty || componentEntityNodes == null) {
            componentEntityNodes = traverse(
                    g -> g.V()
                            .has("ferma_type", ComponentEntityNode.class.getName())
            ).toSet(ComponentEntityNode.class);
            componentDirty = false;
            entityDirty = true;
        }
        return componentEntityNodes;
    }

    /**
     * getAllSmells clears smellDirty, so getAllComponents must still be reached while
     * componentDirty is set. Both run in one pass here. Sets re-read by their own getters since
     * the last pass raise entityDirty, so they are taken in too.
     */
    public Set<? extends EntityNode<?>> getAllEntities() {
        if (entityDirty || componentDirty || smellDirty || entityNodes == null) {
            entityNodes = new HashSet<>();
            entityNodes.addAll(getAllSmells());
            entityNodes.addAll(getAllComponents());
            entityDirty = false;
        }
        return entityNodes;
    }

    public Set<String> getComponentPropertyKeys() {
        return getComponentPropertyKeys(0);
    }

    /**
     * Collects the union of property keys over instants whose version index is at least
     * startVersionIndex. For example, a start of 3 reads instants of versions 3, 4 and so on, and
     * skips versions 0 to 2.
     */
    public Set<String> getComponentPropertyKeys(long startVersionIndex) {
        return getEntityPropertyKeys(getAllComponents(), startVersionIndex);
    }

    public Set<String> getSmellPropertyKeys() {
        return getSmellPropertyKeys(0);
    }

    public Set<String> getSmellPropertyKeys(long startVersionIndex) {
        return getEntityPropertyKeys(getAllSmells(), startVersionIndex);
    }

    /**
     * Returns every edge labelled "affects", framed as TemporalAffectsEdge regardless of the type
     * stored on the edge.
     */
    public List<? extends TemporalAffectsEdge> getAffectsEdges() {
        return traverse(g -> g.E()
                .hasLabel("affects")
        ).toListExplicit(TemporalAffectsEdge.class);
    }

    public <R> Map<? extends ComponentEntityNode, Map<Version, R>> collectComponentValues(
            String key, Class<R> dataType) {
        return collectComponentValues(0, key, dataType);
    }

    public <R> Map<? extends ComponentEntityNode, Map<Version, R>> collectComponentValues(
            long startVersionIndex, String key, Class<R> dataType) {
        return collectValues(startVersionIndex, getAllComponents(), key, dataType);
    }

    public <R> Map<? extends SmellEntityNode, Map<Version, R>> collectSmellValues(
            String key, Class<R> dataType) {
        return collectSmellValues(0, key, dataType);
    }

    public <R> Map<? extends SmellEntityNode, Map<Version, R>> collectSmellValues(
            long startVersionIndex, String key, Class<R> dataType) {
        return collectValues(startVersionIndex, getAllSmells(), key, dataType);
    }


    public <R> Map<Version, R> getTemporalValuesProperty(
            long startVersionIndex, EntityNode<?> entityNode, String key, Class<R> dataType) {
        // The TreeMap orders versions by Version's own ordering. dataType.cast throws
        // ClassCastException when a stored value is not a dataType, and if two instants share a
        // version, the later put wins.
        return entityNode.getAllInstants().stream()
                .filter(i ->
                        i.getVersion().getVersionIndex() >= startVersionIndex)
                .collect(TreeMap::new, (map, instantNode) ->
                        map.put(instantNode.getVersion(), dataType.cast(
                                instantNode.getProperty(key, dataType))), Map::putAll
                );
    }

    public <R> Map<Version, List<R>> getTemporalSmellProperty(
            long startingVersionIndex, final String property, final Class<R> dataType) {
        return getTemporalProperty(startingVersionIndex, getAllSmells(), property, dataType);
    }

    public <R> Map<Version, List<R>> getTemporalComponentProperty(
            long startingVersionIndex, final String property, final Class<R> dataType) {
        return getTemporalProperty(startingVersionIndex, getAllComponents(), property, dataType);
    }

    public <R> Stream<R> getCurrentVersionComponentValues(final String property, final Class<R> dataType) {
        // Starting at the current version index still includes instants of any higher-indexed
        // versions present in the graph, and entries with null values are dropped.
        if (version == null) {
            throw new IllegalStateException("No current version set.");
        }
        return collectComponentValues(version.getVersionIndex(), property, dataType)
                .values().stream()
                .flatMap(m -> m.values().stream())
                .filter(Objects::nonNull);
    }

    public <R> Stream<R> getCurrentVersionSmellValues(final String property, final Class<R> dataType) {
        if (version == null) {
            throw new IllegalStateException("No current version set.");
        }
        return collectSmellValues(version.getVersionIndex(), property, dataType)
                .values().stream()
                .flatMap(m -> m.values().stream())
                .filter(Objects::nonNull);
    }

    public <R, N extends EntityNode<?>> Map<Version, List<R>> getTemporalProperty(
            long startingVersionIndex, Collection<N> entityNodes, final String property, final Class<R> dataType
    ) {
        // Flattens every entity's version-to-value map, sorts the entries by version and groups
        // them into one list per version. For example, A {v1:5, v2:7} and B {v2:3} give v1 [5] and
        // v2 [7, 3], with the list order following entity encounter order.
        return collectValues(startingVersionIndex, entityNodes, property, dataType)
                .values().stream()
                .flatMap(m -> m.entrySet().stream())
                .sorted(Map.Entry.comparingByKey())
                .collect(
                        // Group by key
                        Collectors.groupingBy(Map.Entry::getKey,
                                // Collect to list of values
                                Collectors.mapping(Map.Entry::getValue,
                                        Collector.<R, List<R>>of(
                                                ArrayList::new,
                                                List::add,
                                                (l, r) -> {
                                                    // The combiner merges partial lists and is only
                                                    // called for parallel streams; this stream is
                                                    // sequential.
                                                    l.addAll(r);
                                                    return l;
                                                }
                                        )
                                )
                        )
                );
    }

    public Optional<Version> getVersion() {
        return Optional.ofNullable(version);
    }

    public void setVersion(Version version) {
        // The candidate maps are rebuilt before the version changes, so they hold the objects
        // tracked up to the previous version. Only after the project node records the new version
        // is the field updated, so that later instants and edges are stamped with it.
        updateMap(smellTrackingCandidates, getAllSmells());
        updateMap(componentTrackingCandidates, getAllComponents());
        // Update project node
        getProjectNode().addVersionInstant(version);
        this.version = version;
    }

    public List<ArchitecturalSmell> getSmellTrackingCandidates() {
        // A copy is returned, so a caller can iterate it while addSuccessor removes matched
        // entries from the map.
        return new ArrayList<>(smellTrackingCandidates.keySet());
    }

    public List<Component> getComponentTrackingCandidates() {
        return new ArrayList<>(componentTrackingCandidates.keySet());
    }

    public void recoverLastAnalysisStatus(final Version latestAnalysedVersion) {
        // On a reloaded, non-empty graph, this restores each entity's transient last tracked
        // object by matching its last instant's objectIdInVersion against the latest version's
        // dependency graph. Smells are compared by id equality and components by the string form
        // of the id. Entities with no match are left as they are. Finally setVersion rebuilds the
        // candidate maps from the restored links.
        if (!isEmpty()) {
            DependencyGraph graph = latestAnalysedVersion.getDependencyGraph();
            if (graph.isEmpty()) {
                // Cannot recover the analysis status if graph is empty
                logger.debug("Last version analysed dependency graph is empty. " +
                        "Cannot recover last analysis status of TemporalGraph.");
            }
            for (SmellEntityNode e : getAllSmells()) {
                e.getLastInstant().ifPresent(i -> {
                    Optional<? extends ArchitecturalSmell> matchedSmell = graph.getArchSmells().stream()
                            .filter(s -> s.getId().equals(i.getObjectIdInVersion()))
                            .findFirst();
                    matchedSmell.ifPresent(e::setLastTrackedObject);
                });
            }
            for (ComponentEntityNode e : getAllComponents()) {
                e.getLastInstant().ifPresent(i -> {
                    Optional<Component> matchedComponent = graph.getAllComponents().stream()
                            .filter(s -> s.getId().toString().equals(i.getObjectIdInVersion().toString()))
                            .findFirst();
                    matchedComponent.ifPresent(e::setLastTrackedObject);
                });
            }
            setVersion(latestAnalysedVersion);
        }
    }

    public void removeInstants(final String versionId) {
        // Gathers every hasInstant edge of the version and its target instant vertex into
        // side-effect "a", then drops them all together.
        getBaseGraph().traversal().E().hasLabel("hasInstant").has(VersionedEdge.PROPERTY.VERSION_ID, versionId)
                .aggregate("a").inV().aggregate("a")
                .cap("a").unfold().drop().iterate();
        // Any entity or instant vertex left without edges is dropped as well, for example an
        // entity whose only instant was in the removed version.
        getBaseGraph().traversal().V().hasLabel("entityNode", "instantNode")
                .where(__.bothE().count().is(0))
                .drop().iterate();
        // Entities were removed, so the cached sets must be queried again.
        setDirty();
    }

    public void removeInstants(final Version version) {
        removeInstants(version.getVersionId());
    }

    /**
     * entityDirty needs no update here, because getAllEntities also checks both of these flags.
     */
    public void setDirty() {
        smellDirty = true;
        componentDirty = true;
    }




    ///////////////////////////
    ////////// UTILS //////////
    ///////////////////////////


    private <E extends AbstractVertexFrame, F extends EntityNode<E>> F newDynasty(E vertex, Class<F> frameClass) {
        // Creates an "entityNode" vertex framed as frameClass and copies the tracked vertex's
        // label. The entity starts tracking that object, and its first instant gets similarity 0.0
        // because a new dynasty has no predecessor.
        F entity = addFramedVertex(
                frameClass,
                T.label, "entityNode"
        );
        entity.setLabel(vertex.getElement().label());
        entity.setLastTrackedObject(vertex);
        entity.addInstant(vertex, version).getInstant().setSimilarityScore(0.0);
        return entity;
    }

    private <E extends AbstractVertexFrame> void endDynasty(Map<E, ? extends EntityNode<E>> map) {
        // Only the tracking link is cleared; the map itself is emptied by updateMap at the next
        // setVersion.
        map.forEach((k, v) -> v.removeLastTrackedObject());
    }

    private <E extends AbstractVertexFrame> boolean addSuccessor(
            Map<E, ? extends EntityNode<E>> map,
            E current,
            E successor,
            double similarityScore
    ) {
        if (map.containsKey(current)) {
            // Removing the entry lets each candidate be matched at most once per version. A second
            // addSuccessor with the same current returns false, and that successor opens a new
            // dynasty.
            HasInstantEdge instantEdge = map.remove(current).addInstant(successor, version);
            instantEdge.getInstant().setSimilarityScore(similarityScore);
            return true;
        } else {
            return false;
        }
    }

    private <E extends AbstractVertexFrame> void updateMap(
            Map<E, EntityNode<E>> map,
            final Collection<? extends EntityNode<E>> collection
    ) {
        // Ended dynasties have a null last tracked object and are left out. If two entities track
        // equal objects, the one visited later overwrites the other.
        map.clear();
        collection.forEach(e -> {
            E o = e.getLastTrackedObject();
            if (o != null) {
                map.put(o, e);
            }
        });
    }

    private void setAffectedEntities(SmellEntityNode smellEntity, ArchitecturalSmell smell) {
        // For each affected component whose entity is currently tracking it, adds an edge of the
        // mapped label and class from the smell entity and stamps it with the current version.
        // Components with no tracking entity are skipped with a trace log.
        for (Map.Entry<Component, Pair<String, Class<? extends VersionedEdge>>> e : mapper.mapEdges(smell).entrySet()) {
            Optional<ComponentEntityNode> affectedEntity = findComponentEntity(e.getKey());
            if (affectedEntity.isPresent()) {
                VersionedEdge edge = addFramedEdge(smellEntity, affectedEntity.get(), e.getValue().getValue0(), e.getValue().getValue1());
                edge.setVersion(version);
            } else {
                logger.trace("Cannot find affected component {} non-existing affected component for smell: {}",
                        e.getKey().toString(), smell.toString());
            }
        }
    }


    public Optional<ComponentEntityNode> findComponentEntity(final Component component) {
        // getAllComponents clears componentDirty, so the cache is rebuilt only once per change to
        // the component set.
        if (componentDirty || lastTrackedComponentCache.isEmpty()) {
            // Component is cached for future matching.
            lastTrackedComponentCache.clear();
            getAllComponents().stream()
                    .filter(e -> Objects.nonNull(e.getLastTrackedObject()))
                    // Note: it uses object reference to identify the components.
                    .forEach(e -> lastTrackedComponentCache.put(e.getLastTrackedObject(), e));
        }
        // The component map is cached for caching purposes.
        Optional<ComponentEntityNode> result = Optional.ofNullable(
                lastTrackedComponentCache.getOrDefault(component, null)
        );
        // Edge case to double check that last tracked object is still a candidate.
        if (result.isPresent() && result.get().getLastTrackedObject() != null) {
            // Check that component entity is still a valid candidate
            return result;
        }
        return Optional.empty();
    }


    /**
     * Scans every instant of every entity, so the cost grows with the total number of instants.
     */
    private Set<String> getEntityPropertyKeys(Collection<? extends EntityNode<?>> entities, final long startVersionIndex) {
        return entities.stream()
                .flatMap(c -> c.getAllInstants().stream())
                .filter(i -> i.getVersion().getVersionIndex() >= startVersionIndex)
                .flatMap(c -> c.getPropertyKeys().stream())
                .collect(Collectors.toSet());
    }

    private <T extends EntityNode<?>, R> Map<T, Map<Version, R>> collectValues(
            final long startVersionIndex,
            final Collection<T> entityNodes,
            final String key,
            final Class<R> dataType
    ) {
        // Entities with no instants at or after startVersionIndex still appear, mapped to an empty
        // map.
        return entityNodes.stream()
                .collect(HashMap::new,
                        (map, entityNode) -> map.put(
                                entityNode,
                                getTemporalValuesProperty(startVersionIndex, entityNode, key, dataType)),
                        Map::putAll
                );
    }

    public List<? extends Long> getAgeOf(final List<?> entityIds, final String versionId) {
        // Selects the version's hasInstant edges whose target instant has an objectIdInVersion in
        // entityIds and returns their "Age" values. Edges without that property yield nothing, and
        // the result order does not follow entityIds.
        return traverse( t -> t.E()
                .hasLabel("hasInstant")
                .has(VersionedEdge.PROPERTY.VERSION_ID, versionId)
                .where(
                        __.inV()
                                .hasLabel("instantNode")
                                .has("objectIdInVersion", P.within(entityIds))
                ).values("Age")
        ).toList(Long.class);
    }

    public ProjectNode getProjectNode() {
        if (projectNode == null) {
            // Uses the first "projectNode" vertex found and creates one if none exists; the result
            // is cached for later calls.
            projectNode = getRawTraversal()
                    .V().hasLabel("projectNode")
                    .tryNext()
                    .map(v -> frameElement(v, ProjectNode.class))
                    // If it fails to find the project node on the temporal graph creates it.
                    .orElseGet(() -> addFramedVertex(ProjectNode.class, T.label, "projectNode"))
            ;
        }
        return projectNode;
    }

    @Override
    public byte[] toBytes() {
        // Make sure we set the dirty flag
        setDirty();
        // Remove transient data from vertices and edges before it's saved
        // Keep a trace from all of them
        Set<? extends EntityNode<?>> entities = getAllEntities();
        // Holds each removed object so the tracking state can be put back after serialization.
        HashMap<EntityNode<?>, AbstractVertexFrame> lastTrackedObjects = new HashMap<>(entities.size());
        for (EntityNode<?> entity: entities) {
            AbstractVertexFrame lastTrackedObject = entity.getLastTrackedObject();
            if (lastTrackedObject != null) {
                lastTrackedObjects.put(entity, lastTrackedObject);
                entity.removeLastTrackedObject();
            }
        }
        byte[] bytes = super.toBytes();
        // Re-add the lastTrackedObject property. Not necessary
        // need to make sure that the same state will remain intact.
        for (Map.Entry<EntityNode<?>, AbstractVertexFrame> e : lastTrackedObjects.entrySet()) {
            e.getKey().setProperty("lastObject", e.getValue());
        }
        return bytes;
    }

    @Override
    public String toGraphMLString() {
        // Unlike toBytes, the cleared links are not put back, so a following setVersion finds no
        // tracking candidates.
        getAllEntities().forEach(EntityNode::removeLastTrackedObject);
        return super.toGraphMLString();
    }

}
