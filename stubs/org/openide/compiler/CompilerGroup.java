// Stand-in for the host's org.openide.compiler.CompilerGroup (openide 3.x).
package org.openide.compiler;

public abstract class CompilerGroup {
    public abstract void add(Compiler c) throws IllegalArgumentException;

    /** Compiles; false if it failed. */
    public abstract boolean start();
}
