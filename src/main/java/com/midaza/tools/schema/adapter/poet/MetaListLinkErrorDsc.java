/*
 * Builds a link error description for a list, handing the list and its item type, with kind code
 * 2, to ReferentLinkErrorDsc. A second constructor accepts a list adapter and unwraps its target
 * first.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaList;
import com.midaza.tools.schema.MetaListLinkErrorDescription;

/* package */
final class MetaListLinkErrorDsc extends ReferentLinkErrorDsc implements MetaListLinkErrorDescription {
  
  MetaListLinkErrorDsc(String err, MetaList list) {
    super(err, 2, list, list.getMetaTypeOfListItems());
  }
  
  MetaListLinkErrorDsc(String err, MetaListAdapter list) { this(err, (MetaList)list.target); }
}
