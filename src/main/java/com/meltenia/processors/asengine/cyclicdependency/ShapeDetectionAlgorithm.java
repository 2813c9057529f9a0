package com.meltenia.processors.asengine.cyclicdependency;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.CDSmell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@MelteniaStrategyAlgorithm(
        name = "CLASSIC_SHAPE_DETECTION",
        type = MelteniaStrategyAlgorithm.Type.SHAPE_DETECTOR,
        fullName = "Classic shape detection")
public class ShapeDetectionAlgorithm implements IShapeDetectionAlgorithm {
    /**
     * This default is immutable, and complexShapeDetection adds to and removes from
     * detectedCycles. A mutable set must be passed to setDetectedCycles before shape detection
     * runs.
     */
    private Set<CDSmell> detectedCycles = Set.of();

    /**
     * Set the detected cycles to be considered in the shape detection
     *
     * @param cycles Cycles to be analyzed
     */
    @Override
    public void setDetectedCycles(Set<CDSmell> cycles) {
        // The reference is kept, so the caller's set is changed in place by every detection method
        // here.
        this.detectedCycles = cycles;
    }

    /**
     * Check if the shape smell passed is a Tiny or a Circle shape
     *
     * @param elements is the group of components involved in a Cyclic dependency smell
     * @return shape related to detected smell
     */
    @Override
    public CDSmell.Shape baseShapeDetection(Set<? extends Component> elements) {
        // Only exactly two components count as TINY. Any other size, including 0 or 1, is classed
        // as CIRCLE.
        if (elements.size() == 2) {
            return CDSmell.Shape.TINY;
        } else {
            return CDSmell.Shape.CIRCLE;
        }
    }

    /**
     * Compute the complex shape detection (Star-Clique-Chain)
     *
     * @param graph is the reference graph where CD were detected
     */
    @Override
    public void complexShapeDetection(DependencyGraph graph) {
        // A stream can be consumed only once, so the supplier builds a fresh one for each filter.
        Supplier<Stream<CDSmell>> streamCDSmell = detectedCycles::stream;
        List<CDSmell> circleSmells =
                streamCDSmell
                        .get()
                        .filter(s -> s.getShape().equals(CDSmell.Shape.CIRCLE))
                        .collect(Collectors.toList());
        List<CDSmell> tinySmells =
                streamCDSmell
                        .get()
                        .filter(s -> s.getShape().equals(CDSmell.Shape.TINY))
                        .collect(Collectors.toList());

        // Cliques come first and draw only on CIRCLE smells. Stars and chains come after and draw
        // only on TINY smells.
        Set<CDSmell> cliques = getCliqueShapes(graph, circleSmells);

        // Removing recognized cliques
        detectedCycles.removeAll(cliques);
        cliques.forEach(graph::remove);

        // Each component is linked with the corresponding tiny cycles where it's involved
        Map<Component, List<CDSmell>> compSmellsMap = getTinyMap(tinySmells);

        // Find all possible stars configuration
        Set<CDSmell> star = getStarShapes(graph, compSmellsMap);
        // Removing recognized star
        tinySmells.removeIf(star::contains);
        // tinySmells is pruned as well, so the map rebuilt for chain detection never reuses a tiny
        // cycle already absorbed into a star.
        detectedCycles.removeAll(star);
        star.forEach(graph::remove);

        /* Each component is linked with the corresponding tiny cycles where it's involved,
        where all cycles that are classified as stars (> 2) are removed */
        compSmellsMap = getTinyMap(tinySmells);

        // Analyze the chain-shape in each tiny cycle related to all the previous cycles at risk
        Set<CDSmell> chain = getChainShapes(graph, compSmellsMap);
        // Removing recognized tiny cycles from detected cycles
        detectedCycles.removeAll(chain);
        chain.forEach(graph::remove);
    }

    /**
     * Get the Multi-shapes smells
     *
     * @return Set of CDsmell categorized as MULTISHAPES
     */
    @Override
    public Set<CDSmell> getMultiShape() {
        List<CDSmell> smellList = new ArrayList<>(detectedCycles);
        Set<CDSmell> cdToRemove = new LinkedHashSet<>();

        // Each unordered pair (i, j) with i < j is compared once, which costs O(n²) comparisons.
        for (int i = 0; i < smellList.size() - 1; i++) {
            for (int j = i + 1; j < smellList.size(); j++) {
                Set<Component> cdToCompare = new HashSet<>(smellList.get(i).getAffectedComponents());
                cdToCompare.retainAll(smellList.get(j).getAffectedComponents());

                // Two smells that share at least two components are merged into i. For example, i
                // = {A,B,C} and j = {B,C,D} share {B,C}, so i becomes MULTISHAPE, gains D, and j
                // is listed for removal.
                if (cdToCompare.size() > 1) {
                    Set<Component> componentsDifference = new HashSet<>(smellList.get(j).getAffectedComponents());
                    componentsDifference.removeAll(smellList.get(i).getAffectedComponents());

                    if (!smellList.get(i).getShape().equals(CDSmell.Shape.MULTISHAPE)) {
                        smellList.get(i).setShape(CDSmell.Shape.MULTISHAPE);
                    }
                    if (componentsDifference.size() > 0) {
                        smellList.get(i).addAffectedComponents(componentsDifference);
                    }

                    cdToRemove.add(smellList.get(j));
                }
            }
        }
        // Merged smells are only returned here. Removing them from detectedCycles is up to the
        // caller.
        return cdToRemove;
    }

    /**
     * Get the Clique shapes
     *
     * @return Set of CDsmell categorized as CLIQUES (to be removed)
     */
    @Override
    public Set<CDSmell> getCliqueShapes(DependencyGraph graph, List<CDSmell> circleSmell) {
        List<CDSmell> cSmells = new ArrayList<>(circleSmell);
        // Ascending sorting of circle smell by number of components
        List<CDSmell> cSmellsOrdered =
                cSmells.stream()
                        .sorted(Comparator.comparingInt(value -> value.getAffectedComponents().size()))
                        .collect(Collectors.toList());
        // Reverse list to get all the detected circle smells in a descending sort order
        List<CDSmell> cdSmellsReverse = new ArrayList<>(cSmellsOrdered);
        // Largest circles come first, so a big clique claims the smaller circles inside it before
        // they are examined; those are then skipped at the contains check.
        Collections.reverse(cdSmellsReverse);
        Set<CDSmell> cds = new LinkedHashSet<>();
        // Cycle through all the circle smells to verify if there are some cliques
        for (CDSmell cS : cdSmellsReverse) {
            if (!cds.contains(cS)) {
                Set<? extends Component> affectComp = cS.getAffectedComponents();
                // Count the edges among the affected components of the shape
                long numEdgesInShape = graph.getNumberOfEdges(affectComp);
                int numAffectedComponent = affectComp.size();
                // In a directed clique of n components every ordered pair has an edge, which makes
                // n² − n edges; 4 components need 12.
                if (numEdgesInShape == (Math.pow(numAffectedComponent, 2) - numAffectedComponent)) {
                    Set<? extends CDSmell> connectedCycles = graph.getSmellsAffecting(affectComp, CDSmell.class);

                    // Verify the inclusion of circles in the clique shape to be later removed
                    Set<? extends CDSmell> newCDS =
                            connectedCycles.stream()
                                    .filter(s -> affectComp.containsAll(s.getAffectedComponents()))
                                    .collect(Collectors.toSet());
                    // Every smell whose components lie entirely inside the clique is collected for
                    // removal.
                    cds.addAll(newCDS);

                    // Creation of a clique smell
                    CDSmell smell = CDSmell.newInstance(graph, CDSmell.Shape.CLIQUE, affectComp);
                    // The loop iterates over a separate list, so adding to detectedCycles here
                    // does not disturb the iteration.
                    detectedCycles.add(smell);
                }
            }
        }
        return cds;
    }

    /**
     * Get the Chain shapes
     *
     * @return Set of CDsmell categorized as CHAIN (to be removed)
     */
    @Override
    public Set<CDSmell> getChainShapes(DependencyGraph graph, Map<Component, List<CDSmell>> compSmellsMap) {
        Set<CDSmell> cdsToRemove = new HashSet<>();
        // Analyze the chain inside all the components in the map
        for (Map.Entry<? extends Component, List<CDSmell>> entry : compSmellsMap.entrySet()) {
            // A component in exactly two tiny cycles is an inner link of a chain. Chain ends are
            // in exactly one; a ring of tiny cycles has no ends and makes one chain.
            if (entry.getValue().size() == 2) {
                // Skip components already involved in a chain smell
                if (entry.getKey().getConnectedSmells().stream()
                        .noneMatch(
                                architecturalSmell ->
                                        architecturalSmell instanceof CDSmell
                                                && ((CDSmell) architecturalSmell).getShape().equals(CDSmell.Shape.CHAIN))) {

                    // Find the start of the chain containing the current entry
                    Component startOfChain = findStartChain(entry, compSmellsMap, null, entry.getKey());
                    // Starting from the first component of the chain, build the affected components
                    List<Component> chainComponents = buildChain(startOfChain, compSmellsMap, null, new ArrayList<>());
                    // Creation of the chain smell starting from the components
                    CDSmell chainSmell = CDSmell.newInstance(graph, CDSmell.Shape.CHAIN, chainComponents);
                    detectedCycles.add(chainSmell);

                    // Save all tiny cycles belonging to the searched chains
                    for (Component component : chainComponents) {
                        // Every chain component is a key of the map, because getTinyMap registers
                        // both components of each tiny cycle.
                        cdsToRemove.addAll(compSmellsMap.get(component));
                    }
                }
            }
        }
        return cdsToRemove;
    }

    /**
     * Find the start of the Chain
     *
     * @return Component representing the start of the chain
     */
    private Component findStartChain(
            Map.Entry<? extends Component, List<CDSmell>> entry,
            Map<Component, List<CDSmell>> compSmellsMap,
            CDSmell visitedCD,
            Component firstComponent) {
        // Select the first tiny cycle detected in the entry
        CDSmell firstCD =
                entry.getValue().stream()
                        .filter(cdSmell -> !cdSmell.equals(visitedCD))
                        .findFirst()
                        .orElse(null);
        // Get the other component involved in the tiny cycle
        Component theNextComponent = firstCD.getAffectedComponents()
                .stream()
                .filter(component -> ! component.equals(entry.getKey()))
                .findFirst()
                .orElse(null);
        // If the other component is involved in only one tiny cycle, it is the start of the chain
        if (compSmellsMap.get(theNextComponent).size() == 1 || theNextComponent.equals(firstComponent)) {
            // Recursion ends at a component with exactly one tiny cycle, or back at the first
            // component in a ring. visitedCD prevents stepping straight back over the cycle just
            // used.
            return theNextComponent;
        } else {
            // Call the recursion passing the other affected component in the next step
            return findStartChain(Objects.requireNonNull(
                            compSmellsMap.entrySet().stream()
                                    .filter(componentListEntry -> componentListEntry.getKey().equals(theNextComponent))
                                    .findFirst()
                                    .orElse(null)),
                    compSmellsMap,
                    firstCD,
                    firstComponent);
        }
    }

    /**
     * Build the chain-shape
     *
     * @return components involved in the chain shape
     */
    private List<Component> buildChain(
            Component chainComponent,
            Map<Component, List<CDSmell>> compSmellsMap,
            CDSmell visitedCD,
            List<Component> allChainComponents) {
        // Save the current start Chain component in the list
        allChainComponents.add(chainComponent);
        // Search the cycledependency not analyzed yet
        CDSmell nextSmell = compSmellsMap.get(chainComponent)
                .stream()
                .filter(cdSmell -> !cdSmell.equals(visitedCD))
                .findFirst()
                .orElse(null);
        // Select the other component involved and verify that the other component is a leaf
        Component nextComponent = nextSmell.getAffectedComponents()
                .stream()
                .filter(component -> !component.equals(chainComponent))
                .findFirst()
                .orElse(null);
        // Walks from the start to the other end, so components come out in chain order. With tiny
        // cycles A-B, B-C and C-D, starting at A gives [A, B, C, D].
        if (compSmellsMap.get(nextComponent).size() == 1) {
            allChainComponents.add(nextComponent);
            return allChainComponents;
        } else if (allChainComponents.contains(nextComponent)) {
            // A ring of tiny cycles ends when the walk comes back to its start.
            return allChainComponents;
        } else {
            // Call the recursion until a leaf component is reached
            return buildChain(nextComponent, compSmellsMap, nextSmell, allChainComponents);
        }
    }

    /**
     * Get the Star shapes
     *
     * @return Set of CDsmell categorized as STAR (to be removed)
     */
    @Override
    public Set<CDSmell> getStarShapes(DependencyGraph graph, Map<Component, List<CDSmell>> compSmellsMap) {
        Set<CDSmell> cds = new LinkedHashSet<>();
        // Analyze all the entries in the map containing an associated set of tiny smells cd
        for (Map.Entry<? extends Component, List<CDSmell>> entry : compSmellsMap.entrySet()) {
            // If the size of the list is > than 2, the star configuration is found
            if (entry.getValue().size() > 2) {
                // Set containing all the affected components
                Set<Component> affectedComponent = new LinkedHashSet<>();
                // For each found smell, extract the affected components involved and save them in the set
                for (CDSmell smell : entry.getValue()) {
                    affectedComponent.addAll(smell.getAffectedComponents());
                    cds.add(smell);
                }
                // Creation of the CDSmell from the cycledependency starting from the affectedComponents set
                CDSmell smell = CDSmell.newInstance(graph, CDSmell.Shape.STAR, affectedComponent);
                detectedCycles.add(smell);
            }
        }
        return cds;
    }

    /**
     * Create a new map that connect each component of tiny cycle with all tiny-cycle smells associated
     *
     * @return Map
     */
    @Override
    public Map<Component, List<CDSmell>> getTinyMap(List<CDSmell> tinySmells) {
        // HashMap iteration order is unspecified, so stars and chains are created in hash order
        // rather than input order.
        Map<Component, List<CDSmell>> compSmellsMap = new HashMap<>();
        // For each component keep track of all the TINY cycle dependencies
        for (CDSmell singleTiny : tinySmells) {
            Set<? extends Component> affectCompTiny = singleTiny.getAffectedComponents();
            for (Component singleComp : affectCompTiny) {
                List<CDSmell> cyclesInStars;
                // Each list keeps the order of tinySmells. findStartChain and buildChain take the
                // first non-visited cycle from it, so that order decides chain direction.
                if (!compSmellsMap.containsKey(singleComp)) {
                    cyclesInStars = new ArrayList<>();
                } else {
                    cyclesInStars = compSmellsMap.get(singleComp);
                }
                cyclesInStars.add(singleTiny);
                compSmellsMap.put(singleComp, cyclesInStars);
            }
        }
        return compSmellsMap;
    }
}
