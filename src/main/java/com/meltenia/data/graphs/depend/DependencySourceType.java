package com.meltenia.data.graphs.depend;

/**
 * A type of dependency as present in the source code.
 */
public enum DependencySourceType {
  /**
   * Each constant's parent must be declared above it, since an enum constant cannot refer to a
   * later one.
   */
  DEPENDENCY(null),
  UNKNOWN(DEPENDENCY),
  DECLARATION(DEPENDENCY),
  FIELD_DECLARATION(DECLARATION),
  PARAMETER_DECLARATION(DECLARATION),
  VARIABLE_DECLARATION(DECLARATION),
  ACCESS(DEPENDENCY),
  VARIABLE_ACCESS(ACCESS),
  CONSTANT_ACCESS(ACCESS),
  IMPORT(DEPENDENCY),
  CALL(DEPENDENCY),
  INVOCATION(CALL),
  USE(DEPENDENCY),
  INHERITANCE(USE),
  IN_ENUM(USE),
  IN_GENERICS(USE),
  METHOD_RETURN_TYPE(USE),
  THROWS_EXCEPTION(USE),
  TYPE_ACCESS(USE),
  TYPE_CAST(USE),
  ANNOTATION(USE),
  SPRING_BEAN(USE);

  /**
   * The parent or generalised type of the enum constant.
   * If null, it is the root type.
   * If this type and another type have the same parent, they are both instances of the parent type.
   */
  DependencySourceType parent;

  DependencySourceType(DependencySourceType parent) {
    this.parent = parent;
  }

  public static DependencySourceType fromOrdinal(int ordinal) {
    // Depends on declaration order, so reordering constants changes what stored ordinals mean. An
    // out-of-range ordinal throws ArrayIndexOutOfBoundsException.
    return DependencySourceType.values()[ordinal];
  }

  /**
   * Checks if this type is or is specialisation of the given type.
   * If they are the same type, it will return true.
   *
   * @param type the other type
   * @return true if this is or specialises the given type
   */
  public boolean is(DependencySourceType type) {
    if (type == null) {
      return false;
    }
    if (type == this) {
      return true;
    }
    // Walks up the parent chain. INVOCATION.is(DEPENDENCY) is true through CALL, but
    // DEPENDENCY.is(CALL) is false.
    if (parent != null) {
      return parent.is(type);
    } else {
      return false;
    }
  }

  public String getName() {
    return this.name();
  }
}
