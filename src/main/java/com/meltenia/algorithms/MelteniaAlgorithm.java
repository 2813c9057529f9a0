/*
 * Lets algorithm classes report the name and category declared in their MelteniaStrategyAlgorithm
 * annotation, which is read by reflection from the class. Both static lookups log an error and
 * fall back to a fixed value when the annotation is absent, so neither returns null.
 */
package com.meltenia.algorithms;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface MelteniaAlgorithm {
    Logger logger = LogManager.getLogger();

    default String getAlgorithmName() {
        return getAlgorithmName(this.getClass());
    }

    static String getAlgorithmName(Class<? extends MelteniaAlgorithm> clazz) {
        MelteniaStrategyAlgorithm ann = clazz.getAnnotation(MelteniaStrategyAlgorithm.class);
        if (ann != null)
            return ann.name();
        else {
            logger.error("Algorithm with class '{}' does not have @MelteniaStrategyAlgorithm annotation " +
                    "and no names could be retrieved. This will default to an exception in the future.", clazz.getName());
            return "NO-ALGORITHM-NAME";
        }
    }

    static MelteniaStrategyAlgorithm.Type getAlgorithmType(Class<? extends MelteniaAlgorithm> clazz) {
        MelteniaStrategyAlgorithm ann = clazz.getAnnotation(MelteniaStrategyAlgorithm.class);
        if (ann != null)
            return ann.type();
        else {
            logger.error("Algorithm with class '{}' does not have @MelteniaStrategyAlgorithm annotation " +
                    "and no names could be retrieved. This will default to an exception in the future.", clazz.getName());
            // The fallback is the root category, so is(STRATEGY_ALGORITHM) is true for an
            // unannotated class, but any narrower is() check is false.
            return MelteniaStrategyAlgorithm.Type.STRATEGY_ALGORITHM;
        }
    }


}
