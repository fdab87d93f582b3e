package com.midaza.rt.db.adapter.navajo;

interface VersionInfo
{
    static final int majorVersion = 1;
    static final int minorVersion = 0;
    static final int maintenanceVersion = 8;
    static final int buildNumber = 33;
    static final String version = majorVersion + "." +
        minorVersion + "." +
        maintenanceVersion + "." +
        buildNumber;
}
