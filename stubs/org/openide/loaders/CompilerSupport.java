// Stand-in for the host's org.openide.loaders.CompilerSupport (openide 3.x): the compile, build
// and clean cookies of an entry; the compiler type chosen in the property sheet, or else the
// default one, prepares the job.
package org.openide.loaders;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.compiler.CompilerType;
import org.openide.cookies.CompilerCookie;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * Each cookie hands its entry's data object and its own cookie class to the compiler type; with
 * none set and this null default, addToJob does nothing, and depth is ignored.
 */
public abstract class CompilerSupport implements CompilerCookie {
    private final MultiDataObject.Entry entry;
    private final Class cookie;
    private CompilerType compilerType;

    protected CompilerSupport(MultiDataObject.Entry entry, Class cookie) {
        this.entry = entry;
        this.cookie = cookie;
    }

    public void addToJob(CompilerJob job, Compiler.Depth depth) {
        CompilerType type = getCompilerType();
        if (type != null)
            type.prepareJob(job, cookie, entry.getDataObject());
    }

    public synchronized CompilerType getCompilerType() {
        return (compilerType != null) ? compilerType : defaultCompilerType();
    }

    public synchronized void setCompilerType(CompilerType type) {
        compilerType = type;
    }

    protected CompilerType defaultCompilerType() {
        return null;
    }

    /** Adds the compiler property to the set. */
    public void addProperties(Sheet.Set set) {
        set.put(new PropertySupport.ReadWrite("compiler", CompilerType.class, "Compiler",
                "The compiler type of this file") {
            public Object getValue() {
                return getCompilerType();
            }

            public void setValue(Object value) {
                setCompilerType((CompilerType) value);
            }
        });
    }

    public static class Compile extends CompilerSupport implements CompilerCookie.Compile {
        public Compile(MultiDataObject.Entry entry) {
            super(entry, CompilerCookie.Compile.class);
        }
    }

    public static class Build extends CompilerSupport implements CompilerCookie.Build {
        public Build(MultiDataObject.Entry entry) {
            super(entry, CompilerCookie.Build.class);
        }
    }

    public static class Clean extends CompilerSupport implements CompilerCookie.Clean {
        public Clean(MultiDataObject.Entry entry) {
            super(entry, CompilerCookie.Clean.class);
        }
    }
}
