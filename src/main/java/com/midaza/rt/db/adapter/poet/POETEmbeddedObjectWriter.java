package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Writes embedded objects of one class: the record written goes into the owner's member when
 * the owner's writer ends the embedded object, or into a collection of embedded objects as its
 * next element.
 */
public class POETEmbeddedObjectWriter extends POETObjectWriter {
	public POETEmbeddedObjectWriter(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
	}

	/**
	 * Nothing to start: the record goes to the owner or the collection.
	 */
	protected void begin(LocalStateManager sm) {
	}

	/**
	 * Nothing to end: the owner or the collection takes the record.
	 */
	protected void end(boolean complete) {
	}

	/**
	 * The state manager of the object that holds the embedded objects.
	 */
	public void setContainerStateManager(LocalStateManager sm) {
		setDelegee(sm);
	}

	/**
	 * Makes the embedded object hand the values of the slots to this writer; its state manager
	 * is sm again afterwards.
	 */
	public void provideFields(PersistenceCapable pc, StateManager sm, int[] slots) {
		pc.jdoReplaceStateManager(this);
		try {
			pc.jdoProvideFields(slots);
		} finally {
			pc.jdoReplaceStateManager(sm);
		}
	}
}
