/*
 * Connects a native transient class member handle to its schema-side MetaTransientClassMember. A
 * member built from a target gets a fresh handle from TransientClassMemberMethods. A member built
 * from a handle alone waits for createTarget, which places the new member under the MetaClass held
 * by the owning class adapter.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaTransientClassMember;
import com.midaza.tools.schema.lib.TransientClassMemberMethods;
import com.midaza.tools.schema.peer.MetaTransientClassMemberPeer;

final class MetaTransientClassMemberAdapter
	extends MetaClassMemberAdapter
	implements MetaTransientClassMemberPeer {

	MetaTransientClassMemberAdapter() {}

	MetaTransientClassMemberAdapter(int anyPeer) {
		super(anyPeer);
	}

	MetaTransientClassMemberAdapter(MetaTransientClassMember target) {
		this(target, TransientClassMemberMethods.create());
	}

	MetaTransientClassMemberAdapter(MetaTransientClassMember target, int peer) {
		super(target, peer);
	}

	/* -------------------------------------------------------------
	 * (2) private methods
	 * ---------------------------------------------------------- */
	private final MetaTransientClassMember getTarget() {
		return (MetaTransientClassMember)super.target;
	}
	/* -------------------------------------------------------------
	 * (3) package methods
	 * ---------------------------------------------------------- */
	void createTarget(MetaClassAdapter metaClassAdap) {
		// Both checks must pass: an existing target is kept, and a handle of 0 yields no target,
		// so getTarget() stays null.
		if (getTarget() == null) {
			if (THIS() != 0) {
				target =
					getFactory().reverseFactory().createMetaTransientClassMember(
						(MetaClass)metaClassAdap.target,
						this);
				getFactory().accessor().init(getTarget());
			}
		}
	}
}
