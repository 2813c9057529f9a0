/*
 * Runs a sequence of smell detectors over one architecture version and logs how many smells each
 * one reports. Each detector gets the whole Version and keeps its own results, which the log line
 * reads back as soon as that detector finishes.
 */
package com.meltenia.processors.asengine;

import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.processors.Processor;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is created as the entry point for architectural smell detection.
 * All the {@link SmellDetector} implementations are encapsulated here and proper detectors are called based on the available algorithms.
 */
public class ArchitecturalSmellDetectionProcessor implements Processor<Version> {

    private static final Logger logger = LogManager.getLogger(ArchitecturalSmellDetectionProcessor.class);

    private final List<SmellDetector<? extends ArchitecturalSmell>> processors;

    @SafeVarargs
    public ArchitecturalSmellDetectionProcessor(final SmellDetector<? extends ArchitecturalSmell>... detectors) {
        // List.of rejects null elements and gives an unmodifiable list, so callers of
        // getProcessors cannot add detectors to it.
        processors = List.of(detectors);
    }

    @Inject
    public ArchitecturalSmellDetectionProcessor(final Set<SmellDetector<? extends ArchitecturalSmell>> detectors) {
        // The run loop uses the iteration order of the injected set.
        processors = new ArrayList<>(detectors);
    }

    @Override
    public void process(final Version version) {

        for (final SmellDetector<? extends ArchitecturalSmell> processor : processors) {
            processor.process(version);
            // The result is read only after process has run, because a detector may have no result
            // set before its first run; CyclicDependencyDetector returns null then.
            logger.info("{} detector found {} smells.", processor.getAlgorithmName(), processor.getDetectedSmells().size());
        }
    }

    public List<SmellDetector<? extends ArchitecturalSmell>> getProcessors() {
        return processors;
    }

}
