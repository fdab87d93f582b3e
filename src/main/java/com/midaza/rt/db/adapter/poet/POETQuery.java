package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.QueryMethods;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.db.Referencable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.spi.PersistenceCapable;

/**
 * An OQL query run by the kernel. Its parameters go to the kernel as references (persistent
 * objects), arrays of elements (collections: a query on a collection) or values.
 */
public class POETQuery implements QueryAdapter {
	private final LocalPersistenceManager pm;

	public POETQuery(LocalPersistenceManager pm) {
		this.pm = pm;
	}

	private Object toKernel(Object p) {
		// a tracked collection is persistence capable too: it is taken as a collection
		if (p instanceof java.util.Collection) {
			List elements = new ArrayList();
			for (Iterator i = ((java.util.Collection) p).iterator(); i.hasNext();)
				elements.add(toKernel(i.next()));
			return elements.toArray();
		}
		if (p instanceof PersistenceCapable) {
			Referencable r = LocalPersistenceManager.getInternalObjectId((PersistenceCapable) p);
			if (r == null)
				throw pm.bindingSupport().objectIsTransient(p);
			return new int[] { r._pt_getBlkId(), r._pt_getLVal(), r._pt_getHVal(), r._pt_getClassId() };
		}
		if (p instanceof Object[])
			return toKernel(java.util.Arrays.asList((Object[]) p));
		return p;
	}

	/**
	 * @return the objects or values selected, in order if the query orders them
	 */
	public Object execute(String query, Object[] parameters) {
		LocalTransaction t = pm.getTransaction();
		int txnHdl = t instanceof POETTransaction ? ((POETTransaction) t).getHdl() : 0;
		Object[] params = new Object[parameters == null ? 0 : parameters.length];
		for (int i = 0; i < params.length; i++)
			params[i] = toKernel(parameters[i]);
		try {
			int result = QueryMethods._execute(((POETDatabase) pm.getDatabase()).getHdl(), txnHdl, query, params);
			try {
				POETCollection c = new POETCollection(pm, result, 0);
				return c.createArrayOfObject();
			} finally {
				CollectionMethods._dispose(txnHdl, result);
			}
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
	}
}
