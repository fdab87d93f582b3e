/*
 * Bridges a native persistent class list handle and its schema-side MetaPersistentClassList. Built
 * from a schema object, the adapter gets a new native handle from PersistentClassListMethods and
 * copies the object's item access method. Built from a handle alone, it waits for createTarget,
 * which makes the list in the schema adapter's Schema, only if none exists and the handle is
 * nonzero.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaPersistentClassList;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.PersistentClassListMethods;
import com.midaza.tools.schema.peer.MetaPersistentClassListPeer;

final class MetaPersistentClassListAdapter extends MetaClassListAdapter implements MetaPersistentClassListPeer {
	MetaPersistentClassListAdapter() {}

	private MetaPersistentClassListAdapter(int anyPeer) {
		super(anyPeer, 2);
	}

	MetaPersistentClassListAdapter(MetaPersistentClassList mpcl)
		throws SchemaException {
		this(mpcl, PersistentClassListMethods.create());
	}

	private MetaPersistentClassListAdapter(MetaPersistentClassList mpcl, int ptMPCLId)
		throws SchemaException {
		super(mpcl, ptMPCLId);
		// Runs after the superclass constructor, because initialize reads the target field through
		// getTarget().
		initialize();
	}
	private final MetaPersistentClassList getTarget() {
		return (MetaPersistentClassList)target;
	}

	void createTarget(SchemaAdapter schemaAdap) {
		if (getTarget() == null) {
			if (THIS() != 0) {
				target = getFactory().reverseFactory().createMetaPersistentClassList(
					(Schema)schemaAdap.target, this);
				getFactory().accessor().init(getTarget());
			}
		}
	}

	/*
	 * Init class:
	 */
	private final void initialize() throws SchemaException {
		/*
		 * set item access method:
		 */
		setItemAccessMethod(getTarget().getItemAccessMethod());
	}

}
