/*
 * Connects a native transient class handle to its schema-side MetaTransientClass and builds on the
 * generic class adapter. A handle-only adapter gets its target from createTarget, inside the
 * Schema of the passed SchemaAdapter. A target-built adapter receives a new handle from
 * TransientClassMethods. Every instance answers false to inheritsFromPtObject.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaTransientClass;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.TransientClassMethods;
import com.midaza.tools.schema.peer.MetaTransientClassPeer;

final class MetaTransientClassAdapter
	extends MetaClassAdapter
	implements MetaTransientClassPeer {

	/* -------------------------------------------------------------
	 * (1) constructors
	 * ---------------------------------------------------------- */
	MetaTransientClassAdapter() {}

	MetaTransientClassAdapter(int anyPeer) {
		super(anyPeer);
	}

	MetaTransientClassAdapter(MetaTransientClass target)
		throws SchemaException {
		// Delegates with a freshly created native handle, so each adapter built from a target gets
		// a new handle.
		this(target, TransientClassMethods.create());
	}

	MetaTransientClassAdapter(MetaTransientClass target, int peer)
		throws SchemaException {
		super(target, peer);
	}

	/* -------------------------------------------------------------
	 * (2) private methods
	 * ---------------------------------------------------------- */
	private final MetaTransientClass getTarget() {
		return (MetaTransientClass)super.target;
	}

	/* -------------------------------------------------------------
	 * (3) package methods
	 * ---------------------------------------------------------- */
	void createTarget(SchemaAdapter schemaAdap) {
		// Creates the target at most once and only for a nonzero native handle; later calls leave
		// the existing target untouched.
		if (getTarget() == null) {
			if (THIS() != 0) {
				target =
					getFactory().reverseFactory().createMetaTransientClass(
						(Schema)schemaAdap.target,
						this);
				getFactory().accessor().init(getTarget());
			}
		}
	}
	
	/*
	 * Transient classes do not inherit from PtObject.
	 */
	protected boolean inheritsFromPtObject() {
		return false;
	}
}
