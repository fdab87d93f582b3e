package com.midaza.rt.classhelper;

/**
 * Loads user classes for the runtime, through the class loader a factory was
 * given or the context class loader of the current thread.
 */
public class ClassHelperAdapter
{
    private static final ClassHelperAdapter classHelper = new ClassHelperAdapter();

    protected ClassHelperAdapter()
    {
    }

    /**
     * Returns the class helper of this virtual machine.
     */
    public static ClassHelperAdapter getClassHelper()
    {
        return classHelper;
    }

    /**
     * The context class loader of the current thread; may be null.
     */
    public ClassLoader getContextClassLoader()
    {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Loads and initializes the class of the given name through the given
     * class loader, or through the loader of this class if it is null.
     */
    public Class loadClass(String name, ClassLoader loader)
        throws ClassNotFoundException
    {
        if(loader == null) return Class.forName(name);
        return Class.forName(name, true, loader);
    }
}
