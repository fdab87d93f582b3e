package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.BufferService;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;

import javax.jdo.spi.PersistenceCapable;

/**
 * Wrapper for a class extent index. The extent key comprises bufferType
 * and lval.
 **/

class SystemIndexWalker implements IndexWalker
{
    final BufferService bserv;
    final IterData iter;
    final long xid;
    final int[] deriveds;
    final LookupReference _ref;
    /**
     * Index into deriveds of the type being walked. It is -1 before first and deriveds.length
     * after last.
     */
    int derivedsPos;
    BindingSupport bindingSupport;

    /**
     * Create an extent on the system index, which is used to map objectIds to
     * class numbers. The BTree has a BTKeyInt comprising a bufferType, and
     * a BTKeyInt comprising an lval (which is the objectId within a block).
     *
     * @param bserv
     * BufferService used to read buffers from the system index
     * @param xid
     * The transaction id
     * @param deriveds
     * The derived buffer types for a particular base class.
     **/
    public SystemIndexWalker(BufferService bserv,
        long xid,
        int[] deriveds, LookupReference ref, BindingSupport bindingSupport)
    {
        this.bserv = bserv;
        this.iter = this.bserv.createBufferIter();
        this.xid = xid;
        this.deriveds = deriveds;
        this.derivedsPos = 0;
        this._ref = ref;
        this.bindingSupport = bindingSupport;
    }

    public boolean advance()
        throws NavajoException, NavajoFatalErrorException
    {
        // When the tree step fails, iteration continues with the first entry of the next derived
        // type that has any.
        if (iter.getTree().next(xid, iter, 2))
            return true;
        else
            return firstOfNextClass();
    }

    public LookupReference current()
        throws NavajoException
    {
        BTKey bk = iter.getUserData();
        if (bk != null)
        {
            // The same _ref instance is reassigned on every call, so a caller must copy it before
            // advancing. The user data holds the lval and the key holds the class id.
            _ref._pt_assign(0, ((BTKeyInt) bk).getValue(), (short)0);
            _ref._pt_setClassId(((BTKeyInt)iter.getKey()).getValue());
            return _ref;
        }
        return null;
    }

    public BTKey currentKey()
        throws NavajoException
    {
        if (iter != null)
        {
            BTKey bk = iter.getKey();
            if (bk != null)
                return bk;
        }
        return null;
    }

    /**
     * Positions the underlying Buffer iterator on the buffer with the
     * (classId, lval) key of <i>key</i>. If no such buffer is found, moves to
     * the first buffer in the derived index.
     */
    public boolean findKey(Object key)
        throws NavajoException, NavajoFatalErrorException
    {
        Referencable oid = null;
        if (key instanceof PersistenceCapable)
            oid = LocalPersistenceManager.getInternalObjectId((PersistenceCapable)key);
        else if (key instanceof Referencable)
            oid = (Referencable)key;
        else
            throw bindingSupport.runtime("invalid key");
        // The class id is cast to short, matching the short buffer types used elsewhere. Ids above
        // 32767 wrap, for example 40000 becomes -25536.
        BTKeyInt classKey = new BTKeyInt((short)oid._pt_getClassId());
        BTKeyInt keyKey = new BTKeyInt(oid._pt_getLVal());
        boolean result = iter.getTree().lookup(xid, iter,
            new BTEntryLeaf(classKey, keyKey));
        // On a miss the iterator is repositioned at the first entry, but false is still returned.
        if (!result)
            first();
        return result;
    }

    public boolean first()
        throws NavajoException, NavajoFatalErrorException
    {
        // -1 so that the pre-increment in firstOfNextClass starts at index 0.
        derivedsPos = -1;
        return firstOfNextClass();
    }

    /**
     * Finds the first entry in the next derived class in which objects exist.
     * If no such classes have objects, returns false.
     **/
    private boolean firstOfNextClass()
        throws NavajoException, NavajoFatalErrorException
    {
        boolean rc = false;
        // Skips derived types without objects. When all are exhausted, derivedsPos ends at
        // deriveds.length.
        while (!rc && ((++derivedsPos) < deriveds.length))
            rc = bserv.findBufferType(xid, iter, (short)deriveds[derivedsPos],
                false);
        return rc;
    }

    public IterData getIter()
        throws NavajoException
    {
        return iter;
    }

    public BTree getTree()
        throws NavajoException
    {
        return iter.getTree();
    }

    public boolean hasUniqueKeys()
    {
        return true;
    }

    public boolean last()
        throws NavajoException, NavajoFatalErrorException
    {
        // deriveds.length so that the pre-decrement in lastOfPrevClass starts at the last index.
        derivedsPos = deriveds.length;
        return lastOfPrevClass();
    }

    /**
     * Finds the last entry in the previous derived class in which objects
     * exist. If no such classes have objects, returns false.
     **/
    private boolean lastOfPrevClass()
        throws NavajoException, NavajoFatalErrorException
    {
        boolean rc = false;
        while (!rc && ((--derivedsPos) >= 0))
            rc = bserv.findBufferType(xid, iter, (short)deriveds[derivedsPos],
                true);
        return rc;
    }

    public boolean previous()
        throws NavajoException, NavajoFatalErrorException
    {
        if (iter.getTree().prev(xid, iter, 2))
            return true;
        else
            return lastOfPrevClass();
    }

    public int size()
        throws NavajoException, NavajoFatalErrorException
    {
        int size = 0;
        // Sums the buffer counts of every derived type. An empty deriveds gives 0.
        for (int i = deriveds.length; --i >= 0;)
            size += bserv.getNumberOfBuffers(xid, (short)deriveds[i]);
        return size;
    }
}
