/*
 * Links one version's components and smells to those of earlier versions in the project's temporal
 * graph. On each call it takes the first non-analysed version, matches the graph's tracking
 * candidates against the version's dependency graph using the two injected scorers, and adds a
 * successor edge for each matched pair. Entities left unmatched start new dynasties, and the
 * temporal graph's unmatched dynasties are ended before the graph is marked dirty.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks entities across versions.
 */
@MelteniaStrategyAlgorithm(name = "ENTITY_TRACKER",
        type = MelteniaStrategyAlgorithm.Type.ENTITY_TRACKER,
        fullName = "Entity tracker")
public class EntityTracker implements TrackerProcessor {

    private static final Logger logger = LogManager.getLogger(EntityTracker.class);

    private final SimilarityScorer<ArchitecturalSmell> smellSimilarityScorer;

    private final SimilarityScorer<Component> componentSimilarityScorer;

    @Inject
    public EntityTracker(@Named("smellSimilarityScorer") SimilarityScorer<ArchitecturalSmell> smellSimilarityScorer,
                         @Named("componentSimilarityScorer") SimilarityScorer<Component> componentSimilarityScorer) {
        this.componentSimilarityScorer = componentSimilarityScorer;
        this.smellSimilarityScorer = smellSimilarityScorer;
    }

    /**
     * Defaults to Jaccard smell matching with its 0.6 threshold and exact name matching for
     * components.
     */
    public EntityTracker() {
        this(new JaccardSmellSimilarityScorer(),
                new ExactMatchComponentSimilarityScorer());
    }

    @Override
    public void process(Project project) {
        // With no pending version the temporal graph is left untouched.
        if (project.nonAnalysedVersions().isEmpty()) {
            return;
        }

        TemporalGraph temporalGraph = project.getTemporalGraph();

        // Only this one version is tracked per call.
        Version version = project.nonAnalysedVersions().first();
        temporalGraph.setVersion(version);

        DependencyGraph graph = version.getDependencyGraph();

        // Initially, we consider all the entities as new ones
        var nextComponents = new HashSet<Component>(graph.getAllComponents());
        // Compute and store components tracked by the similarity match
        var componentTuples = componentSimilarityScorer.bestMatch(
                version,
                temporalGraph.getComponentTrackingCandidates(),
                graph.getAllComponents());
        // Each matched pair becomes a successor edge carrying its score, and the successor is
        // removed from the set of new components because it continues an existing dynasty.
        for (ScoreTuple<? extends Component> t : componentTuples) {
            logger.trace("Matched component {} with {} scoring {}",
                    t.predecessor.toString(),
                    t.successor.toString(),
                    t.similarityScore);
            temporalGraph.addSuccessor(t.predecessor, t.successor, t.similarityScore);
            nextComponents.remove(t.successor);
        }
        logger.info("Tracked {} components out of {} in this version.",
                componentTuples.size(), graph.getAllComponents().size());

        // Initially, we consider all the smells as new ones
        var nextSmells = new HashSet<ArchitecturalSmell>(graph.getArchSmells());
        // Compute and store smells tracked by the similarity match
        var smellTuples = this.smellSimilarityScorer.bestMatch(
                temporalGraph.getSmellTrackingCandidates(),
                graph.getArchSmells());
        // Smell matching is called without a version, unlike component matching.
        for (ScoreTuple<? extends ArchitecturalSmell> t : smellTuples) {
            logger.trace("Matched smell {} with {} scoring {}",
                    t.predecessor.toString(),
                    t.successor.toString(),
                    t.similarityScore);
            temporalGraph.addSuccessor(t.predecessor, t.successor, t.similarityScore);
            nextSmells.remove(t.successor);
        }
        logger.info("Tracked {} smells out of {} in this version.",
                smellTuples.size(), graph.getArchSmells().size());

        // Entities not yet matched are a new dynasty of components/smells
        nextComponents.forEach(temporalGraph::newDynasty);
        // Every component that matched nothing remains in the set and has now started its own
        // dynasty.
        logger.info("{} new component dynasties created.", nextComponents.size());
        nextSmells.forEach(temporalGraph::newDynasty);
        logger.info("{} new smell dynasties created.", nextSmells.size());
        // Add an end instant to dynasties that were terminated
        temporalGraph.endUnmatchedDynasties();
        // Mark the temporal graph as dirty
        temporalGraph.setDirty();
    }

    /**
     * Exposes the injected scorer.
     */
    public SimilarityScorer<ArchitecturalSmell> getSmellSimilarityScorer() {
        return smellSimilarityScorer;
    }

    public SimilarityScorer<Component> getComponentSimilarityScorer() {
        return componentSimilarityScorer;
    }

}
