package com.midaza.rt.version;

import com.midaza.rt.db._pt_VersionInfo;

/**
 * The version of the product, shown by the tools and written into the jars they build.
 * <p>
 * The runtime classes carry their own version in rt.db._pt_VersionInfo, which the enhancer
 * stamps into enhanced classes. {@link #getVersionInfo()} checks that the runtime classes on the
 * class path have the same major, minor and interface number as this class.
 */
public final class Version implements VersionInfo
{
    // Keep equal to rt.db._pt_VersionInfo; getVersionInfo() reports a difference.
    private static final short MAJOR_NUMBER = 8;
    private static final short MINOR_NUMBER = 0;
    private static final int INTERFACE_NUMBER = 2;
    private static final int BUILD_NUMBER = 74;

    private static final Version VERSION = new Version();

    private Version()
    {
    }

    /**
     * Returns the version of the product.
     *
     * @throws VersionException if the runtime classes on the class path are of another major,
     *         minor or interface number.
     */
    public static Version getVersionInfo() throws VersionException
    {
        VersionInfo runtime = new _pt_VersionInfo();
        if (runtime.getMajorNumber() != MAJOR_NUMBER
            || runtime.getMinorNumber() != MINOR_NUMBER
            || runtime.getInterfaceNumber() != INTERFACE_NUMBER)
        {
            throw new VersionException("The runtime classes have version "
                + runtime.getVersionNumberAsString() + ", but version "
                + VERSION.getVersionNumberAsString() + " is required.");
        }
        return VERSION;
    }

    public short getMajorNumber()
    {
        return MAJOR_NUMBER;
    }

    public short getMinorNumber()
    {
        return MINOR_NUMBER;
    }

    public int getInterfaceNumber()
    {
        return INTERFACE_NUMBER;
    }

    public int getBuildNumber()
    {
        return BUILD_NUMBER;
    }

    public String getVersionNumberAsString()
    {
        return MAJOR_NUMBER + "." + MINOR_NUMBER + "." + INTERFACE_NUMBER + "." + BUILD_NUMBER;
    }

    public String toString()
    {
        return getVersionNumberAsString();
    }
}
