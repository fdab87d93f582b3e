package com.midaza.rt.library;

/**
 * What the running JVM supports of the native libraries.
 */
public final class JVM
{
    private JVM()
    {
    }

    /**
     * Whether the schema library can run in this JVM. It talks to the JVM through JNI alone, which
     * every Java SE JVM offers, so it can.
     */
    public static boolean schemaSupported()
    {
        return true;
    }
}
