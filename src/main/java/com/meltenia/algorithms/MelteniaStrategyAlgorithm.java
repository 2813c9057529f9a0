/*
 * Annotation that tags an algorithm class with a short name, a full name, a category and an
 * enabled flag. The nested Type enum arranges categories in a tree through parent links rooted at
 * STRATEGY_ALGORITHM. It marks which categories algorithms can be instantiated under; the others
 * only group their children. Type.is walks up the parent chain to test whether one category falls
 * under another.
 */
package com.meltenia.algorithms;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Must be kept at runtime because MelteniaAlgorithm reads it by reflection through getAnnotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface MelteniaStrategyAlgorithm {
    // This is the value MelteniaAlgorithm.getAlgorithmName returns for an annotated class.
    String name();

    Type type();

    String fullName();

    // Annotations that omit this element are treated as enabled.
    boolean enabled() default true;

    // Each constant's parent must be declared above it, because a constant's constructor argument
    // cannot refer to a constant declared later.
    public static enum Type  {
        STRATEGY_ALGORITHM(null, false, "Root category for all strategy algorithms."),
        SMELL_DETECTOR(STRATEGY_ALGORITHM, true, "Parent category for smell detectors."),
        ATD(STRATEGY_ALGORITHM, false, "Parent category for algorithms used to calculate the Architectural Technical Debt index."),
        ATD_ESTIMATOR(ATD, true, "Calculates the ATD index using ATD factors."),
        ATD_FACTOR(ATD, true, "Calculates one of the factors used to calculated ATD index."),
        GRAPH(STRATEGY_ALGORITHM, false, "Parent category for all graph algorithms."),
        GRAPH_POST_PROCESSOR(GRAPH, true, "An algorithm to post-process the graph built by the parser."),
        CYCLE_SEARCH(GRAPH, true, "An algorithm to find cycles on a graph."),
        CONTAINER_DEPENDENCY(STRATEGY_ALGORITHM, true, "An algorithm to calculate dependencies among containers."),
        SHAPE_DETECTOR(STRATEGY_ALGORITHM, true, "An algorithm to detect the shape of a Cyclic Dependency smell."),
        TRACKER(STRATEGY_ALGORITHM, false, "Parent category for all graph node-tracking algorithms."),
        ENTITY_TRACKER(TRACKER, true, "An algorithm for tracking both components and smells."),
        COMPONENT_TRACKER(TRACKER, true, "An algorithm for tracking components nodes."),
        SMELL_TRACKER(TRACKER, true, "An algorithm to track smell nodes."),
        SIMILARITY_SCORER(STRATEGY_ALGORITHM, false, "Parent category for algorithms that calculate a similarity score."),
        SMELL_SIMILARITY_SCORER(SIMILARITY_SCORER, true, "An algorithm that calculates the similarity score of smells."),
        COMPONENT_SIMILARITY_SCORER(SIMILARITY_SCORER, true, "An algorithm that calculates the similarity score of components."),
        VERSION_ENUMERATION(STRATEGY_ALGORITHM, true, "An algorithm to enumerate versions."),
        METRIC(STRATEGY_ALGORITHM, false, "Parent category for all metrics calculated on the graphs and edges of the node."),
        COMPONENT_METRIC(METRIC, true, "An algorithm for calculating a metric on a component node."),
        SMELL_CHARACTERISTIC(METRIC, true, "An algorithm for calculating a smell characteristic on a smell node."),
        PROJECT_METRIC(METRIC, true, "An algorithm that uses smell characteristics or component metrics to calculate"),

        LANGUAGE_PARSER(STRATEGY_ALGORITHM, true, "Language parser."),
        ;

        private final Type parent;
        /**
         * False for the root and for the grouping categories ATD, GRAPH, TRACKER,
         * SIMILARITY_SCORER and METRIC.
         */
        private final boolean instantiable;
        private final String description;

        Type(Type parent, boolean instantiable, String description) {
            this.parent = parent;
            this.instantiable = instantiable;
            this.description = description;
        }

        public boolean isInstantiable() {
            return instantiable;
        }

        public Type getParent() {
            return parent;
        }

        public String getDescription() {
            return description;
        }

        /**
         * True when the argument is this type or one of its ancestors. The recursion climbs one
         * parent per call and stops at the root, whose parent is null. Example:
         * COMPONENT_METRIC.is(METRIC) fails at COMPONENT_METRIC, moves to METRIC and returns true.
         * METRIC.is(COMPONENT_METRIC) is false, because the walk only goes upward.
         */
        public boolean is(Type type) {
            if(type == null) return false;

            if(type == this) return true;

            return parent != null && parent.is(type);
        }
    }
}
