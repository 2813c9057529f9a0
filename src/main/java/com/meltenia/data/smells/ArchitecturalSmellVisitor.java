/*
 * Double dispatch over smell kinds: each smell's accept calls its matching visit overload.
 */
package com.meltenia.data.smells;

public interface ArchitecturalSmellVisitor<T> {
	T visit(CDSmell cdSmell);
	T visit(UDSmell udSmell);
	T visit(HLSmell hlSmell);
	T visit(GCSmell gcSmell);
	T visit(LCDSmell lcdSmell);
}
