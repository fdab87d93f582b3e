package com.midaza.rt.db;

import java.util.Collection;

/**
 * Marks a collection of a binding that is no java.util collection but stands for a plain
 * collection of elements, such as the large arrays of the ODMG binding. When an object that holds
 * one in a field is made persistent, MakeTrackedStateManager copies its elements into the tracked
 * collection that implements java.util.Collection fields.
 */
public interface LargeCollection extends Collection {
}
