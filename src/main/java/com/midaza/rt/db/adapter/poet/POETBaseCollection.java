package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;

import javax.jdo.spi.PersistenceCapable;

/**
 * A collection of values (numbers, strings, dates...) that was read from an object at once; it
 * is only read.
 */
public class POETBaseCollection extends Collection
{
    private final Object[] values;

    public POETBaseCollection(LocalPersistenceManager pm, Object[] values)
    {
        super(pm);
        this.values = values == null ? new Object[0] : values;
    }

    protected int startReading()
    {
        return values.length;
    }

    protected void readCollectionContent(java.util.Collection coll, int size)
    {
        addAll(coll, (Object[]) values.clone());
    }

    protected PersistenceCapable readElement()
    {
        throw getPersistenceManager().bindingSupport().runtime("values are not referencable");
    }

    protected Object newArray(int size)
    {
        return java.lang.reflect.Array.newInstance(values.getClass().getComponentType(), size);
    }

    private RuntimeException readOnly()
    {
        return getPersistenceManager().bindingSupport().unsupported("writing a collection of values read");
    }

    protected void startWriting(int maxCapacity)
    {
        throw readOnly();
    }

    protected void endWriting()
    {
        throw readOnly();
    }

    protected void writeElement(int elementHdl)
    {
        throw readOnly();
    }

    protected void writeElement(Referencable ref)
    {
        throw readOnly();
    }

    public void assign(Object array)
    {
        throw readOnly();
    }

    public void assign(java.util.Collection coll, boolean newElements)
    {
        throw readOnly();
    }

    public java.util.Collection query(String queryText, boolean previous)
    {
        throw getPersistenceManager().bindingSupport().unsupported("query on a collection of values");
    }
}
