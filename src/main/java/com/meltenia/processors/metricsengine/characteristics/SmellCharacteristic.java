/*
 * Base for per-smell characteristics. processInternal hands this visitor to every smell of the
 * graph and stores each result as a smell property keyed by this characteristic's name. The five
 * type-specific visits all forward to the general visit, which returns defaultValue. A subclass
 * therefore overrides either the general method or only the smell types it measures.
 */
package com.meltenia.processors.metricsengine.characteristics;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.ArchitecturalSmellVisitor;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.LCDSmell;
import com.meltenia.data.smells.UDSmell;
import com.meltenia.processors.metricsengine.AbstractMetric;

/**
 * A characteristic for an {@link ArchitecturalSmell}.
 *
 * @param <T> type of the computed value
 */
public abstract class SmellCharacteristic<T> extends AbstractMetric<Version, DependencyGraph, T>
        implements ArchitecturalSmellVisitor<T> {

    public SmellCharacteristic(String name, T defaultValue, boolean forceComputation) {
        super(name, defaultValue, forceComputation);
    }

    public T visit(ArchitecturalSmell smell) {
        return defaultValue;
    }

    @Override
    public T visit(CDSmell smell) {
        // The cast selects the general overload. Without it, the call would resolve to this same
        // method and recurse without end. The other four forwarders work the same way.
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public T visit(UDSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public T visit(HLSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public T visit(GCSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public T visit(LCDSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public String getAlgorithmName() {
        return name;
    }

    @Override
    protected void processInternal(DependencyGraph graph) {
        for (ArchitecturalSmell archSmell : graph.getArchSmells())
            archSmell.setProperty(name, archSmell.accept(this));
    }
}
