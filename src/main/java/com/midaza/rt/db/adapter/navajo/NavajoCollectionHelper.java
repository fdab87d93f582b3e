package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.CollectionHelper;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;

/**
 * Reads and writes the collections and maps that are stored embedded in an object's buffer,
 * through the object reader or writer that reads or writes the owner.
 * <p>
 * Layout: an int count, -1 for null; then each element (for a map each key, then its value) the
 * way the elements of an object array are stored: a reference (int lval, int class id; a single
 * byte 255 for null, class id 0 for no object), or a special value tagged as a reference with
 * lval 900 and the special class id (902 Integer, 908 String, 909 Date, ...) followed by the
 * value.
 */
final class NavajoCollectionHelper
    extends CollectionHelper
{
    private final NavajoObjectReader reader;
    private final NavajoObjectWriter writer;

    /**
     * A helper that reads with the reader, which is positioned at the collection.
     */
    NavajoCollectionHelper(LocalPersistenceManager pm, NavajoObjectReader reader)
    {
        super(pm);
        this.reader = reader;
        this.writer = null;
    }

    /**
     * A helper that writes with the writer, at its current position.
     */
    NavajoCollectionHelper(LocalPersistenceManager pm, NavajoObjectWriter writer)
    {
        super(pm);
        this.reader = null;
        this.writer = writer;
    }

    /**
     * Reads an element as ObjectReader reads an object reference: null, a special value or the
     * persistent object referenced.
     */
    protected Object readElement(LocalStateManager owner)
    {
        Referencable ref = reader.readReference();
        if (ref == null)
            return null;
        int classId = ref._pt_getClassId();
        if (classId == 0)
            return null;
        LocalPersistenceManager pm = getPersistenceManager();
        ClassManager cm = pm.getClassManager();
        if (cm.isSpecial(classId))
            return reader.readSpecial(classId, -1);
        return pm.getObject(ref);
    }

    protected int startReading()
    {
        return reader.replacingIntField(null, -1);
    }

    protected void startWriting(int size)
    {
        writer.providedIntField(null, -1, size);
    }

    /**
     * Writes an element as a reference or a special value; an object id is written as the
     * reference it stands for. The item type is not needed: each element carries its class id.
     */
    protected void writeElement(Object element, boolean isOid, String itemTypeName)
    {
        if (isOid && element != null)
            writer.writeReference((Referencable)element);
        else
            writer.writeItem(element);
    }
}
