/*
 * Feature concentration smell that reports its readable name and contributes no dependency edges;
 * accept and visitor dispatch are not declared here.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.DependencyEdge;
import com.syncleus.ferma.annotations.GraphElement;

import java.util.List;

@GraphElement
public abstract class FCSmell extends ArchitecturalSmell {

    public static final String FULL_TYPE_NAME        = "Feature Concentration";

    @Override
    public String getFullTypeName() {
        return FULL_TYPE_NAME;
    }



    @Override
    public List<? extends DependencyEdge> getSmellDependencyEdges() {
        return List.of();
    }


}
