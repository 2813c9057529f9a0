package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@MelteniaStrategyAlgorithm(name = "PageRankWeighted", type = MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC,
        fullName = "Weighted PageRank")
public class SmellPageRank extends SmellCharacteristic<Double> {

    /**
     * Number of units in the graph.
     */
    private long unitsCount;
    /**
     * Number of containers in the graph.
     */
    private long containersCount;
    /**
     * Number of decimal digits of the calculated values kept when rounding them for the ranking.
     * If it is changed, evaluate {@link #processRankings(DependencyGraph)}.
     */
    private final static long precision = 7;

    public SmellPageRank() {
        super("PageRankWeighted", 0.0, false);
    }

    @Override
    public void processInternal(DependencyGraph graph) {
        // These counts are set before visiting because visit divides by them.
        this.unitsCount = graph.getAllUnits().size();
        this.containersCount = graph.getAllContainers().size();
        super.processInternal(graph);
        // This must follow super.processInternal, which writes the PageRankWeighted property that
        // the rankings read.
        processRankings(graph);
    }

    @Override
    public Double visit(ArchitecturalSmell smell) {
        // Components without a PageRank property are skipped. If none have one, the average is 0.
        double averagePageRankOfAffected = smell
                .getAffectedComponents()
                .stream()
                .filter(c -> c.getPropertyKeys().contains("PageRank"))
                .mapToDouble(c -> c.<Double>getProperty("PageRank"))
                .average()
                .orElse(0);
        // The average is normalised by the number of elements at the matching level: containers
        // for architectural smells, units otherwise.
        return smell.getAffectedType().isArchitectural() ?
                averagePageRankOfAffected / containersCount :
                averagePageRankOfAffected / unitsCount;
    }

    /**
     * Computes the ranking based on the <code>PageRank</code> scores of the <code>smells</code>. Smells with
     * the same rounded score share the same ranking and successive rankings are consecutive,
     * i.e. <code>1 2 3 3 4 5</code>. Ranking position is ascending, i.e. the smell with the smallest
     * <code>PageRank</code> value has ranking <code>1</code>.
     *
     * @param graph containing the <code>smells</code>
     */
    void processRankings(DependencyGraph graph) {
        // in a treemap each key is unique so we use this to map the smell score in order, i.e. first key = lowest
        TreeMap<Long, List<ArchitecturalSmell>> rankings = graph.getArchSmells().stream()
                // this is basically a map-reduce, like in functional programming
                .collect(
                        // we declare a treemap with natural ordering from the smallest to the largest (keys)
                        () -> new TreeMap<Long, List<ArchitecturalSmell>>(Long::compareTo),
                        // we add each smell according to its rounded PageRank score on the map
                        (map, smell) -> {
                            // The key is the lookup for this characteristic's own name, so it
                            // depends on the constructor keeping the name PageRankWeighted.
                            long key = pageRankToLong(smell.<Double>getProperty("PageRankWeighted"));
                            map.computeIfAbsent(key, k -> new ArrayList<>()); // add if absent
                            map.get(key).add(smell); // then append element
                        },
                        // we finally add all keys (smell scores) to the main map
                        TreeMap::putAll
                );
        // now we have all smells stratified by rounded PageRank score
        // rankings start from 1 (convention)
        long rank = 0;
        for (Map.Entry<Long, List<ArchitecturalSmell>> e : rankings.entrySet()) {
            // Rank grows once per distinct rounded score, not once per smell, so ties share a rank
            // and no numbers are skipped.
            rank++;
            List<ArchitecturalSmell> smells = e.getValue();
            for (ArchitecturalSmell s : smells) {
                s.setProperty("PageRankWeightedRanking", rank);
            }
        }
    }

    /**
     * <p>
     * Returns the <code>PageRank</code> value scaled by 10 to the power {@link #precision} and rounded to a long.
     * </p>
     * <p>
     * This method is used to compare two <code>PageRank</code> values.
     * This comparison allows to establish a ranking among all {@link ArchitecturalSmell}s,
     * where smells with close <code>PageRank</code> values share the same ranking.
     * </p>
     *
     * @param rank value to round.
     * @return rounded value.
     */
    private long pageRankToLong(double rank) {
        // Scores that agree to seven decimal digits share a key. For example, 0.00272 maps to
        // 27200 and 0.000632 to 6320.
        return Math.round(rank * Math.pow(10, precision));
    }
}
