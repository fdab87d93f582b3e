package com.midaza.rt.db;

import com.midaza.rt.version.VersionInfo;

/**
 * The version of the runtime classes. The enhancer stamps it into every enhanced class (see
 * tools/ptjx/enhance/builder/jdo/JDOPersistentBuilder.getEnhancerVersion(); version 8.0.2.74
 * gives 0x0800_0002_004A_0001), the factory reports it as VersionNumber, and the native schema
 * library is checked against {@link #getRelevantNumber()}.
 */
public class _pt_VersionInfo implements VersionInfo
{
    // Keep equal to rt.version.Version, which checks them.
    static final short MAJOR_NUMBER = 8;
    static final short MINOR_NUMBER = 0;
    static final int INTERFACE_NUMBER = 2;
    static final int BUILD_NUMBER = 74;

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

    /**
     * The part of the version that must match: major (8 bits), minor (8 bits) and interface
     * number (16 bits), the upper half of the enhancer version. 8.0.2 gives 0x08000002.
     */
    public int getRelevantNumber()
    {
        return (MAJOR_NUMBER << 24) | (MINOR_NUMBER << 16) | INTERFACE_NUMBER;
    }
}
