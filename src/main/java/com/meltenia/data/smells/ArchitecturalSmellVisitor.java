package com.meltenia.data.smells;

/**
 * Each smell's accept calls the overload matching its own class.
 */
public interface ArchitecturalSmellVisitor<T> {
	T visit(CDSmell cdSmell);
	T visit(UDSmell cdSmell);
	T visit(HLSmell cdSmell);
	T visit(GCSmell cdSmell);
	T visit(LCDSmell cdSmell);
}
