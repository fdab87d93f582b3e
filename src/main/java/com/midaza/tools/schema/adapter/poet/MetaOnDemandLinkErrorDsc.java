/*
 * Link error description for an on-demand type, handing it and its persistent class, with kind
 * code 3, to ReferentLinkErrorDsc. The adapter form of the constructor unwraps the adapter's
 * target first.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaOnDemandLinkErrorDescription;

/* package */
final class MetaOnDemandLinkErrorDsc extends ReferentLinkErrorDsc implements MetaOnDemandLinkErrorDescription {
  
  MetaOnDemandLinkErrorDsc(String err, MetaOnDemand od) {
    super(err, 3, od, od.getMetaPersistentClass());
  }
  
  MetaOnDemandLinkErrorDsc(String err, MetaOnDemandAdapter od) { this(err, (MetaOnDemand)od.target); }
}
