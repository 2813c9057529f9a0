/*
 * Walks each container of a dependency graph, gathers the ids of its Unit elements and hands them
 * to a depth-first connected-component counter that runs over the graph's base graph along
 * "dependsOn" edges. One counter is created per detect call and reused for every container, and
 * each process call resets its count, so after detect only the last container's count remains.
 * getDetectedSmells returns the set created at the start of detect, and null before the first
 * call.
 */
package com.meltenia.processors.asengine.featureconcentration;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.depend.Unit;
import com.meltenia.data.smells.FCSmell;
import com.meltenia.processors.asengine.SmellDetector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "FC",
        type = MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR,
        enabled = false,
        fullName = "Feature concentration")
public class FeatureConcentrationDetector implements SmellDetector<FCSmell> {
    private static final Logger logger = LogManager.getLogger(FeatureConcentrationDetector.class);

    private Set<FCSmell> detectedSmells;
    private String[] vertexLabels;
    private SedgewickWayneDFSConnectedComponent connComponentDetectionAlg;
    private final double THRESHOLD = 0.2;

    @Override
    public void detect(DependencyGraph graph) {
        detectedSmells = new HashSet<>();
        // The edge label has to be set before process, because the depth-first search filters
        // outgoing edges by these labels.
        connComponentDetectionAlg=new SedgewickWayneDFSConnectedComponent();
        connComponentDetectionAlg.setEdgeLabels("dependsOn");
        List<? extends Container> containers=graph.getAllContainers();

        for(Container container : containers){
            // Ids rather than Unit objects are gathered because the counter takes ids as its start
            // vertices; a container without units yields an empty set.
            Set<Object> classesInPkg=container.getContainedElements().stream().filter(c -> c instanceof Unit)
                    .map(u -> u.getId()).collect(Collectors.toSet());

            if(classesInPkg!=null){
                //calculate number of connected components
                connComponentDetectionAlg.setVertices(classesInPkg);
                connComponentDetectionAlg.process(graph.getBaseGraph());
            }


        }

    }

    @Override
    public Set<FCSmell> getDetectedSmells() {
        return detectedSmells;
    }
}
