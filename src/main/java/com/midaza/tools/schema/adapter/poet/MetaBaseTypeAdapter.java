/*
 * Adapter for a base type that works from a base-type id. Built from a MetaBaseType, it copies the
 * target's id and passes 0 as the handle; the int constructor only stores the id and leaves target
 * null until createTarget builds one through the reverse factory. Both the internal and the
 * qualified name are looked up from that id via BaseTypeMethods and getPtTypeMgr().
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.lib.BaseTypeMethods;
import com.midaza.tools.schema.peer.MetaBaseTypePeer;

final class MetaBaseTypeAdapter
  extends MetaTypeAdapter implements MetaBaseTypePeer {
    
    private int baseTypeId = 0;
    
    MetaBaseTypeAdapter() { }
    
    MetaBaseTypeAdapter(int baseTypeId) {
	this.baseTypeId = baseTypeId;
    }
    
    MetaBaseTypeAdapter(MetaBaseType target) {
	super(target, 0);
	initialize();
    }
    
    private final MetaBaseType TARGET() { return (MetaBaseType) target; }
    
    /**
     * Does nothing when a target already exists, so repeated calls keep the first target and do
     * not run accessor init again.
     */
    void createTarget(SchemaAdapter schema) {
	if (TARGET() == null) {
	    target = getFactory().reverseFactory().createMetaBaseType(
		     (Schema) schema.target, this);
	    getFactory().accessor().init(TARGET());
	}
    }

    public int getBaseTypeId() { return baseTypeId; }
    
    public synchronized String getInternalTypeName() {
	return BaseTypeMethods.getTypeManagerName(baseTypeId, getPtTypeMgr());
    }
    
    public String getQualifiedTypeName() { return getInternalTypeName(); }
    
    private final void initialize() {
	this.baseTypeId = TARGET().getBaseTypeId();
    }
    
    public void setBaseTypeId(int baseTypeId) {
	this.baseTypeId = baseTypeId;
    }
    
}
