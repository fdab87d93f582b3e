/*
 * Pairs a Java schema object (target) with an int native handle, and keeps the handle entered in
 * ObjectTable under this adapter whenever it is nonzero. Every constructor and finalize go through
 * THIS(int), which is the only place the handle changes; each getPeer overload casts the factory
 * accessor's peer to the matching adapter type.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.Schema;

abstract class Adapter {
    
    private int cppPointer = 0;
    
    Object target;
    
    Adapter() { this(null, 0); }
    
    Adapter(int asCpp) { this(null, asCpp); }
    
    Adapter(Object target) { this(target, 0); }
    
    Adapter(Object target, int asCpp) {
        this.target = target;
        THIS(asCpp);
    }
    
    public final int THIS() { return cppPointer; }
    
    /**
     * Removes the old entry before adding the new one, so the table never keeps a stale handle; 0
     * means no handle and is never entered.
     */
    public final void THIS(int ptr) {
	if (cppPointer != 0)
	    ObjectTable.remove(cppPointer);
	cppPointer = ptr;
	if (cppPointer != 0)
	    ObjectTable.add(cppPointer, this);
    }
    
    protected void finalize() { THIS(0); }
    
    public final Factory getFactory() { return FactoryAdapter.getInstance(); }
    
    MetaMemberAdapter getPeer(MetaMember target) {
	return
	  (MetaMemberAdapter) getFactory().accessor().getPeer(target);
    }
    
    MetaTypeAdapter getPeer(MetaType target) {
	return
	  (MetaTypeAdapter) getFactory().accessor().getPeer(target);
    }
    
    SchemaAdapter getPeer(Schema target) {
	return
	  (SchemaAdapter) getFactory().accessor().getPeer(target);
    }
    
    public String toString() {
	return super.toString() + "(" + cppPointer + "->" + target + ")";
    }
    
}
