/*
 * Collects, for one Spoon type, the other source types it refers to and where each reference sits,
 * tagging each place with the kind of use (annotation, field, parameter, invocation, cast,
 * inheritance, generics and so on). getReferencedTypes resets the shared map refMapTemp, then
 * getReferencedTypesRecursive walks the type's annotations, fields, executables, enum values,
 * supertypes and nested types, passing each type reference to addNewDependency. addNewDependency
 * resolves a reference to its declaration, appends a DependencyLocation under it and follows
 * generic arguments through scanGenericReferences. Method bodies are walked element by element,
 * and scanExpression uses getDependencyTypeExpression to choose which expression to scan and under
 * which kind. Because every step writes into one instance field, two calls running at once on one
 * instance would fill the same map.
 */
package com.meltenia.parser.java;

import com.meltenia.data.graphs.depend.DependencyLocation;
import com.meltenia.data.graphs.depend.DependencySourceType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtExecutableReferenceExpression;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtSuperAccess;
import spoon.reflect.code.CtTargetedExpression;
import spoon.reflect.code.CtTypeAccess;
import spoon.reflect.cu.SourcePosition;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtEnum;
import spoon.reflect.declaration.CtEnumValue;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtType;
import spoon.reflect.declaration.CtVariable;
import spoon.reflect.reference.CtArrayTypeReference;
import spoon.reflect.reference.CtTypeReference;

public class TypedDependencyFinder implements DependencyFinderStrategy {
    private static final Logger logger = LogManager.getLogger(TypedDependencyFinder.class);
    /**
     * Result of the getReferencedTypes call in progress; every addNewDependency call appends to
     * it, and it is replaced at the start of each call.
     */
    private Map<CtType<?>, List<DependencyLocation>> refMapTemp;

    @Override
    public Set<CtType<?>> findAsTypes(CtType<?> type) {
        // Runs the full scan and keeps only the keys, so the locations are built and then dropped;
        // the set is a view of the freshly built map.
        return getReferencedTypes(type).keySet();
    }

    @Override
    public Map<CtType<?>, List<DependencyLocation>> getReferencedTypes(CtType<?> type) {
        logger.trace("Finding referenced types of {}", type.getQualifiedName());
        // A fresh map per call, so a map returned earlier is not changed by later calls. Keyed by
        // identity: Spoon's equals is structural, so p.C and q.C with the same members would merge.
        refMapTemp = new IdentityHashMap<>();
        getReferencedTypesRecursive(type);
        // References from inside the type to itself, such as a field of its own type, are recorded
        // like any other, so the self entry is removed here; nested types remain as keys because
        // only the outer type is removed.
        refMapTemp.remove(type);
        return refMapTemp;
    }

    private void getReferencedTypesRecursive(CtType<?> type) {
        // Types rejected by checkCtType contribute nothing, and neither do their nested types.
        if (Utils.checkCtType(type)) {
            // Records every type an element mentions at that element's own position under the
            // given kind; used for annotations and field initializers.
            BiConsumer<CtElement, DependencySourceType> scanReferencedTypes = (a, dtype) -> a.getReferencedTypes().forEach(rt -> addNewDependency(rt, a.getPosition(), dtype));
            type.getAnnotations().forEach(a -> scanReferencedTypes.accept(a, DependencySourceType.ANNOTATION));
            // Annotations on every member of the type are included, each tagged ANNOTATION.
            type.getTypeMembers().stream().flatMap(tm -> tm.getAnnotations().stream()).forEach(a -> scanReferencedTypes.accept(a, DependencySourceType.ANNOTATION));
            // Make sure that declared types (even those with no usage) are included
            type.getFields().stream().map(f -> f.getReference().getType()).forEach(f -> addNewDependency(f, DependencySourceType.FIELD_DECLARATION));
            // Find dependencies to other types in field initializations
            type.getFields().stream().map(CtField::getAssignment).filter(Objects::nonNull)
                    .forEach(f -> scanReferencedTypes.accept(f, DependencySourceType.FIELD_DECLARATION));
            // Constructors and initializer blocks go through scanMethodReferences like methods;
            // the return-type step there is skipped for them because they are not CtMethod.
            if (type instanceof CtClass) {
                ((CtClass<?>) type).getConstructors().forEach(this::scanMethodReferences);
                ((CtClass<?>) type).getAnonymousExecutables().forEach(this::scanMethodReferences);
            }
            if (type instanceof CtEnum) {
                for (CtEnumValue<?> ev : ((CtEnum<?>) type).getEnumValues()) {
                    // References that do not resolve, or resolve to the enum itself or to its
                    // enclosing element, are dropped, so an enum's constants do not make it depend
                    // on itself or its outer type.
                    ev.getReferencedTypes().stream().filter(rf -> rf.getTypeDeclaration() != null)
                            .filter(rf -> !rf.getTypeDeclaration().equals(type) && !rf.getTypeDeclaration()
                                    .equals(type.getParent()))
                            .forEach(rf -> addNewDependency(rf, ev.getPosition(), DependencySourceType.IN_ENUM));
                }
            }
            type.getMethods().forEach(this::scanMethodReferences);
            // getSuperclass can be null; the two-argument addNewDependency ignores null, so no
            // check is needed here.
            addNewDependency(type.getSuperclass(), DependencySourceType.INHERITANCE);
            // superInterfaces
            type.getSuperInterfaces().forEach(t -> addNewDependency(t, DependencySourceType.INHERITANCE));

            for (CtType<?> nestedType : type.getNestedTypes()) {
                // Nested types write into the same map, so their dependencies are credited to the
                // outer type.
                getReferencedTypesRecursive(nestedType);
            }
        }
    }

    private void addNewDependency(CtTypeReference<?> ref, DependencySourceType type) {
        if (ref != null) {
            // Uses the reference's own position, unlike the three-argument form, which takes the
            // caller's position.
            addNewDependency(ref, ref.getPosition(), type);
        }
    }

    private void addNewDependency(CtTypeReference<?> ref, SourcePosition position, DependencySourceType type) {
        // A reference without a valid source position records nothing, not even its generic
        // arguments.
        if (ref != null && position.isValidPosition()) {
            // Resolution failures are caught and logged with file and line, skipping only this
            // reference so the rest of the type is still scanned.
            try {
                // Arrays are keyed by their element type: for String[] the array reference is
                // unwrapped and String's declaration becomes the key.
                CtType<?> typ = (ref.isArray() && ref instanceof CtArrayTypeReference) ? ((CtArrayTypeReference<?>) ref).getArrayType().getTypeDeclaration() : ref.getTypeDeclaration();
                if (Utils.checkCtType(typ)) {
                    // Each occurrence appends one location, so a type used three times gets a list
                    // of three.
                    refMapTemp.computeIfAbsent(typ, k -> new ArrayList<>());
                    refMapTemp.get(typ).add(new DependencyLocation(type, position.getLine(), position.getEndLine(), position.getColumn(), position.getEndColumn()));
                }
                // Generic arguments are scanned even when the outer type failed checkCtType, so in
                // List<Foo> Foo is still recorded when List is a shadow type.
                scanGenericReferences(ref, position);
            } catch (RuntimeException | NoClassDefFoundError | StackOverflowError e) {
                logger.error("Unable to resolve reference type while scanning {}:{}", position.getFile(), position.getLine());
            }
        }
    }

    // Adds dependencies on the type arguments or on the bound of a generic reference
    private void scanGenericReferences(CtTypeReference<?> ref, SourcePosition position) {
        // Explicit type arguments come first: for Map<K, V> both K and V are added under
        // IN_GENERICS at the outer reference's position, and each of them is again checked for its
        // own arguments.
        if (ref != null && ref.getActualTypeArguments().size() > 0) {
            for (CtTypeReference<?> g : ref.getActualTypeArguments()) {
                addNewDependency(g, position, DependencySourceType.IN_GENERICS);
            }
        } else if (ref != null && ref.isGenerics() && ref.getSuperclass() != null && !ref.getSuperclass().equals(ref.getParent())) {
            // Reached only for a generic reference with no arguments; its getSuperclass result is
            // added unless it equals the reference's parent element.
            addNewDependency(ref.getSuperclass(), position, DependencySourceType.IN_GENERICS);
        }
    }

    private void scanMethodReferences(CtExecutable<?> m) {
        // Signature types are recorded first: parameters, thrown types, and for methods also the
        // return type and type parameters, the latter tagged PARAMETER_DECLARATION.
        m.getParameters().stream().map(param -> param.getReference().getType()).forEach(t -> addNewDependency(t, DependencySourceType.PARAMETER_DECLARATION));
        m.getThrownTypes().forEach(t -> addNewDependency(t, DependencySourceType.THROWS_EXCEPTION));
        if (m instanceof CtMethod) {
            addNewDependency(((CtMethod<?>) m).getType(), DependencySourceType.METHOD_RETURN_TYPE);
            ((CtMethod<?>) m).getFormalCtTypeParameters().forEach(t -> addNewDependency(t.getReference(), t.getPosition(), DependencySourceType.PARAMETER_DECLARATION));
        }
        // A method without a body contributes only its signature.
        if (m.getBody() != null) {
            for (CtStatement ctStatement : m.getBody()) {
                // asIterable visits the whole subtree of each statement, so nested expressions are
                // scanned on their own as well as inside their parents, and one type can be
                // recorded several times for overlapping spans.
                ctStatement.asIterable().forEach(c -> {
                    if (c instanceof CtExpression<?>) {
                        scanExpression((CtExpression<?>) c);
                    } else if (c instanceof CtVariable<?>) {
                        // Declarations that are not expressions, such as local variables, record
                        // only their declared type.
                        addNewDependency(((CtVariable<?>) c).getReference().getType(), DependencySourceType.VARIABLE_DECLARATION);
                    }
                });
            }
        }
    }

    private void scanExpression(CtExpression<?> c) {
        // A null pair means the node records nothing at all, not even generic arguments of its
        // static type.
        var pair = getDependencyTypeExpression(c);
        if (pair != null) {
            scanGenericReferences(c.getType(), c.getPosition());
            // Casts are read from the chosen expression, which for a call is its target rather
            // than the call itself.
            List<CtTypeReference<?>> typeCasts = pair.getValue0().getTypeCasts();
            pair.getValue0().getReferencedTypes().stream()
                    .filter(t -> !typeCasts.contains(t))
                    .forEach((r) -> addNewDependency(r, pair.getValue0().getPosition(), pair.getValue1()));
            // Casts use their own position; the other references use the chosen expression's
            // position.
            typeCasts.forEach(t -> addNewDependency(t, DependencySourceType.TYPE_CAST));
        }
    }

    /**
     * Picks the sub-expression whose referenced types are recorded and the kind to record them
     * under. For foo.bar(x) the pair is (foo, INVOCATION); x is reached separately by the body
     * walk and, as a plain variable read, yields (x, UNKNOWN).
     */
    private Pair<CtExpression<?>, DependencySourceType> getDependencyTypeExpression(CtExpression<?> c) {
        DependencySourceType type = DependencySourceType.UNKNOWN;
        if (c != null) {
            CtExpression<?> expr = c;
            // INVOCATION*
            if (c instanceof CtInvocation || c instanceof CtExecutableReferenceExpression) {
                type = DependencySourceType.INVOCATION;
                // When the target is null, the result below is null and this node records nothing.
                expr = ((CtTargetedExpression<?, ?>) c).getTarget();
            } else if (c instanceof CtConstructorCall) {
                // The whole constructor call is kept, so the created type and the types in its
                // arguments are all recorded as INVOCATION.
                type = DependencySourceType.INVOCATION;
            // ACCESS* -- Calling super or field -> Returns actual expression
            } else if (c instanceof CtFieldAccess || c instanceof CtSuperAccess) {
                type = DependencySourceType.ACCESS;
            // TYPE_ACCESS* -- Calling static function or property -> Returns null
            } else if (c instanceof CtTypeAccess) {
                type = DependencySourceType.TYPE_ACCESS;
                // Type accesses record nothing at their own node.
                expr = null;
            // Casts are directly available through CtExpression<?> getTypeCasts()
            // VARIABLE reference/declaration
            } else if (c instanceof CtLocalVariable) {
                type = DependencySourceType.VARIABLE_DECLARATION;
            // Assignment -> Returns null
            } else if (c instanceof CtAssignment) {
                // Assignments record nothing themselves; both sides are visited as separate
                // elements by the body walk.
                expr = null;
            }
            // Expressions matching no branch, such as literals or variable reads, are returned
            // whole with UNKNOWN.
            return expr == null ? null : Pair.with(expr, type);
        }
        return null;
    }
}
