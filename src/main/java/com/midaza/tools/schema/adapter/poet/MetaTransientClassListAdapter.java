/*
 * Connects a native transient class list handle to its schema-side MetaTransientClassList. Both
 * the handle-only and the target-based constructors pass 1 as the extra superclass argument, where
 * the persistent list adapter passes 2. createTarget fills in a missing target inside the given
 * adapter's Schema.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaTransientClassList;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.lib.TransientClassListMethods;
import com.midaza.tools.schema.peer.MetaTransientClassListPeer;

final class MetaTransientClassListAdapter
	extends MetaClassListAdapter
	implements MetaTransientClassListPeer {

	MetaTransientClassListAdapter() {}

	MetaTransientClassListAdapter(int anyPeer) {
		super(anyPeer, 1);
	}

	MetaTransientClassListAdapter(MetaTransientClassList mtcl) {
		// Obtains a new native list handle from TransientClassListMethods before delegating.
		this(mtcl, TransientClassListMethods.create());
	}

	MetaTransientClassListAdapter(MetaTransientClassList mtcl, int ptMTCLId) {
		// Unlike the persistent list adapter, no item access method is copied from the target
		// here.
		super(mtcl, ptMTCLId, 1);
	}

	/* -------------------------------------------------------------
	 * (2) private methods
	 * ---------------------------------------------------------- */
	private final MetaTransientClassList getTarget() {
		return (MetaTransientClassList)target;
	}

	/* -------------------------------------------------------------
	 * (3) package methods
	 * ---------------------------------------------------------- */
	void createTarget(SchemaAdapter schemaAdap) {
		if (getTarget() == null) {
			if (THIS() != 0) {
				target =
					getFactory().reverseFactory().createMetaTransientClassList(
						(Schema)schemaAdap.target,
						this);
				getFactory().accessor().init(getTarget());
			}
		}
	}
}
