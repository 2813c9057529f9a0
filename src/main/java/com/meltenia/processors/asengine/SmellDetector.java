package com.meltenia.processors.asengine;

import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.processors.Processor;

import java.util.Set;

/**
 * An interface to represent the {@link com.meltenia.data.smells.ArchitecturalSmell} detectors.
 *
 * @param <T>
 *      the type of {@link com.meltenia.data.smells.ArchitecturalSmell} that can be detected by the detector.
 */
public interface SmellDetector<T extends ArchitecturalSmell> extends Processor<Version>, MelteniaAlgorithm {

    /**
     * Detects the smell in the provided architecture version.
     *
     * @param data the version of an architecture
     */
    @Override
    default void process(final Version data) {
        // Only the version's dependency graph is passed on, so detectors see nothing else of the
        // version. Nothing is returned here; callers read results through getDetectedSmells after
        // this call.
        detect(data.getDependencyGraph());
    }

    /**
     * Detects the smell in the provided {@link com.meltenia.data.graphs.depend.DependencyGraph}.
     */
    void detect(final DependencyGraph graph);

    /**
     * Returns the list of detected {@link com.meltenia.data.smells.ArchitecturalSmell}.
     *
     * @return The list of detected {@link com.meltenia.data.smells.ArchitecturalSmell}.
     */
    Set<T> getDetectedSmells();

}
