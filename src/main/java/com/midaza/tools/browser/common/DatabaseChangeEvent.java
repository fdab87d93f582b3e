/*
 * Change notification whose source is the PersistenceManager, carrying an event type code such as
 * OBJECT_MODIFIED, the changed object and an index; DBService.setField fires it with the modified
 * field's number as the index.
 */
package com.midaza.tools.browser.common;

import java.util.EventObject;

import javax.jdo.PersistenceManager;

public class DatabaseChangeEvent extends EventObject {
    public static final int OBJECT_MODIFIED = 1;
    private Object changedItem;
    private int type;
    private int index;

    public DatabaseChangeEvent(PersistenceManager source, int type, Object item, int index) {
        super(source);
        changedItem = item;
        this.type = type;
        this.index = index;
    }


    public Object getChangedItem()
    {
        return changedItem;
    }


    public int getEventType()
    {
        return type;
    }
    
    public int getIndex()
    {
        return index;
    }

}
