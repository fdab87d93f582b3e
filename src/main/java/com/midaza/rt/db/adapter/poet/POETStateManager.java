package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.Referencable;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * The state manager of an object of the native kernel; its id is the object id of the kernel.
 */
public final class POETStateManager extends LocalStateManager {
	static {
		JDOImplHelper.registerAuthorizedStateManagerClass(POETStateManager.class);
	}

	public POETStateManager(LocalPersistenceManager pm, PersistenceCapable pc, Referencable ref) {
		super(pm, pc, ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId());
	}

	/**
	 * @param blk the block id, always 0 in the kernel
	 */
	public POETStateManager(LocalPersistenceManager pm, PersistenceCapable pc, int blk, int l, short hv, int cls) {
		super(pm, pc, l, hv, cls);
	}

	public String toString() {
		return LookupObjectId.toString(this);
	}
}
