/*
 * Measures a smell's extent in lines of code by dispatching on its type through the visitor.
 * Dependency-based smells sum the source lines behind their edges, god components scale their size
 * deviation from the median by edge density, and layered cycles get 0. countDependencyLinesOfCode
 * is the shared entry point that subclasses may override. mapToDependencyLinesOfCode calls it back
 * for inferred container edges, so an override also applies to those nested sources.
 */
package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyEdge;
import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.ArchitecturalSmellVisitor;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.LCDSmell;
import com.meltenia.data.smells.UDSmell;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "SmellExtent", type = MelteniaStrategyAlgorithm.Type.ATD_FACTOR, fullName = "Smell extent")
public class SmellExtent implements ATDFactor<Integer>, ArchitecturalSmellVisitor<Integer> {
    private final static Logger logger = LogManager.getLogger();
    /**
     * Only locations whose source type is one of these four count toward an edge's lines; other
     * location kinds add nothing.
     */
    private final Set<DependencySourceType> typesToCount = Set.of(DependencySourceType.ACCESS, DependencySourceType.CALL, DependencySourceType.DECLARATION, DependencySourceType.USE);

    @Override
    public Integer calculate(ArchitecturalSmell smell) {
        return smell.accept(this);
    }

    @Override
    public Integer visit(CDSmell smell) {
        return countDependencyLinesOfCode(smell.getEdgesCreatingTheCycle());
    }

    @Override
    public Integer visit(UDSmell smell) {
        return countDependencyLinesOfCode(smell.getBadDependenciesEdges());
    }

    @Override
    public Integer visit(HLSmell smell) {
        return Math.round(countDependencyLinesOfCode(smell.getSmellDependencyEdges()));
    }

    @Override
    public Integer visit(GCSmell smell) {
        // n and m are floored at 1 so the weight sqrt(m / 2n) never divides by zero; e.g. 4 units
        // and 8 dependsOn edges give w = 1, so 1200 lines against a median of 400 scores 800.
        Set<? extends Unit> n_units = smell.getCentre().getContainedUnits();
        int n = Math.max(1, n_units.size());
        int m = Math.max(1, (int) smell.countNumberOfEdgesContained("dependsOn"));
        // weight from the density of dependencies among the contained units
        float w = (float) Math.sqrt(m / (2.0 * n));
        return Math.round(w * Math.abs(smell.getLinesOfCode() - smell.getLinesOfCodeMedian()));
    }

    @Override
    public Integer visit(LCDSmell smell) {
        return 0;
    }

    public int countDependencyLinesOfCode(List<? extends DependencyEdge> edges) {
        return mapToDependencyLinesOfCode(edges).stream().mapToInt(a -> a).sum();
    }

    protected List<Integer> mapToDependencyLinesOfCode(List<? extends DependencyEdge> edges) {
        var ns = new ArrayList<Integer>();
        for (DependencyEdge e : edges) {
            if (e.isDependencyAmongContainers() && e.isInferred()) {
                ns.add(countDependencyLinesOfCode(e.getInferSources()));
            } else {
                int nEdge = 0;
                for (DependencyLocation l : e.getLocationList()) {
                    if (typesToCount.stream().anyMatch(t -> l.getSourceType().is(t))) {
                        nEdge += Math.abs(l.getEndLine() - l.getLine()) + 1; // +1 counts the impacted lines
                    }
                }
                ns.add(nEdge);
            }
        }
        return ns;
    }
}
