package com.midaza.rt.version;

/**
 * A version of the product: major, minor, interface and build number. The enhancer packs it
 * into each enhanced class as major (8 bits), minor (8 bits), interface (16 bits) and build
 * (16 bits); see tools/ptjx/enhance/builder/jdo/JDOPersistentBuilder.getEnhancerVersion().
 */
public interface VersionInfo
{
    /**
     * 0 to 127.
     */
    public short getMajorNumber();

    /**
     * 0 to 127.
     */
    public short getMinorNumber();

    /**
     * Changes when enhanced classes and the runtime no longer fit; 0 to 65535.
     */
    public int getInterfaceNumber();

    /**
     * 0 to 65535.
     */
    public int getBuildNumber();

    /**
     * "major.minor.interface.build", for example "8.0.2.74".
     */
    public String getVersionNumberAsString();
}
