package com.meltenia.mkgraph.postprocessing;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.javatuples.Triplet;

/**
 * This strategy infers a dependency between two Container:s if a Unit whose direct parent is the source Container
 * depends on a Unit whose direct parent is the target Container. Only the direct parents are connected; no edges are
 * inferred between their ancestors.
 */
@MelteniaStrategyAlgorithm(type = MelteniaStrategyAlgorithm.Type.CONTAINER_DEPENDENCY, name = "DirectContainerDependency", fullName = "Direct dependency")
public class DirectDependencyOnly implements IContainerDependencyStrategy {

    @Override
    public Set<Triplet<Container, Container, DependencyEdge>> inferDependencies(DependencyGraph graph) {
        Set<Triplet<Container, Container, DependencyEdge>> inferredDeps = new HashSet<>();

        // Only original unit-to-unit edges are read. Edges already inferred by post-processors do
        // not feed back into the result.
        graph.getDependencyEdges().stream()
                .filter(e -> !e.isInferred())
                .filter(DependencyEdge::isDependencyAmongUnits)
                .forEach(e -> {
                    Optional<? extends Component> outParentO = e.getDependant().getParent();
                    Optional<? extends Component> inParentO = e.getDependedUpon().getParent();
                    // A unit without a parent gives no container edge.
                    if (outParentO.isEmpty() || inParentO.isEmpty()) {
                        return;
                    }
                    Component outParent = outParentO.get();
                    Component inParent = inParentO.get();
                    // A parent that is not a Container is skipped, and the hierarchy is not walked
                    // further up to find one.
                    if (outParent instanceof Container outContainer && inParent instanceof Container inContainer) {
                        // Units under the same container produce no self edge.
                        if (outContainer.equals(inContainer)) {
                            return;
                        }
                        // The originating edge is part of the triplet. Two unit edges between the
                        // same containers therefore give two entries.
                        inferredDeps.add(Triplet.with(outContainer, inContainer, e));
                    }
                });
        return inferredDeps;
    }
}
