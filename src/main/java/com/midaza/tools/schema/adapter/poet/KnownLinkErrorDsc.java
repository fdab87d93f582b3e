/*
 * Adds to a link error the meta type that failed; the type name is that type's toString result.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.KnownLinkErrorDescription;
import com.midaza.tools.schema.MetaType;

class KnownLinkErrorDsc
  extends LinkErrorDsc implements KnownLinkErrorDescription {
    
    private MetaType metaType = null;
    
    KnownLinkErrorDsc(String description, int reason, MetaType metaType) {
	super(description, reason);
	this.metaType = metaType;
    }
    
    public final String getTypeNameOfFailedMetaType() {
	return metaType.toString();
    }
    
}
