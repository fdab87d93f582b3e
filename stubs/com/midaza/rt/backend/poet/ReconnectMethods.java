package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Reconnect;
import com.midaza.rt.backend.poet.Kernel.Txn;

/**
 * Stands in for the reconnect calls of the native kernel (see {@link Kernel}): the locks to
 * restore are collected, then _doReconnect connects the database again and takes them. Watches
 * are not kept by the stand-in, so restoring them has nothing to do.
 */
public final class ReconnectMethods {
    private ReconnectMethods() {
    }

    public static int _construct(int dbHdl) {
        return Kernel.handle(new Reconnect(Kernel.get(dbHdl, Db.class)));
    }

    public static void _destruct(int hdl) {
        Kernel.release(hdl);
    }

    /**
     * Connects the database again; the transactions of the connection start afresh (the
     * adapter begins them again) and the collected locks are taken.
     */
    public static void _doReconnect(String name, boolean forceRollback, int hdl) throws LibraryException {
        Reconnect r = Kernel.get(hdl, Reconnect.class);
        try {
            Kernel.checkServer(r.db.host);
        } catch (LibraryRuntimeException e) {
            throw new LibraryException(Kernel.NO_CONNECTION, e.getMessage());
        }
        r.db.disconnected = false;
        for (Object[] lock : r.locks) {
            Txn t = (Txn) lock[0];
            int mode = (Integer) lock[1];
            for (long oid : (long[]) lock[2]) {
                try {
                    if (mode == 0x1014 || mode == 0x2004 || mode == 0x4000 || mode == 0x8000)
                        t.lockWrite(oid);
                    else if (mode != 0)
                        t.lockRead(oid);
                } catch (LibraryRuntimeException e) {
                    throw new LibraryException(Kernel.LOCK_NOT_GRANTED, e.getMessage());
                }
            }
        }
        r.locks.clear();
    }

    public static void _restoreLocks(int lockMode, int[] blk, int[] l, short[] hv, int[] cls, int dbHdl, int txnHdl,
                                     int hdl) {
        Reconnect r = Kernel.get(hdl, Reconnect.class);
        long[] oids = new long[l.length];
        for (int i = 0; i < l.length; i++)
            oids[i] = Kernel.oid(l[i], hv[i]);
        r.locks.add(new Object[] { Kernel.get(txnHdl, Txn.class), lockMode, oids });
    }

    public static void _restoreObjectWatch(int watchHdl, int eventKind, int blk, int l, short hv, int cls, int dbHdl,
                                           int hdl) {
        Kernel.get(hdl, Reconnect.class);
    }

    public static void _restoreExtentWatch(int watchHdl, int eventKind, String className, int dbHdl, int hdl) {
        Kernel.get(hdl, Reconnect.class);
    }

    public static void _restoreRootWatch(int watchHdl, int eventKind, String name, int dbHdl, int hdl) {
        Kernel.get(hdl, Reconnect.class);
    }
}
