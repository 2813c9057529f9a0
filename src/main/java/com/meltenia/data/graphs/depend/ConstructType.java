/*
 * Construct kinds arranged as a tree in which each constant names its parent and UNKNOWN_TYPE,
 * with a null parent, is the root. is walks the parent chain to test whether a kind falls under
 * another, getChildrenRoot climbs to the nearest constant listed in rootChildren, and fromString
 * maps a constant name back to its constant with UNKNOWN_TYPE as the fallback.
 */
package com.meltenia.data.graphs.depend;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConstructType {
    UNKNOWN_TYPE(null,"Unknown",""),
    IMPLEMENTATION(UNKNOWN_TYPE,"Implementation","s"),
    IMPL_FILE(IMPLEMENTATION,"File","s"),
    CLASS(IMPLEMENTATION, "Class","es"),
    CONCRETE_CLASS(CLASS, "Concrete Class","es"),
    ANON_CLASS(CONCRETE_CLASS, "Anonymous Class","es"),
    INNER_CLASS(CONCRETE_CLASS,"Nested Class","es"),
    FUNCTION(UNKNOWN_TYPE,"Function","s"),
    METHOD(FUNCTION,"Method","s"),
    LAMBDA(FUNCTION,"Lambda","s"),
    ABSTRACTION(UNKNOWN_TYPE, "Abstraction","s"),
    INTERFACE(ABSTRACTION, "Interface","s"),
    ABSTRACT_CLASS(ABSTRACTION,"Abstract Class","es"),
    ANNOTATION(ABSTRACTION,"Annotation","s"),
    HEADER(ABSTRACTION,"Header","s"),
    ENUM(UNKNOWN_TYPE,"Enumeration","s"),
    FOLDER(UNKNOWN_TYPE,"Folder","s"),
    COMPONENT(UNKNOWN_TYPE,"Component","s"),
    MODULE(COMPONENT,"Module","s"),
    NAMESPACE(COMPONENT,"Namespace","s"),
    PACKAGE(COMPONENT,"Package","s");


    /**
     * The first-level groups at which getChildrenRoot stops climbing.
     */
    final static private EnumSet<ConstructType> rootChildren =
            EnumSet.of(IMPLEMENTATION,ABSTRACTION,ENUM,FOLDER,COMPONENT);

    final ConstructType parent;
    final String prettyName;
    final String pluralSuffix;
    /**
     * Mutable and set through setPlural; since each enum constant exists once per JVM, a change is
     * seen by every user of that constant.
     */
    boolean plural;

    ConstructType(ConstructType parent, String prettyName, String pluralSuffix) {
        this.parent = parent;
        this.prettyName = prettyName;
        this.pluralSuffix = pluralSuffix;
    }

    public String getName(){
        return name();
    }

    public String getPrettyName() {
        return prettyName;
    }

    public String getPluralSuffix() {
        return pluralSuffix;
    }

    public void setPlural(boolean plural) {
        this.plural = plural;
    }

    public ConstructType getParent(){
        return parent;
    }

    public boolean isRoot(){
        return(parent==null);
    }

    public boolean isRootChildren() {
        return rootChildren.contains(this);
    }

    /**
     * Includes the type itself: CLASS.is(CLASS) is true, and ANON_CLASS.is(IMPLEMENTATION) is true
     * via CONCRETE_CLASS and CLASS. METHOD.is(CLASS) is false once the walk passes UNKNOWN_TYPE
     * and reaches null. A null argument gives false.
     */
    public boolean is(ConstructType parent) {
        if (parent == null) {
            return false;
        }
        ConstructType t = this;
        while (t != null) {
            if (t == parent) {
                return true;
            }
            t = t.getParent();
        }
        return false;
    }
    /**
     * Recurses upward, for example INNER_CLASS to CONCRETE_CLASS to CLASS to IMPLEMENTATION, which
     * is in rootChildren and is returned.
     */
    public ConstructType getChildrenRoot() {
        if (this.isRootChildren())
            return this;
        else
            return getParent().getChildrenRoot();
    }

    /**
     * Keyed by toString, which for this enum is the constant name such as "IMPL_FILE"; pretty
     * names like "File" are not keys.
     */
    private static final Map<String, ConstructType> valuesMap =
            EnumSet.allOf(ConstructType.class)
                    .stream()
                    .collect(HashMap::new, (m, c)->m.put(c.toString(), c), Map::putAll);

    /**
     * Null or unmatched input gives UNKNOWN_TYPE instead of the exception valueOf would throw.
     */
    public static ConstructType fromString(String s) {
        if (s != null && valuesMap.containsKey(s))
            return valuesMap.get(s);
        return UNKNOWN_TYPE;
    }
}
