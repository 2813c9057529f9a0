/*
 * Wraps a LightGBM booster that scores architectural smells, turning each smell's properties into
 * a normalised feature vector in the model's own feature order. The same model text loads the
 * booster and supplies a mean and standard deviation per feature. The constructor parses these
 * from the normalisation_mean and normalisation_std lines into two maps, and every later
 * conversion depends on them. Categorical features become their index in fixed lists, numeric ones
 * are read as numbers, and all are standardised before prediction. Single and batch predictions
 * log LightGBM errors and return -1 or an empty array instead of throwing.
 */
package com.meltenia.processors.atdengine;

import com.meltenia.data.smells.ArchitecturalSmell;
import com.microsoft.ml.lightgbm.PredictionType;

import io.github.metarank.lightgbm4j.LGBMBooster;
import io.github.metarank.lightgbm4j.LGBMException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LGBMWrapper {
    /**
     * Fixed orders for the categorical features: a value's position in its list is the number fed
     * to the model, so reordering or inserting entries changes the encoded input, and a value
     * absent from its list encodes as -1.
     */
    private static final List<String> SMELL_TYPES = List.of("cyclicDep", "unstableDep", "hubLikeDep", "godComponent", "layeredCycle");
    private static final List<String> SHAPES = List.of("TINY", "CHAIN", "CIRCLE", "STAR", "CLIQUE", "UNKNOWN");
    private static final List<String> AFFECTED_COMPONENT_TYPES = List.of("UNIT", "CONTAINER");
    private static final Logger logger = LogManager.getLogger();
    private final LGBMBooster booster;
    /**
     * Per-feature mean and standard deviation keyed by feature name, filled from the model text by
     * the constructor and read by normalise.
     */
    private final Map<String, Double> normMean;
    private final Map<String, Double> normStd;

    public LGBMWrapper(String modelString) throws LGBMException {
        this.booster = LGBMBooster.loadModelFromString(modelString);
        this.normMean = new HashMap<>();
        this.normStd = new HashMap<>();
        parseNormStdFromModelString(modelString);
        // Checks, only when assertions are enabled, that every feature the booster expects has a
        // mean and a std; without one, normalise fails unboxing the null returned by the map.
        assert normMean.keySet().containsAll(Arrays.asList(booster.getFeatureNames()));
        assert normStd.keySet().containsAll(Arrays.asList(booster.getFeatureNames()));
    }

    /**
     * Loads the model from the class-path resource severity-lightgbm.txt, decoding it with the
     * platform default charset; returns null rather than throwing when the resource is absent, so
     * callers must check for null.
     */
    public static LGBMWrapper fromResources() throws IOException, LGBMException {
        try (InputStream is = LGBMWrapper.class.getClassLoader().getResourceAsStream("severity-lightgbm.txt")) {
            if (is != null) {
                String modelString = new String(is.readAllBytes());
                return new LGBMWrapper(modelString);
            } else {
                return null;
            }
        }
    }

    /**
     * Scores one smell; a LightGBM failure is logged and reported as -1, while a smell missing a
     * required property still throws IllegalArgumentException from toFeaturesArray.
     */
    public double predict(ArchitecturalSmell smell) {
        try {
            double[] features = toFeaturesArray(smell);
            return predict(features);
        } catch (LGBMException e) {
            logger.error("Could not predict value for smell {}: {}", smell.toString(), e.getMessage());
        }
        return -1;
    }

    public double predict(double[] features) throws LGBMException {
        return booster.predictForMatSingleRow(features, PredictionType.C_API_PREDICT_NORMAL);
    }

    /**
     * Scores many smells in one native call over a row-major matrix; on a LightGBM error it logs
     * and returns an empty array, so the result length can differ from the list size.
     */
    public double[] predict(List<ArchitecturalSmell> smellList) {
        try {
            double[] features = toRowMajorMat(smellList);
            return booster.predictForMat(features, smellList.size(), numFeature(), true, PredictionType.C_API_PREDICT_NORMAL);
        } catch (LGBMException e) {
            logger.error("Could not predict values for list of {} smells: {}", smellList.size(), e.getMessage());
        }
        return new double[0];
    }


    /**
     * Packs each smell's normalised row back to back: with 3 smells and 4 features the array has
     * 12 entries and smell 1 occupies indices 4 to 7.
     */
    private double[] toRowMajorMat(List<ArchitecturalSmell> smellList) throws LGBMException {
        final int numFeature = numFeature();
        final double[] features = new double[smellList.size() * numFeature];
        for (int i = 0; i < smellList.size(); i++) {
            final double[] row = toFeaturesArray(smellList.get(i));
            System.arraycopy(row, 0, features, i * numFeature, row.length);
        }
        return features;
    }

    private int numFeature() throws LGBMException {
        return booster.getNumFeature();
    }

    /**
     * Builds the vector in the booster's feature-name order, first rejecting a smell whose
     * property keys lack any required name, with a message listing the missing ones.
     */
    public double[] toFeaturesArray(ArchitecturalSmell smell) {
        final double[] features = new double[booster.getFeatureNames().length];
        final String[] featureNames = booster.getFeatureNames();
        final List<String> featureNamesList = Arrays.asList(booster.getFeatureNames());
        if (!smell.getPropertyKeys().containsAll(featureNamesList)) {
            var missing = new HashSet<>(featureNamesList);
            missing.removeIf(x -> smell.getPropertyKeys().contains(x));
            throw new IllegalArgumentException("The smell you provided does not contain all the feature names required by the ML model. Required features: %s. Provided features: %s. Missing features %s".formatted(featureNamesList, smell.getPropertyKeys(), missing));
        }
        for (int i = 0; i < featureNames.length; i++) {
            final String featureName = featureNames[i];
            // Categorical names map to their list index, e.g. smellType hubLikeDep becomes 2; any
            // other feature must hold a Number, or the cast throws ClassCastException.
            final double d = switch (featureName) {
                case "smellType" -> SMELL_TYPES.indexOf(smell.getProperty(featureName));
                case "Shape" -> SHAPES.indexOf(smell.getProperty(featureName));
                case "AffectedComponentType" -> AFFECTED_COMPONENT_TYPES.indexOf(smell.getProperty(featureName));
                default -> ((Number) smell.getProperty(featureName)).doubleValue();
            };
            features[i] = d;
        }
        normalise(features);
        return features;
    }

    /**
     * Standardises each entry in place as (value - mean) / std, looked up by the feature name at
     * the same index; e.g. value 2 with mean 1 and std 0.5 becomes 2.0.
     */
    void normalise(double[] features) {
        final String[] featureNames = booster.getFeatureNames();
        for (int i = 0; i < featureNames.length; i++) {
            final double mean = normMean.get(featureNames[i]);
            final double std = normStd.get(featureNames[i]);
            features[i] = (features[i] - mean) / std;
        }
    }

    private void parseNormStdFromModelFile(String modelFile) {
        try {
            String modelString = Files.readString(Paths.get(modelFile));
            parseNormStdFromModelString(modelString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only lines starting with normalisation_mean= or normalisation_std=, takes the text
     * after the first = as a dictionary, and merges its entries into the matching map; a repeated
     * line overwrites earlier values for the same feature.
     */
    private void parseNormStdFromModelString(String modelString) {
        Arrays.stream(modelString.split("[\n\r]+"))
                // only the normalisation info is extracted from the model file
                .filter(l -> l.startsWith("normalisation_mean=") || l.startsWith("normalisation_std="))
                .map(l -> l.split("="))
                .forEach(l -> {
                    switch (l[0]) {
                        case "normalisation_mean" -> normMean.putAll(parsePythonDict(l[1]));
                        case "normalisation_std" -> normStd.putAll(parsePythonDict(l[1]));
                        default -> {
                        }
                    }
                });
    }

    /**
     * Parses a dictionary literal written as {'name': number, ...} by removing braces, splitting
     * pairs on comma-space and colon-space, then stripping single quotes, so {'Size': 3.5,
     * 'Shape': 1.0} yields Size=3.5 and Shape=1.0; pairs must use exactly those separators.
     */
    static Map<String, Double> parsePythonDict(String pythonDict) {
        return Arrays.stream(pythonDict.replaceAll("[{}]", "").split(", "))
                .map(p -> p.split(": "))
                .collect(HashMap::new, (m, a) -> m.put(a[0].replaceAll("'", ""), Double.parseDouble(a[1])), Map::putAll);
    }

    /**
     * These accessors return the live maps held by the wrapper, not copies.
     */
    Map<String, Double> getNormMean() {
        return normMean;
    }

    Map<String, Double> getNormStd() {
        return normStd;
    }
}
