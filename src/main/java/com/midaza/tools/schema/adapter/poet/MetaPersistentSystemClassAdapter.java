/*
 * Connects a native persistent system class handle to its schema-side MetaPersistentSystemClass
 * and reuses the persistent class adapter for everything else. Constructing from a schema object
 * asks PersistentSystemClassMethods for a fresh native handle. Constructing from a handle leaves
 * the target empty until createTarget builds it inside the Schema held by the given SchemaAdapter.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaPersistentSystemClass;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.PersistentSystemClassMethods;
import com.midaza.tools.schema.peer.MetaPersistentSystemClassPeer;

final class MetaPersistentSystemClassAdapter
	extends MetaPersistentClassAdapter
	implements MetaPersistentSystemClassPeer {

	/* -------------------------------------------------------------
	 * (1) constructors
	 * ---------------------------------------------------------- */
	MetaPersistentSystemClassAdapter() {}

	MetaPersistentSystemClassAdapter(int anyPeer) {
		super(anyPeer);
	}

	MetaPersistentSystemClassAdapter(MetaPersistentSystemClass target)
		throws SchemaException {
		this(target, PersistentSystemClassMethods.create());
	}

	MetaPersistentSystemClassAdapter(
		MetaPersistentSystemClass target,
		int peer)
		throws SchemaException {
		super(target, peer);
	}

	/* -------------------------------------------------------------
	 * (2) private methods
	 * ---------------------------------------------------------- */
	private final MetaPersistentSystemClass getTarget() {
		return (MetaPersistentSystemClass)super.target;
	}

	/* -------------------------------------------------------------
	 * (3) package methods
	 * ---------------------------------------------------------- */
	/**
	 * Creates the schema-side target for this adapter if not yet present.
	 */
	void createTarget(SchemaAdapter schemaAdap) {
		// Guards against creating a second target and skips adapters whose native handle is 0.
		if (getTarget() == null) {
			if (THIS() != 0) {
				target =
					getFactory().reverseFactory().createMetaPersistentSystemClass(
						(Schema)schemaAdap.target,
						this);
				// Initialization through the accessor comes after the assignment, so getTarget()
				// returns the new object rather than null.
				getFactory().accessor().init(getTarget());
			}
		}
	}

}
