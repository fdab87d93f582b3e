package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.ExtendedStateManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/**
 * Reads embedded objects of one class: the kernel loads the record of the embedded object into
 * it when its owner's reader reaches the embedded member, or when a collection of embedded
 * objects reads its next element. The objects get the state manager of their outermost owner.
 */
public class POETEmbeddedObjectReader extends POETObjectReader {
	private ExtendedStateManager container;

	public POETEmbeddedObjectReader(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
	}

	/**
	 * Nothing to load: the kernel loads the record of an embedded object.
	 */
	protected void load(LocalStateManager sm) {
	}

	/**
	 * The state manager of the object that holds the embedded objects.
	 */
	public void setContainerStateManager(LocalStateManager sm) {
		container = sm;
		setDelegee(sm);
	}

	/**
	 * A new, empty instance of the class (a MapEntry for the entries of a map).
	 */
	public PersistenceCapable instantiateEmbeddedObject() {
		if (myClassMetaData.getName().startsWith(MapEntry.CLASS_PREFIX))
			return new MapEntry();
		ExtendedStateManager sm = getDelegee() != null ? getDelegee() : container;
		if (sm == null)
			return (PersistenceCapable) myClassMetaData.newInstance();
		return sm.getLocalPersistenceManager().getClassManager().newInstance(myClassMetaData, null);
	}

	/**
	 * Reads the slots of the embedded object; its record was loaded by the kernel.
	 */
	public void readSlots(LocalStateManager sm, PersistenceCapable pc) {
		super.readSlots(sm, pc);
	}
}
