package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.ExtentMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalExtent;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;

import java.util.NoSuchElementException;

/**
 * An extent of the native kernel: the objects of a class (with its subclasses, if asked for) as
 * the transaction sees them when the extent is made, in object id order.
 */
public class POETExtent extends LocalExtent {
	private int hdl;
	private int pos;
	private final int[] ref = new int[4];

	public POETExtent(LocalPersistenceManager pm, String className, boolean subclasses) {
		super(pm, className, subclasses);
		LocalTransaction t = pm.getTransaction();
		try {
			hdl = ExtentMethods._construct(((POETDatabase) pm.getDatabase()).getHdl(),
										   t instanceof POETTransaction ? ((POETTransaction) t).getHdl() : 0,
										   className, subclasses);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
	}

	private RuntimeException convert(LibraryRuntimeException e) {
		return ExceptionConverter.convert(e, getLocalPersistenceManager());
	}

	/**
	 * Puts the cursor on the next object that still exists, from pos on.
	 */
	private void skipDeleted() {
		try {
			int size = ExtentMethods._size(hdl);
			while (pos < size && !ExtentMethods._get(hdl, pos, ref))
				pos++;
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	public void advance(int num) {
		if (!hasNext())
			throw new NoSuchElementException();
		pos += num;
		if (pos < 0)
			pos = 0;
	}

	public Object current() {
		return getLocalPersistenceManager().getObject(currentRef());
	}

	/**
	 * The reference of the object the cursor stands on.
	 */
	public Referencable currentRef() {
		if (!hasNext())
			throw new NoSuchElementException();
		return new LookupReference(ref[0], ref[1], (short) ref[2], ref[3]);
	}

	public boolean hasNext() {
		skipDeleted();
		try {
			return pos < ExtentMethods._size(hdl);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	public void reset() {
		pos = 0;
	}

	public int size() {
		try {
			return ExtentMethods._size(hdl);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	/**
	 * Puts the cursor on the object of the id; false if it is not in the extent.
	 */
	public boolean findKey(Identifiable id) {
		try {
			int index = ExtentMethods._find(hdl, id._pt_getBlkId(), id._pt_getLVal(), id._pt_getHVal());
			if (index < 0 || !ExtentMethods._get(hdl, index, ref))
				return false;
			pos = index;
			return true;
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	protected void dispose() {
		if (hdl != 0)
			ExtentMethods._dispose(hdl);
		hdl = 0;
	}
}
