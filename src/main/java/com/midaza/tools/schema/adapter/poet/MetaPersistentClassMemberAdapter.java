/*
 * Pairs a native persistent class member handle with its schema-side MetaPersistentClassMember.
 * Built from a target, it first asks PersistentClassMemberMethods for a new native handle. Built
 * from a handle alone, it relies on createTarget to make the missing member under the owning class
 * adapter's MetaClass.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaPersistentClassMember;
import com.midaza.tools.schema.lib.PersistentClassMemberMethods;
import com.midaza.tools.schema.peer.MetaPersistentClassMemberPeer;

final class MetaPersistentClassMemberAdapter extends MetaClassMemberAdapter implements MetaPersistentClassMemberPeer {

	MetaPersistentClassMemberAdapter() {}

	MetaPersistentClassMemberAdapter(int anyPeer) {
		super(anyPeer);
	}

	MetaPersistentClassMemberAdapter(MetaPersistentClassMember target) {
		this(target, PersistentClassMemberMethods.create());
	}

	MetaPersistentClassMemberAdapter(MetaPersistentClassMember target, int peer) {
		super(target, peer);
	}

	private final MetaPersistentClassMember getTarget() {
		return (MetaPersistentClassMember)super.target;
	}

	/**
	 * Does nothing if a target already exists or the native handle is 0, so repeated calls create
	 * at most one member.
	 */
	void createTarget(MetaClassAdapter metaClassAdap) {
		if (getTarget() == null) {
			if (THIS() != 0) {
				target = getFactory().reverseFactory().createMetaPersistentClassMember(
					(MetaClass)metaClassAdap.target, this);
				getFactory().accessor().init(getTarget());
			}
		}
	}
}
