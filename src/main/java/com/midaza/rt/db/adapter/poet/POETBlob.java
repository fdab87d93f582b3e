package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.BlobMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;

/**
 * A blob whose bytes the kernel holds behind blobHdl; the writer of its owner stores a copy of
 * them with the owner.
 */
public class POETBlob extends LocalBlob {
	/** The kernel's handle of the bytes. */
	int blobHdl;

	/**
	 * A new, empty blob that belongs to no object yet.
	 */
	public POETBlob(LocalPersistenceManager pm, short pageSize) {
		super(null, false, 0);
		blobHdl = BlobMethods._construct();
	}

	/**
	 * @param codeBlob 0 for a blob, 1 for a storage
	 */
	public POETBlob(LocalStateManager owner, int blobHdl, boolean managed, int codeBlob) {
		super(owner, managed, codeBlob);
		this.blobHdl = blobHdl;
	}

	private RuntimeException convert(LibraryRuntimeException e) {
		LocalStateManager owner = getOwner();
		return ExceptionConverter.convert(e, owner == null ? null : owner.getLocalPersistenceManager());
	}

	public BlobAdapter duplicate(LocalStateManager owner, boolean managed) {
		try {
			return new POETBlob(owner, BlobMethods._duplicate(blobHdl), managed, getFlag());
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	public void flush() {
	}

	public int getSize() {
		super.getSize();
		return BlobMethods._getSize(blobHdl);
	}

	public void setSize(int size) {
		super.setSize(size);
		BlobMethods._setSize(blobHdl, size);
	}

	public int read(int offset, byte[] buffer) {
		super.read(offset, buffer);
		return BlobMethods._read(blobHdl, offset, buffer);
	}

	public int write(int offset, byte[] buffer) {
		super.write(offset, buffer);
		return BlobMethods._write(blobHdl, offset, buffer);
	}

	public void dispose() {
		if (blobHdl != 0)
			BlobMethods._dispose(blobHdl);
		blobHdl = 0;
	}
}
