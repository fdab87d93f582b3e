package com.midaza.rt.library;

/**
 * Describes a native library for {@link Library#get(LibraryInfo)}: its file name, the Java class
 * that declares its natives, and the version and JVM it needs.
 */
public interface LibraryInfo
{
    /**
     * A readable name of the library, for messages.
     */
    String getDescription();

    /**
     * The version number the library must report through
     * {@link Library#getVersionAsNumber()}.
     */
    int getExpectedVersion();

    /**
     * The subclass of {@link Library} that declares the natives; it needs a no-argument
     * constructor.
     */
    Class getLibraryClass();

    /**
     * The library name without the platform's prefix and suffix (pt95Jsc gives libpt95Jsc.so
     * on Linux).
     * @param debug true for the debug build of the library
     */
    String getPrefix(boolean debug);

    /**
     * Whether the running JVM can use the library.
     */
    boolean isSupportedJVM();
}
