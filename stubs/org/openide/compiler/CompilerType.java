// Stand-in for the host's org.openide.compiler.CompilerType (openide 3.x): a service that puts
// the compilers of a data object into a job.
package org.openide.compiler;

import java.util.Enumeration;

import org.openide.ServiceType;
import org.openide.TopManager;
import org.openide.loaders.DataObject;

public abstract class CompilerType extends ServiceType {
    /** type is the cookie class asked for: CompilerCookie.Compile, Build or Clean. */
    public abstract void prepareJob(CompilerJob job, Class type, DataObject obj);

    public static CompilerType find(Class clazz) {
        return (CompilerType) TopManager.getDefault().getServices().find(clazz);
    }

    public static Enumeration compilerTypes() {
        return TopManager.getDefault().getServices().services(CompilerType.class);
    }
}
