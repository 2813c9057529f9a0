/*
 * Maps a smell to the components it touches and the edge label and edge type each should receive,
 * dispatching on the concrete smell through its accept method. Cycle, god-component and LCD smells
 * mark every affected component with "affects". UD and HL smells give their related components
 * auxiliary labels and their centre "affects".
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.LCDSmell;
import com.meltenia.data.smells.UDSmell;

import java.util.HashMap;
import java.util.Map;

import org.javatuples.Pair;

public class ComponentRoleInSmellMapper implements EdgeMapper {

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> mapEdges(ArchitecturalSmell smell) {
        return smell.accept(this);
    }

    private Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(ArchitecturalSmell smell) {
        // Uses the three-argument collect into a HashMap; a component seen twice just gets the
        // same value again.
        return smell.getAffectedComponents().stream().collect(
                HashMap::new,(m, v) -> m.put(v, Pair.with("affects", TemporalAffectsEdge.class)), Map::putAll
        );
    }

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(CDSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(UDSmell smell) {
        Map<Component, Pair<String, Class<? extends VersionedEdge>>> res =
                smell.getBadDependencies().stream().collect(
                        HashMap::new,(m, v) -> m.put(v, Pair.with("badDep", SmellAuxEdge.class)), Map::putAll
                );
        // The centre is put last, so if it also appears among the bad dependencies its role ends
        // as "affects".
        res.put(smell.getCentre(), Pair.with("affects", TemporalAffectsEdge.class));
        return res;
    }

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(HLSmell smell) {
        Map<Component, Pair<String, Class<? extends VersionedEdge>>> res =
                smell.getInDependencies().stream().collect(
                        HashMap::new,(m, v) -> m.put(v, Pair.with("isHLin", SmellAuxEdge.class)), Map::putAll
                );
        // Out-dependencies are written after in-dependencies, so a component in both ends as
        // "isHLout"; the centre then overrides either role.
        smell.getOutDependencies().forEach(c -> res.put(c, Pair.with("isHLout", SmellAuxEdge.class)));
        res.put(smell.getCentre(), Pair.with("affects", TemporalAffectsEdge.class));
        return res;
    }

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(GCSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }

    @Override
    public Map<Component, Pair<String, Class<? extends VersionedEdge>>> visit(LCDSmell smell) {
        return visit((ArchitecturalSmell) smell);
    }
}
