// Stand-in for the host's org.openide.cookies.CompilerCookie (openide 3.x).
package org.openide.cookies;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.nodes.Node;

public interface CompilerCookie extends Node.Cookie {
    void addToJob(CompilerJob job, Compiler.Depth depth);

    interface Compile extends CompilerCookie {
    }

    interface Build extends CompilerCookie {
    }

    interface Clean extends CompilerCookie {
    }
}
