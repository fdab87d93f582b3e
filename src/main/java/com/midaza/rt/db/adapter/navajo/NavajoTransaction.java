/*
 * Adapts the generic local transaction lifecycle to the Navajo backend. A backend transaction id
 * (xid) and the database write lock are taken together by getWriterAndBegin, and commit or abort
 * release the lock and reset xid to 0. Object data is stored through the BufferService, where an
 * object's lval addresses a buffer tagged with its class id. Names go through the backend name
 * service, and index entries go to B-trees. Name lookups and id resolution hold the read lock only
 * around their backend call. Backend errors become runtime exceptions, with duplicate keys
 * reported separately and fatal errors passed to the persistence manager's fatal error exception.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.product.Product;
import com.midaza.rt.backend.navajo.NavajoBackend;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.Buffer;
import com.midaza.rt.backend.navajo.backend.BufferService;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyIntX2;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.NavajoDuplicateKeyException;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;

import java.util.Iterator;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

public final class NavajoTransaction extends LocalTransaction
{
    private final NavajoDatabase db;
    private BufferService bufferService;
    /**
     * 0 means no backend transaction is open. A nonzero value set by getWriterAndBegin implies the
     * write lock is held, which is why commit and abort release the lock only when xid is nonzero.
     */
    protected long xid = 0L;
    /**
     * Read once at construction. When true, _begin opens nothing and the writer is acquired later
     * by _verify.
     */
    private final boolean canParallelTransactions;

    static final String STR_PERSIST_SERIALIZABLE = "persistSerializable";
    /**
     * Set by setProperties from the "persistSerializable" key and false unless that value is
     * "true" in any letter case.
     */
    private boolean persistSerializable;

    static
    {
        String[] keys =
        {
            STR_PERSIST_SERIALIZABLE
        };
        // Registers the key with the inherited checker so setProperties accepts it as a valid key.
        checker.addValidKeys(keys);
    }

    NavajoTransaction(NavajoDatabase db, LocalPersistenceManager pm)
    {
        super(pm);
        this.db = db;
        // The buffer service is fetched once here and reused for every buffer call of this
        // transaction.
        this.bufferService = db.getBackend().getBufferService();
        this.canParallelTransactions = Product.get().parallelTransactions();
    }

    protected void _abort()
    {
        // Without an xid no write lock was taken, so the early return skips the finally block and
        // never calls endWrite on a lock it doesn't hold.
        if (xid == 0L)
        {
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                restart(0L);
            return;
        }
        try
        {
            getBackend().transactionRollback(xid);
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                restart(0L);
        }
        catch (NavajoException ne)
        {
            throw mapNavajoException("storage failure", ne);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(), failure.getProperties());
        }
        finally
        {
            // Runs even when rollback throws, so the lock is freed and xid cleared, and the next
            // begin opens a fresh backend transaction.
            db.endWrite();
            xid = 0L;
        }
    }

    protected void _begin()
    {
        // With parallel transactions the write lock and xid are deferred until _verify finds
        // pending changes.
        if (canParallelTransactions) {
            return;
        }

        getWriterAndBegin();
    }

    protected void _bind(PersistenceCapable pc, String name)
    {
        try
        {
            // If pc is null or has no state manager, the name is bound with lval 0.
            int lval = 0;
            if (pc != null)
            {
                LocalStateManager pcIob = getLocalPersistenceManager().getStateManager(pc);
                if (pcIob != null) 
                {
                    lval = pcIob.getRef()._pt_getLVal();
                }
            }
            getBackend().getNameService().bind(getXid(), name, lval);
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("name service failure", e);
        }
    }

    protected void _checkpoint()
    {
        // With parallel transactions _begin returns at once, so no new xid exists until the next
        // _verify.
        _commit();
        _begin();
    }

    protected void _commit()
    {
        if (xid == 0L) {
            return;
        }
        try
        {
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                flush(xid);
            getBackend().transactionCommit(xid);
        }
        catch (NavajoException ne)
        {
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                restart(0L);
            throw mapNavajoException("storage failure", ne);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
        finally
        {
            // The finally block frees the write lock and clears xid after success or failure,
            // ending the transaction either way.
            db.endWrite();
            xid = 0L;
        }
    }

    protected void _delete(Referencable ic)
    {
        try
        {
            // references without an lval have no buffer to remove
            int lval = ic._pt_getLVal();
            if (lval != 0)
                getBufferService().removeBuffer(xid, lval,
                    ic._pt_getClassId());
        }
        catch (NavajoException ne)
        {
            throw mapNavajoException("storage failure", ne);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
    }

    protected void _flush()
    {
        // Unlike _commit, this keeps the transaction open and the write lock held after pushing
        // data to the backend services.
        if (xid == 0L) {
            return;
        }
        try
        {
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                flush(xid);
            getBackend().flushServices(xid);
        }
        catch (NavajoException ne)
        {
            ((NavajoClassManager)getLocalPersistenceManager().getClassManager()).
                restart(0L);
            throw mapNavajoException("storage failure", ne);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
    }

    protected long _getNewObjectId()
    {
        return getBufferService().createBufferId(xid);
    }

    protected String[] _getObjectNames()
    {
        try
        {
            db.beginRead();
            try
            {
                // The inner finally releases the read lock before any exception is mapped by the
                // outer catch blocks.
                return getBackend().getNameService().getNames(getXid());
            }
            finally
            {
                db.endRead();
            }
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("name service failure", e);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
    }

    protected Identifiable _lookup(String name)
    {
        try
        {
            db.beginRead();
            try
            {
                int lval = getBackend().getNameService().lookup(getXid(), name);
                // The name service returns -1 for an unbound name, which becomes null. Any other
                // lval is wrapped with block id 0 and hval 0.
                return (lval == -1 ? null :
                    new LookupObjectId(0, lval, (short)0));
            }
            finally
            {
                db.endRead();
            }
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("name service failure", e);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
    }

    protected Referencable _resolveObjectId(Identifiable lookupOid)
    {
        try
        {
            db.beginRead();
            try
            {
                // The buffer type is the class id stored with the object's buffer.
                int cid = getBufferService().getBufferType(xid, lookupOid._pt_getLVal());
                // A type of 0 means no buffer exists for that lval.
                if (cid == 0)
                    throw getLocalPersistenceManager().exception().
                        noSuchObject(lookupOid);
                // Types below 1000 also resolve to no such object. For example, 999 throws, while
                // 1000 yields a LookupReference with class id 1000.
                if (cid < 1000)
                    throw getLocalPersistenceManager().exception().
                        noSuchObject(lookupOid);
                return new LookupReference(lookupOid._pt_getBlkId(),
                    lookupOid._pt_getLVal(),
                    lookupOid._pt_getHVal(), cid);
            }
            finally
            {
                db.endRead();
            }
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("cannot retrieve object with id " +
                lookupOid, e);
        }
        catch (NavajoFatalErrorException failure)
        {
            throw getLocalPersistenceManager().exception().
                fatalErrorException(failure.getPlainMessage(),
                failure.getReason(),
                failure.getProperties());
        }
    }

    protected void _unbind(String name)
    {
        try
        {
            getBackend().getNameService().unbind(getXid(), name);
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("name service failure", e);
        }
    }

    protected void _updateIndexes(LocalStateManager iob, Object oldKey,
        Object newKey)
    {
        try
        {
            NavajoClassManager cm = (NavajoClassManager)getLocalPersistenceManager().getClassManager();
            NavajoClass cl = cm.getMostRecentDatabaseClass(iob._pt_getClassId());
            // Every index entry for this object uses the pair (lval, class id) as its value, so
            // delete and insert match exactly the entries this object owns.
            BTKeyIntX2 valueKey = new BTKeyIntX2(iob._pt_getLVal(),
                iob._pt_getClassId());
            Object[] oldKeys = (Object[])oldKey;
            Object[] newKeys = (Object[])newKey;
            // i starts at -1 and is incremented first in each pass, so it equals the position of
            // the current description. The oldKeys and newKeys arrays must be ordered the same way
            // as the unmarked index descriptions.
            int i = -1;
            for (Iterator it = cl.getUnmarkedIndexDescriptions();
                it.hasNext(); )
            {
                i++;
                NavajoIndexDescription nid = (NavajoIndexDescription)it.next();
                BTree tree = nid.getBTree(this);
                // A set index holds an array of keys per object. Every old entry is removed and
                // then every new one inserted, even when the two sets overlap.
                if (nid.isSetIndex())
                {
                    if (oldKey != null)
                    {
                        BTKey[] oldSetKeys = (BTKey[])oldKeys[i];
                        for (int j = 0; j < oldSetKeys.length; j++)
                        {
                            tree.delete(new BTEntryLeaf(oldSetKeys[j],
                                valueKey));
                        }
                    }
                    if (newKey != null)
                    {
                        BTKey[] newSetKeys = (BTKey[])newKeys[i];
                        for (int j = 0; j < newSetKeys.length; j++)
                        {
                            tree.insert(new BTEntryLeaf(newSetKeys[j],
                                valueKey));
                        }
                    }
                }
                else
                {
                    // A single-key index is touched only when the key changes. If old is k1 and
                    // new is k1, nothing happens; if new is k2, k1 is deleted and k2 inserted.
                    if (oldKey != null && newKey != null)
                    {
                        BTKey oldSetKey = (BTKey)oldKeys[i];
                        BTKey newSetKey = (BTKey)newKeys[i];
                        if (!oldSetKey.equals(newSetKey))
                        {
                            tree.delete(new BTEntryLeaf(oldSetKey, valueKey));
                            tree.insert(new BTEntryLeaf(newSetKey, valueKey));
                        }
                    }
                    else if (oldKey != null)
                    {
                        BTKey oldSetKey = (BTKey)oldKeys[i];
                        tree.delete(new BTEntryLeaf(oldSetKey, valueKey));
                    }
                    else if (newKey != null)
                    {
                        BTKey newSetKey = (BTKey)newKeys[i];
                        tree.insert(new BTEntryLeaf(newSetKey, valueKey));
                    }
                }
            }
        }
        catch (NavajoException e)
        {
            throw mapNavajoException("index service failure", e);
        }
    }

    protected void _verify()
    {
        // Only a writable, outermost (level 1), non-empty transaction takes the writer.
        // getWriterAndBegin does nothing if xid is already set.
        if (!isReadOnly() && getLevel() == 1 && !isEmpty()) {
            getWriterAndBegin();
        }
    }

    String[] allNames()
    {
        return _getObjectNames();
    }

    protected LocalStateManager createStateManager(Referencable ref, 
        PersistenceCapable pc)
    {
        return new NavajoStateManager(getLocalPersistenceManager(), pc, ref);
    }

    protected LocalStateManager createStateManager(PersistenceCapable pc)
    {
        // A new object gets its lval from the buffer service under the current xid, and its class
        // id from the class manager.
        long lval = _getNewObjectId();
        int classId = getLocalPersistenceManager().getClassManager().getClassId(pc);
        return new NavajoStateManager(getLocalPersistenceManager(), pc,
            lval, classId);
    }

    public int deletedObjects()
    {
        return 0;
    }

    private NavajoBackend getBackend()
    {
        return db.getBackend();
    }

    Buffer getBuffer(Identifiable oid, boolean modifiable)
        throws NavajoException, NavajoFatalErrorException
    {
        int lval = oid._pt_getLVal();
        // The modifiable flag is passed straight to the buffer service.
        Buffer b = getBufferService().getBuffer(xid, lval, modifiable);
        return b;
    }

    private BufferService getBufferService()
    {
        return bufferService;
    }

    boolean getPersistSerializable()
    {
        return persistSerializable;
    }

    private void getWriterAndBegin()
    {
        if (xid == 0L)
        {
            // lockSet ensures endWrite runs only if beginWrite succeeded. If transactionBegin
            // throws, xid stays 0 and the lock is released, so the invariant on xid holds.
            boolean lockSet = false;
            try
            {
                db.beginWrite();
                lockSet = true;

                xid = getBackend().transactionBegin();
            }
            catch (Exception e)
            {
                if (lockSet) {
                    db.endWrite();
                }
                // Any exception, including an unchecked one, is wrapped as a storage failure.
                throw runtime("storage failure", e);
            }
        }
    }

    public long getXid()
    {
        return xid;
    }

    LookupReference lookupName(String name)
    {
        Identifiable ido = _lookup(name);
        // Resolves the name in two separate read-lock sections. An unbound name gives null, and a
        // bound one is resolved to its class id, possibly throwing no such object.
        return (ido == null ? null : (LookupReference)_resolveObjectId(ido));
    }

    private RuntimeException mapNavajoException(String message,
        NavajoException e)
    {
        // Duplicate key failures keep their key and index name for the binding layer. All other
        // errors become a plain runtime exception with the message.
        if (e instanceof NavajoDuplicateKeyException)
        {
            NavajoDuplicateKeyException nde = (NavajoDuplicateKeyException)e;
            return getLocalPersistenceManager().bindingSupport().
                duplicateKey(message, nde.getKey(), nde.getIndexName(), e);
        }
        return runtime(message, e);
    }

    public int modifiedObjects()
    {
        return 0;
    }

    DataInputStream readBuffer(Identifiable oid)
        throws NavajoException, NavajoFatalErrorException
    {
        Buffer bb = getBuffer(oid, false);
        // Yields null when no buffer exists for the object's lval.
        return (bb == null ? null : bb.getInputStream(xid));
    }

    public void setProperties(Properties properties)
    {
        String stringValue = properties.getProperty(STR_PERSIST_SERIALIZABLE,
            "false");
        // For example, "TRUE" gives true, while "yes" or a missing key gives false.
        persistSerializable = stringValue.equalsIgnoreCase("true");
        super.setProperties(properties);
    }

    public void setXid(long xid)
    {
        // Replaces xid directly without touching the write lock.
        this.xid = xid;
    }

    DataOutputStream writeBuffer(Referencable ic)
        throws NavajoException, NavajoFatalErrorException
    {
        getBufferService();
        int lval = ic._pt_getLVal();
        int classId = ic._pt_getClassId();
        // An existing buffer is reopened for modification. If there is none, one is created with
        // the reference's lval and class id.
        Buffer bb = getBufferService().getBuffer(xid, lval, true);
        if (bb == null)
            bb = getBufferService().createBuffer(xid, lval, classId);
        return (bb == null ? null : bb.getOutputStream(xid, classId));
    }
}
