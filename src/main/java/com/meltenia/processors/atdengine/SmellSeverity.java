/*
 * Estimates a smell's severity with the LightGBM model bundled as a resource, loaded separately by
 * each instance in its constructor.
 */
package com.meltenia.processors.atdengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.smells.ArchitecturalSmell;

import io.github.metarank.lightgbm4j.LGBMException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MelteniaStrategyAlgorithm(name = "Severity", fullName = "Severity", type = MelteniaStrategyAlgorithm.Type.ATD_FACTOR)
public class SmellSeverity implements ATDFactor<Double> {

    private static final Logger logger = LogManager.getLogger();
    private LGBMWrapper severityModel;

    /**
     * A missing resource or a load error leaves the model null; the error is logged and
     * construction still succeeds.
     */
    public SmellSeverity() {
        try {
            severityModel = LGBMWrapper.fromResources();
        } catch (IOException | LGBMException e) {
            logger.error("Cannot read LightGBM model from resources: {}", e.getMessage());
        }
    }

    @Override
    public Double calculate(ArchitecturalSmell smell) {
        // Without a model every smell scores -1, the same value LGBMWrapper returns on a
        // prediction error, which ATDIndex then raises to 1.
        if (severityModel != null) return severityModel.predict(smell);
        return -1.;
    }

}
