package com.midaza.tools.ptjx.enhance;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.ptjx.enhance.builder.AdapterFactory;
import com.midaza.tools.ptjx.enhance.builder.PersistentBuilder;
import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Loads classes from the given classpath and enhances non-system classes in memory as they are
 * loaded. Classes whose names contain _pt_meta are generated from the matching user class.
 */
class EnhancingClassLoader extends ClassLoader {

    /**
     * Keyed by the dotted class name. Holds both system and enhanced classes, and only successful
     * loads are stored.
     */
    private Hashtable cache = new Hashtable();
    private ClassPath classpath;
    private int verbose;
    private AdapterFactory builderFactory;
    private GlobalMetaData config;
    private static final boolean traceLoad = false; // trace loading of classes

    /**
     * Construct a new Class Loader.
     */
    public EnhancingClassLoader(GlobalMetaData config, ClassPath classpath, int verbose) {
        // The parent is the loader of the ClassPath implementation.
        super(classpath.getClass().getClassLoader());
        this.classpath = classpath;
        this.config = config;
        this.verbose = verbose;
        builderFactory = AdapterFactory.make("jdo");
    }

    /**
     * Delegates to the default resource lookup.
     */
    protected URL findResource(String s) {
        return super.findResource(s);
    }

    /**
     * Delegates to the default resource lookup.
     */
    public InputStream getResourceAsStream(String name) {
        return super.getResourceAsStream(name);
    }

    /**
     * Loads a class, enhancing it on the fly unless it is a system class. Loaded classes are cached.
     */
    public synchronized Class loadClass(String classname, boolean resolve) throws ClassNotFoundException {
        Class cls; // return class

        // check whether already loaded.
        cls = (Class) cache.get(classname);
        if (cls != null) {
            return cls;
        }

        // If we are loading a system class, don't modify.
        if (classname.startsWith("java.")) {
            if (verbose > 1) {
                System.out.println("FastObjects start: system " + classname);
            }
            cls = getClass().forName(classname);
        } else {
            try {
                byte[] rawclass = null;

                // InvalidClassFileException is mapped to ClassFormatError, the error a class
                // loader normally raises for bad bytes.
                try {
                    rawclass = makeEnhancedClass(classname);
                } catch (InvalidClassFileException e1) {
                    // translate InvalidClassFile to ClassFormatError!
                    throw new ClassFormatError(classname);
                }

                // create the class.
                cls = defineClass(classname, rawclass, 0, rawclass.length);
                if (cls == null) {
                    throw new ClassFormatError(classname);
                }
                if (resolve) {
                    resolveClass(cls);
                }
                if (verbose > 1) {
                    System.out.println("FastObjects loaded: " + classname);
                }
            } catch (IOException e) {
                try {
                    cls = getClass().forName(classname);
                    if (verbose > 1) {
                        System.out.println("FastObjects start: system " + classname);
                    }
                } catch (ClassNotFoundException e2) {
                    throw new ClassNotFoundException(classname + "[" + e + "]");
                }
            }
        }

        // Store the class in the cache if loaded without errors.
        cache.put(classname, cls);
        return cls;
    }

    /**
     * Returns the bytes to define: a generated meta class, or the enhanced (or unchanged) user
     * class.
     */
    public byte[] makeEnhancedClass(String classname) throws IOException, InvalidClassFileException {

        // Special for capable utility that uses _pt_meta in classname.
        // See if we can load a source class and generate the meta class.
        int i = classname.indexOf("_pt_meta");
        // _pt_meta must start the name or directly follow a '/' or '.'. Removing its 8 characters gives
        // the user class, e.g. "a/b/_pt_metaC" becomes "a/b/C".
        if (i >= 0 && (i == 0 || (i != 0 && (classname.charAt(i - 1) == '/' || classname.charAt(i - 1) == '.')))) {

            String endUserPC = classname.substring(0, i) + classname.substring(i + 8);

            if (this.verbose > 4) {
                System.out.println("Load Meta class '" + endUserPC + "'");
            }

            // get the metadata from the end user pc
            ClassInfo ci = classpath.getFileByClassName(endUserPC).getClassInfo();

            // generate the _pt_meta, which looks like a persistent class
            PersistentBuilder pb = builderFactory.makePersistentBuilder();
            if (this.verbose > 4)
                pb.verboseMetaClasses = true;

            // The meta class is built from the user class and the metadata, never read from disk.
            return pb.buildMetaClass(ci, config).toArray();
        }

        return makePersClass(classname);
    }

    /**
     * Awareness enhancement applies to every class. The persistence builder runs only when the
     * class metadata is merged with user options. Unchanged classes return the original bytes.
     */
    public byte[] makePersClass(String classname) throws IOException, InvalidClassFileException {

        ClassFile cf;

        cf = classpath.getFileByClassName(classname);
        // A class of the JDK's run-time image is left to the parent, as the java.* classes are.
        if (ClassPath.RUNTIME_IMAGE.equals(cf.getContainer())) {
            throw new IOException(classname);
        }

        ClassInfo ci = cf.getClassInfo();
        boolean modified = false;

        modified = builderFactory.makePersistentAwareness().enhanceClass(ci, config);

        // add the annotation if the class is configured
        ClassMetaData cmd = PersistentBuilder.getClassMetaData(config, ci.getClassName());
        boolean pc = false;
        if (cmd != null) {
            pc = cmd.isMergedWithUserOptions();
        }
        if (pc) {

            // add the compiler adapter = add API.
            PersistentBuilder pb = builderFactory.makePersistentBuilder();

            // add the logging for high verbose level
            if (this.verbose > 4)
                pb.verboseAnnotation = true;

            modified |= pb.enhanceClass(ci, config);
        } else {
            if (this.verbose > 1) {
                System.out.println("FastObjects: " + classname + " is not defined persistent.");
            }
        }

        if (modified) {
            if (this.verbose > 2) {
                System.out.println("FastObjects enhanced: " + classname);
            }
            return ci.toArray();
        } else {
            return cf.getBuffer(); // give back unenhanced data
        }
    }

}
