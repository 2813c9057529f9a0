/*
 * Helpers shared by the Java parser: a filter deciding which Spoon types count as dependency
 * targets, and a path lookup that is empty when a position is not valid.
 */
package com.meltenia.parser.java;

import java.nio.file.Path;
import java.util.Optional;

import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtType;

class Utils {
    /**
     * Rejects null, shadow, implicit, primitive, local and anonymous types, and generic types that
     * declare no formal type parameters.
     */
    static boolean checkCtType(CtType<?> ctTypeReference) {
        return ctTypeReference != null &&
                !ctTypeReference.isShadow() &&
                (!ctTypeReference.isGenerics() || ctTypeReference.getFormalCtTypeParameters().size() != 0) &&
                !ctTypeReference.isImplicit() &&
                !ctTypeReference.isPrimitive() &&
                !ctTypeReference.isLocalType() &&
                !ctTypeReference.isAnonymous();
    }

    static Optional<Path> getElementPath(SourcePosition position) {
        return Optional.ofNullable(position.isValidPosition() ? position.getFile().toPath() : null);
    }
}
