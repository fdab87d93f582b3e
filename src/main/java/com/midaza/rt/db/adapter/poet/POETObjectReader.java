package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * Reads the stored objects of one class: open loads the object's record (or the record that
 * the transaction read ahead for it, see POETTransaction.arrayRead) and the slots are read in
 * the order the reader was prepared in.
 */
public class POETObjectReader extends AbstractObjectReader {
	final POETDatabase db;

	public POETObjectReader(POETDatabase db, ClassMetaData cmd) {
		super(cmd);
		this.db = db;
	}

	protected void beginPrepare(String className, int numberOfFields) {
		try {
			setHdl(ObjectReaderMethods._construct(db.hdl, className));
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	protected void open(LocalStateManager sm, boolean updateLock) {
		super.open(sm, updateLock);
		load(sm);
	}

	/**
	 * Loads the record of the object into the reader.
	 */
	protected void load(LocalStateManager sm) {
		POETTransaction txn = getTxn();
		try {
			int prefetched = txn == null ? 0 : txn.prefetched(sm);
			if (prefetched != 0)
				ObjectReaderMethods._readPrefetched(prefetched, getHdl());
			else
				ObjectReaderMethods._read(sm._pt_getBlkId(), sm._pt_getLVal(), sm._pt_getHVal(), sm.getClassId(), db.hdl,
										  txn == null ? 0 : txn.getHdl(), getHdl());
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	public void dispose() {
		if (getHdl() != 0)
			ObjectReaderMethods._destruct(getHdl());
		setHdl(0);
	}
}
