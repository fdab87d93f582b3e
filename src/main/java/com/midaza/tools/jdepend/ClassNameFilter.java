/*
 * Callback that classifies a class name as included, excluded completely, or excluded for
 * successors.
 */
package com.midaza.tools.jdepend;

public interface ClassNameFilter {
	public final static int INCLUDE = 0;
	public final static int EXCLUDE_COMPLETELY = 1;
	public final static int EXCLUDE_SUCCESSORS = 2;

	public int matches(String className);
}
