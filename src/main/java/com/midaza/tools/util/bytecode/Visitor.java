package com.midaza.tools.util.bytecode;

/**
 * Inferface defining Visitor pattern.
 */
public interface Visitor {
}
