/*
 * Enumerates the kinds of component a smell can affect, each tied to a lowercase label, and maps
 * such labels back to constants through a table filled once when the enum loads.
 */
package com.meltenia.data.smells;

import java.util.HashMap;
import java.util.Map;

public enum AffectedType {
	UNIT("unit"), CONTAINER("container"), FUNCTION("function"), NONE("none");

	private final String          type;
	private static final Map<String, AffectedType> lookup = new HashMap<>();

	static {
		for (AffectedType type : values()) {
			lookup.put(type.type, type);
		}
	}

	AffectedType(String type) {
		this.type = type;
	}

	public boolean isNone() {
		return this == NONE;
	}

	public boolean isArchitectural() {
		return this == CONTAINER;
	}

	public boolean isDesignOrCode() {
		return this == FUNCTION || this == UNIT;
	}

	/**
	 * Lowercases the input before lookup, so "Unit" gives UNIT; an unknown label gives null, and a
	 * null name throws.
	 */
	public static AffectedType fromString(String name) {
		return lookup.get(name.toLowerCase());
	}
}
