/*
 * Adapter for a class member of a base type. Built from a Java member, it first creates a native
 * member through BaseTypeMemberMethods.create(); built from a handle alone, it gets its Java
 * target from createTarget, which asks the reverse factory for a member of the given class.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.MetaBaseTypeMember;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.lib.BaseTypeMemberMethods;
import com.midaza.tools.schema.peer.MetaBaseTypeMemberPeer;

final class MetaBaseTypeMemberAdapter
  extends MetaMemberAdapter implements MetaBaseTypeMemberPeer {
    
    MetaBaseTypeMemberAdapter() {}
    
    MetaBaseTypeMemberAdapter(int asCpp) {
	super(asCpp);
    }
    
    MetaBaseTypeMemberAdapter(MetaBaseTypeMember target) {
	this(target, BaseTypeMemberMethods.create());
    }
    
    MetaBaseTypeMemberAdapter(MetaBaseTypeMember target, int asCpp) {
	super(target, asCpp);
    }
    
    private final MetaBaseTypeMember TARGET() {
	return (MetaBaseTypeMember) target;
    }
    
    void createTarget(MetaClassAdapter metaClass) {
	// The non-short-circuit & evaluates both checks, giving the same result as && here, since
	// TARGET() and THIS() only read fields.
	if ((TARGET() == null) & (THIS() != 0)) {
	    Factory factory = getFactory();
	    target = factory.reverseFactory().createMetaBaseTypeMember(
		     (MetaClass) metaClass.target, this);
	    factory.accessor().init(TARGET());
	}
    }
    
}
