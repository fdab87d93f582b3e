/*
 * Contract for tree nodes with children: indexed access, a count, reverse lookup and a cache
 * reset, where reading children may fail with IO or class file errors.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.IOException;

public interface ModelNode extends ModelNodeOrLeaf{

    static final boolean DEBUG = false;

    void clearCache();

    ModelNodeOrLeaf getChild(int index) throws IOException, InvalidClassFileException;

    int getChildCount() throws IOException, InvalidClassFileException;

    int getIndexOfChild(Object child) throws IOException, InvalidClassFileException;
}
