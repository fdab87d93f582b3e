// Stand-in for the host's org.openide.compiler.CompilerJob (openide 3.x): runs its compilers,
// after the jobs they depend on; compilers of one group class and key share a group.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompilerJob {
    private final List compilers = new ArrayList();

    public CompilerJob(Compiler.Depth depth) {
    }

    public synchronized void add(Compiler c) {
        if (!compilers.contains(c))
            compilers.add(c);
    }

    public synchronized Collection compilers() {
        return new ArrayList(compilers);
    }

    /** Runs the job; false if a compiler group or a job depended on failed. */
    public boolean start() {
        Collection all = compilers();
        for (Iterator i = all.iterator(); i.hasNext();)
            for (Iterator j = ((Compiler) i.next()).dependsOn().iterator(); j.hasNext();)
                if (!((CompilerJob) j.next()).start())
                    return false;
        Map groups = new LinkedHashMap();
        for (Iterator i = all.iterator(); i.hasNext();) {
            Compiler c = (Compiler) i.next();
            if (c.isUpToDate())
                continue;
            Object key = Arrays.asList(new Object[] { c.compilerGroupClass(), c.compilerGroupKey() });
            CompilerGroup group = (CompilerGroup) groups.get(key);
            if (group == null) {
                try {
                    group = (CompilerGroup) c.compilerGroupClass().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                groups.put(key, group);
            }
            group.add(c);
        }
        boolean ok = true;
        for (Iterator i = groups.values().iterator(); i.hasNext();)
            ok &= ((CompilerGroup) i.next()).start();
        return ok;
    }
}
