/*
 * Describes an index link error with reason code 5, the failed type and the index name; the
 * adapter overload unwraps the adapter's target before delegating.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.IndexLinkErrorDescription;
import com.midaza.tools.schema.MetaType;

final class IndexLinkErrorDsc
  extends KnownLinkErrorDsc implements IndexLinkErrorDescription {

    private String indexName = null;
    
    IndexLinkErrorDsc(String description, MetaType type, String indexName) {
	super(description, 5, type);
	this.indexName = indexName;
    }
    
    IndexLinkErrorDsc(String description, MetaTypeAdapter type, String indexName) {
	this(description, (MetaType) type.target, indexName);
    }
    
    public final String getIndexName() { return indexName; }
    
}
