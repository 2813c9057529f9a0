/*
 * Looks up algorithms by scanning classes annotated with MelteniaStrategyAlgorithm, turning
 * matches into AlgorithmDescriptor values or back into classes. Most lookups accept only
 * annotations that pass isValid, which requires enabled and an instantiable type, and compare
 * names ignoring case; getNamesFor instead skips interfaces and checks only enabled. Single
 * lookups throw AlgorithmNotFoundException when nothing matches, while list lookups just return
 * fewer entries.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.AlgorithmNotFoundException;
import com.meltenia.algorithms.MelteniaAlgorithm;
import com.meltenia.algorithms.MelteniaStrategyAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.reflections.Reflections;

/**
 * The com.meltenia package is scanned once, when the class loads. Every lookup then iterates over the
 * annotated types.
 */
public final class Algorithms {
    private static final Reflections reflections = new Reflections("com.meltenia");

    private Algorithms(){
    }

    /**
     * Returns the first match in the scan's iteration order.
     */
    public static AlgorithmDescriptor fromName(String name){
        for (Class<?> c: reflections.getTypesAnnotatedWith(MelteniaStrategyAlgorithm.class)) {
            MelteniaStrategyAlgorithm ann = c.getAnnotation(MelteniaStrategyAlgorithm.class);

            if (isValid(ann) && ann.name().equalsIgnoreCase(name)) {
                return new AlgorithmDescriptor(ann.name(), ann.type());
            }
        }
        throw new AlgorithmNotFoundException(name);
    }

    public static List<AlgorithmDescriptor> fromNames(String... names){
        return fromNames(MelteniaStrategyAlgorithm.Type.STRATEGY_ALGORITHM, names);
    }

    /**
     * For each name, every matching class is added, so a name shared by two annotated classes
     * gives two descriptors and an unknown name gives none; output follows the order of the input
     * names.
     */
    public static List<AlgorithmDescriptor> fromNames(MelteniaStrategyAlgorithm.Type type, String... names){
        List<AlgorithmDescriptor> descriptors = new ArrayList<>();

        Arrays.stream(names).forEach(name -> {
            for (Class<?> c: reflections.getTypesAnnotatedWith(MelteniaStrategyAlgorithm.class)) {
                MelteniaStrategyAlgorithm ann = c.getAnnotation(MelteniaStrategyAlgorithm.class);

                if (isValid(ann) && ann.name().equalsIgnoreCase(name) && ann.type().is(type)) {
                    descriptors.add(new AlgorithmDescriptor(ann.name(), ann.type()));
                }
            }
        });

        return descriptors;
    }

    /**
     * With no types given the result is empty, since anyMatch over an empty list is false.
     */
    public static List<AlgorithmDescriptor> all(MelteniaStrategyAlgorithm.Type... types){
        List<AlgorithmDescriptor> algorithmDescriptors = new ArrayList<>();
        List<MelteniaStrategyAlgorithm.Type> typesL = List.of(types);

        for (Class<?> c: reflections.getTypesAnnotatedWith(MelteniaStrategyAlgorithm.class)) {
            MelteniaStrategyAlgorithm ann = c.getAnnotation(MelteniaStrategyAlgorithm.class);

            if (isValid(ann) && typesL.stream().anyMatch(type -> ann.type().is(type))) {
                algorithmDescriptors.add(new AlgorithmDescriptor(ann.name(), ann.type()));
            }
        }

        return algorithmDescriptors;
    }

    public static AlgorithmDescriptor of(Class<? extends MelteniaAlgorithm> clazz){
        return new AlgorithmDescriptor(MelteniaAlgorithm.getAlgorithmName(clazz), MelteniaAlgorithm.getAlgorithmType(clazz));
    }

    /**
     * Empty input throws IllegalArgumentException, unlike the name-based lookups, which return an
     * empty list.
     */
    @SafeVarargs
    public static List<AlgorithmDescriptor> of(Class<? extends MelteniaAlgorithm>... clazzes){
        if (clazzes.length == 0){
            throw new IllegalArgumentException("At least one algorithm class must be provided.");
        }

        return Arrays.stream(clazzes)
                .map(Algorithms::of)
                .collect(ArrayList::new, List::add, List::addAll);
    }

    @SuppressWarnings("unchecked")
    public static <T extends MelteniaAlgorithm> Class<T> getAlgorithmClass(AlgorithmDescriptor descriptor) {
        for (Class<?> c: reflections.getTypesAnnotatedWith(MelteniaStrategyAlgorithm.class)) {
            MelteniaStrategyAlgorithm ann = c.getAnnotation(MelteniaStrategyAlgorithm.class);

            if (isValid(ann) && ann.type().is(descriptor.getType()) && ann.name().equalsIgnoreCase(descriptor.getName())){
                return (Class<T>) c;
            }
        }
        throw new AlgorithmNotFoundException(descriptor.getName(), descriptor.getType());
    }


    public static List<String> getNamesFor(MelteniaStrategyAlgorithm.Type type) {
        List<String> possibleValues = new ArrayList<>();
        for (Class<?> c: reflections.getTypesAnnotatedWith(MelteniaStrategyAlgorithm.class)) {
            MelteniaStrategyAlgorithm annotation = c.getAnnotation(MelteniaStrategyAlgorithm.class);
            if (!c.isInterface() && annotation != null && annotation.type().is(type) && annotation.enabled()) {
                possibleValues.add(annotation.name());
            }
        }

        // Natural string order, so uppercase names sort before lowercase ones, e.g. "B" before
        // "a".
        possibleValues.sort(null);
        return possibleValues;
    }

    static boolean isValid(MelteniaStrategyAlgorithm ann) {
        return ann != null && ann.enabled() && ann.type().isInstantiable();
    }

    /**
     * Uses contains, so names must match the annotation's spelling exactly, case included; the
     * first unknown name throws and later names are not checked.
     */
    public static void validate(MelteniaStrategyAlgorithm.Type algType,  String... algNames) throws InvalidAlgorithmNameException {
        List<String> possibleAlgNamesForType = getNamesFor(algType);

        for (String name: algNames){
            if (!possibleAlgNamesForType.contains(name)){
                throw new InvalidAlgorithmNameException(name, algType);
            }
        }
    }
}
