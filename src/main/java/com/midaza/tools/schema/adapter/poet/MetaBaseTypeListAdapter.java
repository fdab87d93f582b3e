/*
 * Adapter for a list of base types. Built from a Java list, it first creates a native list through
 * BaseTypeListMethods.create() and uses that handle; built from a handle alone, it gets its Java
 * target later through createTarget.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaBaseTypeList;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.lib.BaseTypeListMethods;
import com.midaza.tools.schema.peer.MetaBaseTypeListPeer;

final class MetaBaseTypeListAdapter
  extends MetaListAdapter implements MetaBaseTypeListPeer {
    
    MetaBaseTypeListAdapter() {}
    
    MetaBaseTypeListAdapter(int asCpp) {
	super(asCpp);
    }
    
    MetaBaseTypeListAdapter(MetaBaseTypeList target) {
	this(target, BaseTypeListMethods.create());
    }
    
    MetaBaseTypeListAdapter(MetaBaseTypeList target, int asCpp) {
	super(target, asCpp);
    }
    
    private final MetaBaseTypeList TARGET() {
	return (MetaBaseTypeList) target;
    }
    
    void createTarget(SchemaAdapter schema) {
	// Creates a target only when none exists and a native handle is set; in every other case the
	// call has no effect.
	if ((TARGET() == null) && (THIS() != 0)) {
	    target = getFactory().reverseFactory().createMetaBaseTypeList(
		    (Schema) schema.target, this);
	    getFactory().accessor().init(TARGET());
	}
    }
    
}
