package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;

/**
 * Administration of the primary server of a database in a cluster: moves the connections of the
 * database to another server, restoring its transactions and locks.
 */
public class POETPrimaryDatabaseAdminImp
{
    private final POETDatabase db;

    public POETPrimaryDatabaseAdminImp(POETDatabase db)
    {
        this.db = db;
    }

    /**
     * The server the database reconnects to, or null for the one it was opened on.
     */
    public String getPrimaryServer()
    {
        return db.getReconnectServer();
    }

    /**
     * Makes server the primary server and reconnects the database to it.
     */
    public void switchPrimary(String server)
    {
        db.setReconnectServer(server);
        db.reconnect(server, -1);
    }
}
