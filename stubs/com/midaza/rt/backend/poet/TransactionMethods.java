package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Rec;
import com.midaza.rt.backend.poet.Kernel.Txn;

import java.util.Map;

/**
 * Stands in for the transaction calls of the native kernel (see {@link Kernel}): begin, commit
 * and abort by levels, object ids, deletes, locks, seals and bulk reads.
 */
public final class TransactionMethods {
    private TransactionMethods() {
    }

    public static int _construct(int dbHdl, int readLock, String accessPattern, int bufferSize, int swapOutPercent,
                                 int optimistic, int shadowOrFlush, int shadowWithIndex, int reconnect, String[] keys,
                                 int nKeys, String[] values, int nValues, int startStamp, int timestamp) {
        Db db = Kernel.db(dbHdl);
        Txn t = new Txn(db, readLock, optimistic != 0);
        synchronized (Kernel.class) {
            db.txns.add(t);
        }
        return Kernel.handle(t);
    }

    public static void _destruct(int hdl) {
        if (hdl == 0)
            return;
        Txn t = Kernel.get(hdl, Txn.class);
        t.reset();
        synchronized (Kernel.class) {
            t.db.txns.remove(t);
        }
        Kernel.release(hdl);
    }

    public static void _setName(String name, int hdl) {
        Kernel.txn(hdl).name = name;
    }

    public static void _begin(int hdl) {
        Txn t = Kernel.txn(hdl);
        if (t.level++ == 0)
            t.startStamp = System.currentTimeMillis();
    }

    public static void _beginShadowBatch(int hdl) {
        _begin(hdl);
    }

    public static void _commit(int hdl) {
        Txn t = Kernel.txn(hdl);
        if (t.level == 0)
            throw Kernel.error(Kernel.NO_TRANSACTION, "commit without active transaction");
        if (t.level == 1) {
            try {
                t.apply();
            } catch (LibraryRuntimeException e) {
                t.reset();
                throw e;
            }
            t.reset();
        } else {
            t.level--;
        }
    }

    public static void _abort(int hdl) {
        Txn t = Kernel.txn(hdl);
        if (t.level == 0)
            throw Kernel.error(Kernel.NO_TRANSACTION, "abort without active transaction");
        if (t.level == 1)
            t.reset();
        else
            t.level--;
    }

    public static void _checkpoint(int hdl) {
        Txn t = Kernel.txn(hdl);
        if (t.level == 0)
            throw Kernel.error(Kernel.NO_TRANSACTION, "checkpoint without active transaction");
        t.apply();
    }

    public static void _flushBatch(int hdl) {
        Kernel.txn(hdl);
    }

    public static long _assignNewObjectId(int dbHdl, int hdl) {
        return Kernel.newOid(Kernel.db(dbHdl));
    }

    public static void _delete(int blk, int l, short hv, int cls, int dbHdl, int hdl) {
        Kernel.db(dbHdl);
        Kernel.txn(hdl).delete(Kernel.oid(l, hv));
    }

    public static void _dropObject(int blk, int l, short hv, int cls, int dbHdl, int hdl) {
        Kernel.db(dbHdl);
        Kernel.txn(hdl).readSeals.remove(Kernel.oid(l, hv));
    }

    /** Takes a lock: the write locks (writeVWrite and stronger) exclude others, read locks exclude writers. */
    public static void _setLock(int blk, int l, short hv, int cls, int dbHdl, int hdl, int lock) {
        Kernel.db(dbHdl);
        Txn t = Kernel.txn(hdl);
        long oid = Kernel.oid(l, hv);
        if (lock == 0x1014 || lock == 0x2004 || lock == 0x4000 || lock == 0x8000)
            t.lockWrite(oid);
        else if (lock != 0)
            t.lockRead(oid);
    }

    public static void _unsetLock(int blk, int l, short hv, int cls, int dbHdl, int hdl, int lock) {
        Kernel.db(dbHdl);
        Txn t = Kernel.txn(hdl);
        long oid = Kernel.oid(l, hv);
        synchronized (Kernel.class) {
            if (!t.written.containsKey(oid) && !t.deleted.contains(oid))
                t.db.shared.writeLocks.remove(oid, t);
            java.util.Set<Txn> readers = t.db.shared.readLocks.get(oid);
            if (readers != null)
                readers.remove(t);
        }
    }

    /** The seal of the database: it changes with every commit that changed something. */
    public static long _getSeal(int dbHdl, int hdl) {
        return Kernel.db(dbHdl).store().nextSeal;
    }

    /**
     * Compares the seals the objects had when they were read with their seals now; kind 1 also
     * write locks, kind 2 read locks, when the lock mode is not 0.
     */
    public static int _verifySeals(int[] blk, int[] l, short[] hv, long[] seal, byte[] kind, int[] rc, int writeLock,
                                   int readLock, int dbHdl, int hdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txn(hdl);
        int failures = 0;
        for (int i = 0; i < l.length; i++) {
            long oid = Kernel.oid(l[i], hv[i]);
            Rec now = db.store().objects.get(oid);
            Long read = t.readSeals.get(oid);
            long expected = seal[i] != 0 ? seal[i] : read != null ? read : -1;
            rc[i] = 0;
            if (expected != -1 && (now == null || now.seal != expected)) {
                rc[i] = now == null ? Kernel.NO_SUCH_OBJECT : Kernel.SEAL_CHANGED;
                failures++;
                continue;
            }
            try {
                if (kind[i] == 1 && writeLock != 0)
                    t.lockWrite(oid);
                else if (kind[i] == 2 && readLock != 0)
                    t.lockRead(oid);
            } catch (LibraryRuntimeException e) {
                rc[i] = Kernel.LOCK_NOT_GRANTED;
                failures++;
            }
        }
        return failures;
    }

    public static String _getErrorString(int code) {
        return Kernel.errorString(code);
    }

    /** Checks that the objects read are unchanged, as at commit. */
    public static void _makeAllReadConsistent(int[] l, short[] hv, int dbHdl, int hdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txn(hdl);
        for (int i = 0; i < l.length; i++) {
            long oid = Kernel.oid(l[i], hv[i]);
            Long read = t.readSeals.get(oid);
            Rec now = db.store().objects.get(oid);
            if (read != null && !t.written.containsKey(oid) && (now == null || now.seal != read))
                throw Kernel.error(Kernel.SEAL_CHANGED, "object (0:" + hv[i] + "-" + l[i]
                                                        + ") was changed by another transaction");
        }
    }

    /** Reads the objects at once: a reader handle holding each record, 0 for one not found. */
    public static int[] _getAll(int[] blk, int[] l, short[] hv, int[] cls, int dbHdl, int hdl) {
        Db db = Kernel.db(dbHdl);
        Txn t = Kernel.txnOrNull(hdl);
        int[] result = new int[l.length];
        for (int i = 0; i < l.length; i++) {
            long oid = Kernel.oid(l[i], hv[i]);
            Rec r = t != null ? t.find(oid) : db.store().objects.get(oid);
            if (r != null) {
                if (t != null)
                    t.noteRead(oid, r);
                result[i] = Kernel.handle(new Prefetched(r.values));
            }
        }
        return result;
    }

    public static void _releaseAllObjectHandles(int[] hdls, int dbHdl, int hdl) {
        for (int h : hdls)
            if (h != 0)
                Kernel.release(h);
    }

    public static void _clearAccessPatternCache(int dbHdl, int hdl) {
        Kernel.db(dbHdl);
    }

    public static long _getStartStamp(int hdl) {
        return Kernel.txn(hdl).startStamp;
    }

    public static long _getTimeStamp(int hdl) {
        Kernel.txn(hdl);
        return System.currentTimeMillis();
    }

    /** A record read ahead by _getAll. */
    static final class Prefetched {
        final Map<String, Object> values;

        Prefetched(Map<String, Object> values) {
            this.values = values;
        }
    }
}
