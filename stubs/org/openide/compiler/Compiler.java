// Stand-in for the host's org.openide.compiler.Compiler (openide 3.x): one unit of compilation;
// compilers of one group class and key are run together by one CompilerGroup.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class Compiler {
    public static final Depth DEPTH_ZERO = new Depth(0);
    public static final Depth DEPTH_ONE = new Depth(1);
    public static final Depth DEPTH_INFINITE = new Depth(Integer.MAX_VALUE);

    private final Collection dependsOn = new ArrayList();

    public abstract Class compilerGroupClass();

    public Object compilerGroupKey() {
        return compilerGroupClass();
    }

    public abstract boolean isUpToDate();

    /** The job must be run before this compiler. */
    public final void dependsOn(CompilerJob job) {
        dependsOn.add(job);
    }

    /** The jobs to run before this compiler. */
    public final Collection dependsOn() {
        return Collections.unmodifiableCollection(dependsOn);
    }

    /** Compilers are equal only to compilers of the same class. */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }

    public static final class Depth {
        private final int depth;

        private Depth(int depth) {
            this.depth = depth;
        }

        public String toString() {
            return "Depth " + depth;
        }
    }
}
