package com.midaza.rt.db.adapter.poet.cluster;

/**
 * Administration of the primary server of a database in a cluster.
 */
public class POETPrimaryDatabaseAdminImp {
}
