package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * <p>
 * Average distance of the smelly components. The distance of two components is
 * how far they are in the containment tree, i.e. the number of edges that have
 * to be traversed to get from one to another.
 * </p>
 */
@MelteniaStrategyAlgorithm(name = "MeanContTreeDistance", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Average distance in containment tree")
public class MeanContainmentTreeDistance extends SmellCharacteristic<Double> {
    /**
     * The cache below is static, so one map is shared by this class and
     * StDContainmentTreeDistance, and each reuses distances the other computed.
     */
    private static final Logger logger = LogManager.getLogger();
    /**
     * A structure used for temporarily storing the distances between certain
     * pairs of elements in the PCT. The pairs are represented by the set of
     * their two vertices.
     */
    protected static Map<Set<Vertex>, Integer> distanceCache;
    /**
     * Detects a different graph instance, so distances cached for an earlier graph are not reused.
     */
    private static int lastGraphHashcode = 0;
    /**
     * The cache is cleared only once both flags show the mean and the std.dev. runs are done,
     * whichever of the two finishes second.
     */
    protected static boolean meanCleanCache = false,
            stdCleanCache = false;

    /**
     * Lets subclasses reuse the distance computation under their own name, which is also the
     * property key written on each smell.
     */
    protected MeanContainmentTreeDistance(String name, Double defaultValue, boolean forceComputation) {
        super(name, defaultValue, forceComputation);
    }

    public MeanContainmentTreeDistance() {
        this("MeanContTreeDistance", 0.0, false);
    }

    @Override
    protected void processInternal(DependencyGraph graph) {
        initCache(graph);
        super.processInternal(graph);
        cleanCache();
    }

    /**
     * Leaves the shared cache filled so a later run on the same graph can reuse it.
     */
    void processNoCacheClean(DependencyGraph graph) {
        initCache(graph);
        super.processInternal(graph);
    }

    void initCache(DependencyGraph graph) {
        // Rebuilt when the graph is dirty, the cache was never made, or the graph instance
        // changed.
        if (graph.isDirty() ||
                distanceCache == null || graph.hashCode() != lastGraphHashcode) {
            // Worst case scenario would be n(n-1)/2
            int initialCapacity = (((int) Math.pow(graph.getAllContainers().size(), 2)) / 2) + 10;
            // let's set a limit on the initial capacity
            initialCapacity = Math.min(initialCapacity, 500_000);
            logger.trace("Allocated cache of size {}", initialCapacity);
            // Load factor 1 means no rehash until the map holds initialCapacity entries. For
            // example, 100 containers gives 10000/2 + 10 = 5010.
            distanceCache = new HashMap<>(initialCapacity, 1.f);
            lastGraphHashcode = graph.hashCode();
        }
    }

    protected void cleanCache() {
        if (stdCleanCache) {
            // by now we can safely destroy the cache
            distanceCache = new HashMap<>();
        }
        meanCleanCache = true;
    }

    @Override
    public Double visit(ArchitecturalSmell smell) {
        // Units are replaced by their parent container, and units without one are dropped, so
        // distances are measured between containers.
        List<Component> affectedComponents = smell
                .getAffectedComponents()
                .stream()
                .map(c -> (c instanceof Unit) ? c.getParent().orElse(null) : c)
                .filter(Objects::nonNull) // remove units that don't have a container
                .collect(Collectors.toList());
        // All pairs with i < j are visited once, giving n(n-1)/2 distances. With zero or one
        // component the list stays empty and calculateValue returns the default.
        int initialCapacity = (affectedComponents.size() * affectedComponents.size()) / 2 + 10;
        List<Integer> distances = new ArrayList<>(initialCapacity);
        for (int i = 0; i < affectedComponents.size(); i++) {
            Component c1 = affectedComponents.get(i);
            for (int j = i + 1; j < affectedComponents.size(); j++) {
                Component c2 = affectedComponents.get(j);
                // Two units of the same container can map to the same instance, and that pair is
                // skipped by reference.
                if (c1 != c2) {
                    distances.add(distanceInPCT(c1, c2));
                }
            }
        }
        return calculateValue(distances);
    }

    /**
     * This is the arithmetic mean. An empty list yields defaultValue. StDContainmentTreeDistance
     * overrides this to reuse the same list.
     */
    protected Double calculateValue(List<Integer> distances) {
        return distances.stream().mapToInt(r -> r).average().orElse(defaultValue);
    }

    /**
     * Gets the distance between two {@link Component}s in the Package Containment Tree.
     * Uses a cache (filled from the first {@link #visit(ArchitecturalSmell)} call) to
     * speed up the execution of this algorithm. This means that the first call has a slight
     * overhead but the subsequent calls are faster, because
     * the values are retrieved from the cache.
     *
     * @param from Starting {@link Component}
     * @param to   Ending {@link Component}
     * @return number of edges to traverse the PCT to connect the two {@link Component}s.
     */
    public int distanceInPCT(Component from, Component to) {
        // The key is symmetric, so (a, b) and (b, a) share one cache entry.
        Set<Vertex> pair = toKey(from, to);
        int distance;
        if (distanceCache.containsKey(pair)) {
            distance = distanceCache.get(pair);
        } else {
            Optional<? extends Component> fromParent = from.getParent();
            Optional<? extends Component> toParent = to.getParent();
            // The parent pair is used only when both parents exist and neither component is, or
            // contains, the other.
            Set<Vertex> pairParent = null;
            if (fromParent.isPresent() && toParent.isPresent() && from.getElement() != to.getElement()
                    && !(from instanceof Container && ((Container) from).containsRecursive(to))
                    && !(to instanceof Container && ((Container) to).containsRecursive(from))) {
                pairParent = toKey(fromParent.get(), toParent.get());
            }
            if (pairParent != null && distanceCache.containsKey(pairParent)) {
                distance = distanceCache.get(pairParent);
                // The children sit one edge below each parent, so their distance is the parents'
                // distance plus two. For example, parents cached at 3 give 5. Two different
                // parents at 0 have no common ancestor, and neither do their children.
                if (distance > 0 || pairParent.size() == 1)
                    distance += 2; // +1 + 1
                distanceCache.putIfAbsent(pair, distance);
            } else {
                distance = computeDistance(from, to);
                distanceCache.put(pair, distance);
                if (pairParent != null && fromParent.get().getElement() != toParent.get().getElement()) {
                    // The parents' distance is derived as the children's distance minus two,
                    // floored at 0. For example, children at 5 store 3 for their parents.
                    distanceCache.put(pairParent, Math.max(distance - 2, 0));
                } else if (pairParent != null) {
                    distanceCache.put(pairParent, 0);
                }
            }
        }
        return distance;
    }

    private Set<Vertex> toKey(Component c1, Component c2) {
        return new HashSet<>(List.of(c1.getElement(), c2.getElement()));
    }

    private Integer computeDistance(Component from, Component to) {
        // The same vertex is distance 0 without a traversal.
        if (from.getElement() == to.getElement()) {
            return 0;
        }
        Optional<Vertex> lca = lowestCommonAncestor(from, to);
        if (lca.isPresent()) { // otherwise the default value is returned
            int d1 = calculateDepth(lca.get(), from.getElement());
            int d2 = calculateDepth(lca.get(), to.getElement());
            // each depth counts the edges from the LCA, so siblings are 1 + 1 = 2 apart
            return d1 + d2;
        }
        // Returned when no common ancestor is found. With the default of 0.0 this is 0.
        return defaultValue.intValue();
    }

    /**
     * Calculate the depth from the LCA.
     *
     * @return the number of edges traversed.
     */
    private int calculateDepth(Vertex lca, Vertex v) {
        // Compared by reference. When the LCA is the vertex itself, the depth is 0.
        if (lca == v) {
            return 0;
        }
        // Walks down incoming belongsTo and nestedTo edges from the LCA until v is reached. The
        // path lists vertices, so size minus one is the edge count, e.g. 3 vertices gives 2. If v
        // is unreachable, the default value is used.
        return lca
                .graph()
                .traversal()
                .V(lca)
                .repeat(__.in("belongsTo", "nestedTo"))
                .until(__.is(v))
                .path()
                .tryNext()
                .map(p -> p.size() - 1)
                .orElseGet(defaultValue::intValue);
    }

    private Optional<Vertex> lowestCommonAncestor(Component a, Component b) {
        // If one component contains the other, the container itself is the lowest common ancestor
        // and no traversal is needed.
        if (a instanceof Container && ((Container) a).containsRecursive(b)) {
            return Optional.of(a.getElement());
        } else if (b instanceof Container && ((Container) b).containsRecursive(a)) {
            return Optional.of(b.getElement());
        } else {
            // walk up from "a", emitting every ancestor ("x"),
            // then check if the found "x" can reach "b" and take the first one
            return a
                    .getGraph()
                    .getRawTraversal()
                    .V(a.getElement())
                    .repeat(__.out("belongsTo", "nestedTo"))
                    .emit()
                    .as("x")
                    .repeat(__.in("belongsTo", "nestedTo"))
                    .emit(__.is(b.getElement()))
                    .<Vertex>select("x")
                    .limit(1) // just the first (elements are already sorted by distance from start)
                    .tryNext();
        }
    }
}
