package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.NativeErrorInfo;

import java.util.ArrayList;

/**
 * Turns the errors of the native kernel into the exceptions of the binding, by their native
 * error number:
 * -2031 database not found, -2040 write protected, -2503 no such object, -2020 object name not
 * found, -2021 object name not unique, -3000 query, -4000 disconnected, -4001 no connection,
 * -4015 lock not granted, -4020 optimistic verification (the object was changed by another
 * transaction), -2510 and -4011 (a class not in the schema, no active transaction) the binding's
 * runtime exception; any other number the binding's data store exception.
 */
public final class ExceptionConverter {
	static final int DATABASE_NOT_FOUND = -2031;
	static final int WRITE_PROTECTED = -2040;
	static final int NO_SUCH_OBJECT = -2503;
	static final int NAME_NOT_FOUND = -2020;
	static final int NAME_NOT_UNIQUE = -2021;
	static final int QUERY = -3000;
	static final int DISCONNECTED = -4000;
	static final int NO_CONNECTION = -4001;
	static final int NO_TRANSACTION = -4011;
	static final int LOCK_NOT_GRANTED = -4015;
	static final int SEAL_CHANGED = -4020;
	static final int CLASS_NOT_IN_SCHEMA = -2510;

	private ExceptionConverter() {
	}

	private static BindingSupport bindingSupport(LocalPersistenceManager pm) {
		return pm != null ? pm.bindingSupport() : BindingSupport.getBindingSupport();
	}

	public static RuntimeException convert(LibraryRuntimeException e, BindingSupport bs) {
		return convert(e.getError(), e.getMessage(), e, bs, null);
	}

	public static RuntimeException convert(LibraryRuntimeException e, LocalPersistenceManager pm) {
		return convert(e.getError(), e.getMessage(), e, bindingSupport(pm), pm);
	}

	public static RuntimeException convert(LibraryException e, BindingSupport bs) {
		return convert(e.getError(), e.getMessage(), e, bs, null);
	}

	/**
	 * @param prefix put before the message, e.g. the member that was being prepared
	 */
	public static RuntimeException convert(String prefix, LibraryRuntimeException e, BindingSupport bs) {
		return convert(e.getError(), prefix + e.getMessage(), e, bs, null);
	}

	public static RuntimeException convert(NativeErrorInfo ni, LocalPersistenceManager pm) {
		return convert(ni.getError(), ni.getStatus() + (ni.getDesc() == null ? "" : " " + ni.getDesc()), null,
					   bindingSupport(pm), pm);
	}

	/**
	 * @param failures the exceptions of the objects that failed the verification
	 */
	public static RuntimeException convertOptimisticVerification(String message, ArrayList failures,
																 LocalPersistenceManager pm) {
		return bindingSupport(pm).optimisticVerification(message, failures);
	}

	private static RuntimeException convert(int error, String message, Exception e, BindingSupport bs,
											LocalPersistenceManager pm) {
		NativeErrorInfo ni = new NativeErrorInfo(error, message, null, null);
		switch (error) {
		case DATABASE_NOT_FOUND:
			return bs.databaseNotFound(message, ni);
		case WRITE_PROTECTED:
			return bs.databaseWriteProtected(message, e);
		case NO_SUCH_OBJECT:
			return bs.noSuchObject(message, e, ni);
		case NAME_NOT_FOUND:
			return bs.objectNameNotFound(message);
		case NAME_NOT_UNIQUE:
			return bs.objectNameNotUnique(message);
		case QUERY:
			return bs.queryException(message, ni);
		case DISCONNECTED:
			return bs.disconnected(pm, message, e, ni);
		case NO_CONNECTION:
			return bs.noAccess(message, e, ni);
		case LOCK_NOT_GRANTED:
			return bs.lockNotGranted(pm, message, ni);
		case SEAL_CHANGED:
			return bs.optimisticVerification(message, false, ni, pm);
		case CLASS_NOT_IN_SCHEMA:
		case NO_TRANSACTION:
			return bs.runtime(message, e, ni);
		default:
			return bs.poetException(message, e, ni);
		}
	}
}
