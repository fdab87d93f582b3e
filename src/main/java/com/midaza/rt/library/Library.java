package com.midaza.rt.library;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * A native library and the Java class that declares its natives. {@link #get(LibraryInfo)}
 * loads the library, makes the class and checks that both fit.
 * <p>
 * The library is looked up on <code>java.library.path</code> first, then in the folder that
 * holds the jar or class folder of the library class (the build writes it to target/, beside
 * target/classes and the jar).
 */
public abstract class Library
{
    public abstract int getVersionAsNumber();

    public abstract String getVersionAsString();

    /**
     * Prepares the library for use; called once it is loaded.
     */
    public abstract void initialize();

    /**
     * Loads the library that info describes and returns its initialized library object.
     * @exception UnsatisfiedLinkError if the JVM is not supported, the library can't be found
     * or loaded, or its version is not the expected one
     */
    public static Library get(LibraryInfo info)
    {
        if (!info.isSupportedJVM()) {
            throw new UnsatisfiedLinkError(info.getDescription() + ": this JVM is not supported ("
                                           + System.getProperty("java.vm.name") + " "
                                           + System.getProperty("java.version") + ")");
        }
        String name = info.getPrefix(false);
        Class libraryClass = info.getLibraryClass();
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError notOnPath) {
            File beside = besideCode(libraryClass, System.mapLibraryName(name));
            if (beside == null || !beside.isFile()) {
                throw new UnsatisfiedLinkError(info.getDescription() + ": library " + name
                                               + " not found on java.library.path or as " + beside);
            }
            System.load(beside.getAbsolutePath());
        }
        Library library;
        try {
            library = (Library) libraryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnsatisfiedLinkError(info.getDescription() + ": cannot make " + libraryClass.getName()
                                           + ": " + e);
        }
        int version = library.getVersionAsNumber();
        if (version != info.getExpectedVersion()) {
            throw new UnsatisfiedLinkError(info.getDescription() + ": library " + name + " has version "
                                           + library.getVersionAsString() + " (0x" + Integer.toHexString(version)
                                           + "), expected 0x" + Integer.toHexString(info.getExpectedVersion()));
        }
        library.initialize();
        return library;
    }

    /**
     * The file fileName beside the jar or class folder of c, or null if c has no location.
     */
    private static File besideCode(Class c, String fileName)
    {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            File code = new File(source.getLocation().toURI());
            return new File(code.getParentFile(), fileName);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
