package com.midaza.product.component.common;

import com.midaza.product.component.DeployableComponent;
import com.midaza.rt.backend.navajo.backend.AdlerChecksumFactory;
import com.midaza.rt.backend.navajo.backend.CRC32ChecksumFactory;
import com.midaza.rt.backend.navajo.fsp.pgws.FreeSpaceManager;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.adapter.navajo.AdapterFactory;

public class CoreJ2 extends DeployableComponent
{
    public CoreJ2()
    {
        super("Runtime Core", "-core", "The runtime core of the j2 edition");
    }
    /**
     * The factory is reached through the JDO property PersistenceManagerFactoryClass, and the
     * pure Java engine's adapter through the URL protocol, both by name (see CoreX7); the engine
     * loads its default free space manager and its checksums by name too.
     */
    public void forceDependency()
    {
        LocalPersManagerFactory dummy1 = (LocalPersManagerFactory)null;
        AdapterFactory dummy2 = (AdapterFactory)null;
        FreeSpaceManager dummy3 = (FreeSpaceManager)null;
        AdlerChecksumFactory dummy4 = (AdlerChecksumFactory)null;
        CRC32ChecksumFactory dummy5 = (CRC32ChecksumFactory)null;
    }
}
