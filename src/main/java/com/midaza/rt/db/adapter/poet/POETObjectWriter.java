package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectWriterMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * Writes the objects of one class: open starts the object's record in the transaction, the
 * slots are written in the order the writer was prepared in, and close hands a completely
 * written record to the transaction (a write that failed half way is dropped).
 */
public class POETObjectWriter extends AbstractObjectWriter {
	final POETDatabase db;
	private boolean written;

	public POETObjectWriter(POETDatabase db, ClassMetaData cmd) {
		super(cmd);
		this.db = db;
	}

	protected void beginPrepare(ClassMetaData cmd) {
		try {
			setHdl(ObjectWriterMethods._construct(db.hdl, cmd.getName()));
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	/**
	 * Starts the record of the object in the transaction.
	 */
	protected void begin(LocalStateManager sm) {
		written = false;
		try {
			ObjectWriterMethods._beginWrite(sm._pt_getBlkId(), sm._pt_getLVal(), sm._pt_getHVal(), sm.getClassId(), db.hdl,
											getTxn().getHdl(), getHdl());
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	public void openForInsert(LocalStateManager sm) {
		super.openForInsert(sm);
		begin(sm);
	}

	public void openForUpdate(LocalStateManager sm) {
		super.openForUpdate(sm);
		begin(sm);
	}

	public void writeSlots(LocalStateManager sm) {
		super.writeSlots(sm);
		written = true;
	}

	public void close() {
		try {
			end(written);
		} finally {
			written = false;
			super.close();
		}
	}

	/**
	 * Hands a completely written record to the transaction, or drops it.
	 */
	protected void end(boolean complete) {
		try {
			if (complete)
				ObjectWriterMethods._endWrite(getHdl());
			else
				ObjectWriterMethods._resetSlotCounter(getHdl());
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	public void dispose() {
		if (getHdl() != 0)
			ObjectWriterMethods._destruct(getHdl());
		setHdl(0);
	}
}
