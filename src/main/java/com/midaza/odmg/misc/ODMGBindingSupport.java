/*
 * Implements the BindingSupport hooks for the ODMG side of the API. Most methods are factories
 * that turn a failure text, an optional cause and optional native error info into a specific ODMG
 * or POET exception, and matching is* predicates let callers classify the exceptions made here.
 * The remaining methods build ODMG collections, blobs, names and object ids, or run persistence
 * callbacks on user objects. One instance is created when the class loads; enable() installs it as
 * the global binding and current() returns it. Some exceptions are built inside a
 * WrappedODMGException, so the predicates for those kinds unwrap before testing the type.
 */
package com.midaza.odmg.misc;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;
import com.midaza.odmg.Blob;
import com.midaza.odmg.Constraints;
import com.midaza.odmg.Database;
import com.midaza.odmg.DatabaseWriteProtectedException;
import com.midaza.odmg.DisconnectException;
import com.midaza.odmg.DuplicateKeyException;
import com.midaza.odmg.NoAccessException;
import com.midaza.odmg.NoSuchObjectException;
import com.midaza.odmg.ODMGWarning;
import com.midaza.odmg.ObjectId;
import com.midaza.odmg.ObjectNotPersistentException;
import com.midaza.odmg.POETDatabaseNotFoundException;
import com.midaza.odmg.POETException;
import com.midaza.odmg.POETFatalErrorException;
import com.midaza.odmg.POETLockNotGrantedException;
import com.midaza.odmg.POETOptimisticVerificationException;
import com.midaza.odmg.POETQueryException;
import com.midaza.odmg.POETRuntimeException;
import com.midaza.odmg.TransactionConflictException;
import com.midaza.odmg.TypeMismatchException;
import com.midaza.odmg.adapter.poet.Name;
import com.midaza.odmg.event.ConversionListener;
import com.midaza.odmg.event.ProgressCancel;
import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.LargeArrayOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.SetOfObject;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.BoundToTransaction;
import com.midaza.rt.db.ConstraintViolation;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.NativeErrorInfo;
import com.midaza.rt.db.Referencable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import org.odmg.DatabaseClosedException;
import org.odmg.DatabaseNotFoundException;
import org.odmg.LockNotGrantedException;
import org.odmg.ODMGRuntimeException;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;
import org.odmg.QueryException;
import org.odmg.TransactionAbortedException;
import org.odmg.TransactionNotInProgressException;

/**
 * Stateless apart from the shared instance, so every method works only from its arguments and the
 * inherited helpers it calls.
 */
public class ODMGBindingSupport extends BindingSupport 
{
	/**
	 * Created eagerly at class load, so current() never returns null and enable() always installs
	 * this same object.
	 */
	private static final ODMGBindingSupport odmgSup = new ODMGBindingSupport();

	
	public RuntimeException canRetryRuntime(String pString) {
		return new POETRuntimeException(cp() + pString);
	}
	
	
	/**
	 * A null cause picks the message-only constructor; otherwise the cause is attached. Many
	 * factories below repeat this null check.
	 */
	public RuntimeException canRetryRuntime(String pString, Exception pe) {
		if (pe == null)
			return new POETRuntimeException(cp() + pString);
		else
			return new POETRuntimeException(cp() + pString, pe);
	}
	
	
	public RuntimeException canRetryRuntime(String pString, Exception pe, NativeErrorInfo i) {
		return new POETRuntimeException(cp() + pString, pe, createODMGNativeErrorInfo(i));
	}
	
	
	public RuntimeException canRetryRuntime(String pString, Object p) {
		return new POETRuntimeException(cp() + pString);
	}
	
	
	/**
	 * Only a destination that implements ConversionListener is notified; any other destination
	 * makes this a no-op.
	 */
	public void converted(ConversionEvent pe) throws ConversionException {
		final Object dest = pe.getDestinationObject();
		
		if (dest instanceof ConversionListener) {
			try {
				// Rebuilds the event in the ODMG event type, around a newly created Database, the
				// same destination object, the source fields and the implicit conversion failures.
				com.midaza.odmg.event.ConversionEvent evt = new com.midaza.odmg.event.ConversionEvent(
					new Database(), pe.getDestinationObject(), pe.getSourceFields(), pe.getImplicitConversionFailures());
				((ConversionListener) dest).converted(evt);
			} catch (com.midaza.odmg.event.ConversionException cve) {
				// Only the message survives the translation; the ODMG exception is not kept as the
				// cause of the JDO ConversionException.
				throw new ConversionException(cve.getMessage());
			}
		}				
	}
	
	
	
	/**
	 * Walks the native chain through getNext() and rebuilds every entry in the ODMG type,
	 * returning null when the input is null.
	 */
	com.midaza.odmg.NativeErrorInfo createODMGNativeErrorInfo(NativeErrorInfo i) {
		com.midaza.odmg.NativeErrorInfo n0 = null;
		com.midaza.odmg.NativeErrorInfo n2 = null;
		// Each new node gets the node built on the previous pass as its last constructor argument;
		// for a chain A, B, C it builds a(A, null), b(B, a), c(C, b).
		for (NativeErrorInfo nxt = i; nxt != null; nxt = nxt.getNext()) {
			n2 = new com.midaza.odmg.NativeErrorInfo(nxt.getError(),  nxt.getStatus(), 
				nxt.getDesc(), n2);
			// Only the node built from the first entry is kept, so in the A, B, C example the
			// method returns a.
			if (n0 == null) n0 = n2;
		}
		return n0;
	}
	
	
	
	public static ODMGBindingSupport current() {
		return odmgSup;
	}
	
	
	public RuntimeException databaseClosed(String pString) {
		return new DatabaseClosedException(cp() + pString);
	}
	
	
	public RuntimeException databaseNotFound(String pString) {
		// Unlike most factories here, this one does not prepend cp(), and the result is a wrapper;
		// isDatabaseNotFound looks inside it.
		return new WrappedODMGException(new DatabaseNotFoundException(pString));
	}

	
	public RuntimeException databaseNotFound(String pString, NativeErrorInfo ni) {
		return new WrappedODMGException(
			new POETDatabaseNotFoundException(pString, createODMGNativeErrorInfo(ni)));
	}
	
	
	public RuntimeException databaseWriteProtected(String pString, Exception pe) {
		return new WrappedODMGException(new DatabaseWriteProtectedException(pString, pe));
	}
	

	
	/**
	 * The POETException is always wrapped; pe decides only which constructor is used.
	 */
	public RuntimeException dbAlreadyExists(String pString, Exception pe) {
		if (pe == null)
			return new WrappedODMGException(new POETException(pString));
		else
			return new WrappedODMGException(new POETException(pString, pe));
	}

	
	
	/**
	 * bObj must be an AbstractBlob, or the cast throws ClassCastException.
	 */
	public void deleteBlob(Object bObj)	
	{
		AbstractBlob b = (AbstractBlob) bObj;
		// A blob with no implementation is rejected with a runtime exception before the flag is
		// read.
		if (b._pt_getImplementation() == null) {
			throw runtime("Cannot delete Blob because it is transient");
		}
		// delete() runs only when the flag equals 1; any other flag value leaves the blob
		// untouched and the method returns quietly.
		if (b._pt_getImplementation().getFlag() == 1) {
			b.delete();
		}
	}		
	
	
	public RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe) {
		if (pe == null)
			return new DisconnectException(cp() + pString);
		else
			return new DisconnectException(cp() + pString, pe);
	}
	
	
	public RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe, NativeErrorInfo ni) {
		return new DisconnectException(cp() + pString, pe, createODMGNativeErrorInfo(ni));
	}
	
	
	public Object duplicateBlobFromOffline(Object pArg1, Object b) {				
		return null;
	}
	 	
	public Object duplicateBlobToOffline(Object b) 
	 {
		return null;
	}


	/**
	 * When no index name is given but native info is, the name is taken from that info through
	 * getIndexName before the exception is built.
	 */
	public RuntimeException duplicateKey(LocalPersistenceManager pm, String pString, Object pKey, String pIndex, Exception pe, NativeErrorInfo ni) {
		if (pIndex == null && ni != null)
			pIndex = getIndexName(ni);

		return new DuplicateKeyException(cp() + pString, pe, pIndex, createODMGNativeErrorInfo(ni));
	}

		
	/**
	 * pKey and pIndex are not used by this overload; only the message and the optional cause reach
	 * the exception.
	 */
	public RuntimeException duplicateKey(String pString, Object pKey, String pIndex, Exception pe) {
		if (pe == null)
			return new DuplicateKeyException(cp() + pString);
		else
			return new DuplicateKeyException(cp() + pString, pe);
	}

		
	/**
	 * Installs the shared instance globally; later calls just install the same object again.
	 */
	public static void enable() {
		BindingSupport.setBindingSupportGlobal(odmgSup);
	}

		
	/**
	 * Message example: for pString "disk full" the text is cp() followed by ": datastore error:
	 * disk full".
	 */
	public RuntimeException fatalDataStore(String pString, Exception pe) {
		if (pe == null)
			return new POETRuntimeException(cp() + ": datastore error: " + pString);
		else
			return new POETRuntimeException(cp() + ": datastore error: " + pString, pe);
	}
	
	public RuntimeException fatalErrorException(String pString, Exception pe,
		Properties props)
	{
		return new POETFatalErrorException(cp() + pString, pe, props);
	}

	
	/**
	 * Casts bObj to AbstractBlob and then casts its implementation to LocalBlob, so either cast
	 * can throw ClassCastException.
	 */
	public LocalBlob getBlobImp(Object bObj) {
    	
		AbstractBlob b = (AbstractBlob) bObj;
		return (LocalBlob) b._pt_getImplementation();
	}	
	
	
	/**
	 * obj must be a Name; getRefOfName below reads the other half of the same object.
	 */
	public String getNameOfName(Object obj) {		
		return ((Name) obj).getName();
	}

	
	public Object getRefOfName(Object obj) {		
		return ((Name) obj).getRef();
	}

	
	public RuntimeException illegalPersistenceManager(Object obj) {
		return new POETRuntimeException(cp() + "Wrong persistence manager for " + obj);
	}

		
	public RuntimeException illegalStateChange(LocalStateManager sm, String message) {
		// The state manager's text from objText comes first and the message is appended right
		// after it, with no separator added here.
		return new POETRuntimeException(cp() + "Illegal state: " + objText(sm) + message);
	}

		
	public RuntimeException inactiveTransaction(String pString, String txt) {
		return new TransactionNotInProgressException(
			cp() + pString + ": " + txt);
	}

		
	public RuntimeException internal(String pString, Exception pe) {
		if (pe == null)
			return new POETRuntimeException(cp() + ": internal error: " + pString);
		else
			return new POETRuntimeException(cp() + ": internal error: " + pString, pe);
	}

		
	/**
	 * Identifies blobs by the AbstractBlob base type, the same type deleteBlob, getBlobImp and
	 * makeBlobCopy cast to.
	 */
	public boolean isBlob(Object obj) {
		return (obj instanceof AbstractBlob);
	}
	

	/**
	 * Exceptions made by databaseNotFound are wrappers, so the test must unwrap; an unwrapped
	 * DatabaseNotFoundException is not recognised.
	 */
	public boolean isDatabaseNotFound(RuntimeException e) {
		if (e instanceof WrappedODMGException) {
			return (((WrappedODMGException) e).getWrappedException()) instanceof DatabaseNotFoundException;
		} else
			return false;
	}
	
	
	/**
	 * DisconnectException is returned directly by the disconnected factories, so a plain type test
	 * is enough here.
	 */
	public boolean isDisconnected(RuntimeException e) {
		return e instanceof DisconnectException;
	}		
	
	
	public boolean isDuplicateKey(RuntimeException e) {
		return e instanceof DuplicateKeyException;
	}
	

	public boolean isLockNotGranted(RuntimeException e) {
		return e instanceof LockNotGrantedException;
	}
	

	public boolean isNoAccess(RuntimeException e) {
		return e instanceof NoAccessException;
	}
	

	public boolean isNoSuchObject(RuntimeException e) {
		return e instanceof NoSuchObjectException;
	}

	
	/**
	 * Pairs with objectNameNotFound, which wraps its exception, so the wrapped type is tested
	 * rather than the exception passed in.
	 */
	public boolean isObjectNameNotFound(RuntimeException e) {
		if (e instanceof WrappedODMGException) {
			return (((WrappedODMGException) e).getWrappedException()) instanceof ObjectNameNotFoundException;
		} else
			return false;
	}
	
	
	public boolean isObjectNameNotUnique(RuntimeException e) {
		if (e instanceof WrappedODMGException) {
			return (((WrappedODMGException) e).getWrappedException()) instanceof ObjectNameNotUniqueException;
		} else
			return false;
	}

		
	public boolean isObjectNotPersistent(RuntimeException e) {
		return (e instanceof ObjectNotPersistentException);
	}


	public boolean isOdmg() {
		return true;
	}
	
	
	/**
	 * Tests the ODMG runtime base type, so it is true for any subclass of ODMGRuntimeException,
	 * whatever its name.
	 */
	public boolean isPoetException(RuntimeException e) {
		return e instanceof ODMGRuntimeException;
	}
	
	
	public boolean isProgressCancel(RuntimeException e) {
		return e instanceof ProgressCancel;
	}
	
	
	/**
	 * Pairs with the queryException factories, which all return wrappers.
	 */
	public boolean isQueryException(RuntimeException e) {
		if (e instanceof WrappedODMGException) {
			return (((WrappedODMGException) e).getWrappedException()) instanceof QueryException;
		} else
			return false;
	}
	
	
	public boolean isRuntimeParse(RuntimeException e) {
		return e instanceof ODMGRuntimeParseException;
	}		
	
	
	public boolean isTransactionConflict(RuntimeException e) {
		return e instanceof TransactionConflictException;
	}
	

	public boolean isTransactionNotInProgress(RuntimeException e) {
		return e instanceof TransactionNotInProgressException;
	}
	

	public boolean isTypeMismatch(RuntimeException e) {
		return e instanceof TypeMismatchException;
	}
	
	
	/**
	 * Unlike the other native-info factories, the message gets no cp() prefix.
	 */
	public RuntimeException lockNotGranted(LocalPersistenceManager pm, String pString, NativeErrorInfo ni) {
		return new POETLockNotGrantedException(pString, createODMGNativeErrorInfo(ni));
	}
	

	public RuntimeException lockNotGranted(String pString) {
		return new LockNotGrantedException(pString);
	}

		
	/**
	 * The collection factories below each pass the array straight to the matching ODMG collection
	 * constructor.
	 */
	public List makeArrayOfObject(Object os[]) {
		return new ArrayOfObject(os);
	}
	

	public Collection makeBagOfObject(Object os[]) {
		return new BagOfObject(os);
	}
	
	
	public Object makeBlob(BlobAdapter ba) {
		return Blob._pt_makeblob(ba);
	}	
	
	
	/**
	 * Both array factories return Blob arrays of the given length; a negative len throws
	 * NegativeArraySizeException.
	 */
	public Object[] makeBlobArray(int len) 
	 {
		return new Blob[len];
	}
	
	
	/**
	 * Duplicates the blob's implementation against the given state manager first, then hands that
	 * duplicate and the same flag to makeCopy.
	 */
	public Object makeBlobCopy(Object bObj, boolean pArg1, LocalStateManager lsm) {
		AbstractBlob b = (AbstractBlob) bObj;
		return b.makeCopy(b._pt_getImplementation().duplicate(lsm, pArg1), pArg1);
	}	

	
	
	/**
	 * A list bound to a transaction is registered with the manager's current transaction before it
	 * is wrapped, so the registration happens even though only the wrapper is returned.
	 */
	public List makeLargeArrayOfObject(LocalPersistenceManager lpm, List th) {
		if (th instanceof BoundToTransaction)
			lpm.getTransaction().register((BoundToTransaction) th);
		return new LargeArrayOfObject(th);
	}
	

	public List makeListOfObject(Object os[]) {
		return new ListOfObject(os);
	}

		
	public Object makeName(PersistenceCapable p, String pString) {
		return new Name(p, pString);
	}

		
	/**
	 * The object id is built from the referencable through ObjectId._pt_fromId, the same call
	 * noSuchObject(Identifiable) uses.
	 */
	public Object makeObjectId(Referencable pArg1) {
		return ObjectId._pt_fromId(pArg1);
	}

		
	public Set makeSetOfObject(Object os[]) {
		return new SetOfObject(os);
	}

		
	public Object makeStorage(BlobAdapter ba) {
		return Blob._pt_makestorage(ba);
	}
	
	
	public Object[] makeStorageArray(int len) 
	 {
		return new Blob[len];
	}
	
	
	public RuntimeException noAccess(String pString, Exception pe) {
		if (pe == null)
			return new NoAccessException(cp() + pString);
		else
			return new NoAccessException(cp() + pString, pe);
	}

	
	public RuntimeException noAccess(String pString, Exception pe, NativeErrorInfo ni) {
		return new NoAccessException(cp() + pString, pe, createODMGNativeErrorInfo(ni));
	}


	public RuntimeException noActiveTransaction() {
		return new TransactionNotInProgressException(
			cp() + "There is no active transaction running.");
	}

	
	/**
	 * Appends the object's id text from LookupObjectId, so the message names the object that
	 * needed a transaction.
	 */
	public RuntimeException noActiveTransaction(Identifiable o) {
		return new TransactionNotInProgressException(
			cp() + "There is no active transaction running for "
				+ LookupObjectId.toString(o));
	}

	
	public RuntimeException noConnection() {
		return new POETRuntimeException(cp() + "No datastore connection opened");
	}
	
	
	public RuntimeException noSuchObject(Identifiable pObj) {
		// Here cp() is a separate constructor argument rather than a prefix on a message.
		return new NoSuchObjectException(ObjectId._pt_fromId(pObj), cp());
	}
		
	
	public RuntimeException noSuchObject(String pString, Exception pe) {
		return new NoSuchObjectException(cp() + "Object does not exist " + pString, pe);
	}
	
	
	public RuntimeException noSuchObject(String pString, Exception pe, NativeErrorInfo ni) {
		return new NoSuchObjectException(cp() + "Object does not exist " + pString, pe, createODMGNativeErrorInfo(ni));
	}


	public RuntimeException notApplicableStateChange(LocalStateManager sm, String message) {
		return new POETRuntimeException(cp() + "Not applicable state: " + objText(sm) + message);
	}
	

	public RuntimeException notImplemented(String pString) {
		return new POETRuntimeException(cp() + ": not implemented: " + pString);
	}


	public RuntimeException objectIsTransient(Object obj) {
		return new POETRuntimeException(cp() + "Object is not persistent:" + obj);
	}	


	public RuntimeException objectNameNotFound(String pString) {
		return new WrappedODMGException(new ObjectNameNotFoundException(pString));
	}

		
	public RuntimeException objectNameNotUnique(String pString) {
		return new WrappedODMGException(new ObjectNameNotUniqueException(pString));
	}

		
	/**
	 * Example: for an instance of com.x.Foo the text is cp() plus "Object of
	 * non-persistence-capable class 'com.x.Foo'."; a null obj leaves only the first sentence.
	 */
	public RuntimeException objectNotPersistent(Object obj) {
		StringBuffer sb = new StringBuffer();
		sb.append("Object of non-persistence-capable class");
		if (obj != null)
			sb.append(" '" + obj.getClass().getName() + "'.");
		return new ObjectNotPersistentException(cp() + sb, obj);
	}

		
	public void odmgPreDelete(PersistenceCapable pc) throws ConstraintViolation {

	}
	

	/**
	 * Pairs with isProgressCancel; the message gets no cp() prefix.
	 */
	public RuntimeException operationCancel(String pString) {
		return new ProgressCancel(pString);
	}

	
	public RuntimeException optimisticVerification(String pString, ArrayList oids) {
		return new POETOptimisticVerificationException(pString);
	}
	
	
	public RuntimeException optimisticVerification(String pString, boolean hadMulti, NativeErrorInfo ni, LocalPersistenceManager pm) {
		return new POETOptimisticVerificationException(pString, createODMGNativeErrorInfo(ni));
	}


	/**
	 * Reports a closed persistence manager as TransactionNotInProgressException, so
	 * isTransactionNotInProgress is true for it.
	 */
	public RuntimeException pmIsClosed() {
		return new TransactionNotInProgressException("PersistenceManager is closed");
	}
	
	/**
	 * The three poetException overloads always return wrappers, differing only in the cause and
	 * the native info they pass on.
	 */
	public RuntimeException poetException(String pString) {
		return new WrappedODMGException(new POETException(pString));
	}
	
	public RuntimeException poetException(String pString, Exception pe) {
		return new WrappedODMGException(new POETException(pString, pe));
	}
	
	
	public RuntimeException poetException(String pString, Exception pe,
		NativeErrorInfo ni)
	{
		return new WrappedODMGException(
			new POETException(pString, pe, createODMGNativeErrorInfo(ni)));
	}
	
	
	/**
	 * Runs the JDO hook before the ODMG one; an object that implements both interfaces gets both
	 * calls in that order.
	 */
	public void postLoad(PersistenceCapable p) throws ConstraintViolation {
		if (p instanceof InstanceCallbacks)
			((InstanceCallbacks) p).jdoPostLoad();

		if (p instanceof Constraints)
			((Constraints) p).postRead();
	}

		
		public void preClear(PersistenceCapable pc)
		{
			if (pc instanceof InstanceCallbacks)
				((InstanceCallbacks) pc).jdoPreClear();
		}


	/**
	 * jdoPreDelete always runs before the ODMG constraint check, so it has run even when preDelete
	 * then vetoes the delete.
	 */
	public void preDelete(PersistenceCapable p) throws ConstraintViolation {
		if (p instanceof InstanceCallbacks)
			((InstanceCallbacks) p).jdoPreDelete();
		
		if (p instanceof Constraints) {
			try {
				((Constraints) p).preDelete();
			} catch (com.midaza.odmg.ConstraintViolation x) {
				// Translates the ODMG violation into the rt.db ConstraintViolation, keeping only
				// the reason text.
				throw new ConstraintViolation(x.getReason());
			}
		}
	
	}

		
	/**
	 * Same order as preDelete: the JDO hook first, then preWrite, whose ODMG violation is rethrown
	 * as the rt.db type with its reason.
	 */
	public void preStore(PersistenceCapable p) throws ConstraintViolation {
		if (p instanceof InstanceCallbacks)
			((InstanceCallbacks) p).jdoPreStore();
		
		if (p instanceof Constraints) {
			try {
				((Constraints) p).preWrite();
			} catch (com.midaza.odmg.ConstraintViolation x) {
				throw new ConstraintViolation(x.getReason());
			}
		}
	}

		
	public RuntimeException queryException(String pString) {
		return new WrappedODMGException(new QueryException(pString));
	}

		
	public RuntimeException queryException(String pString, NativeErrorInfo ni) {
		return new WrappedODMGException(new POETQueryException(pString, createODMGNativeErrorInfo(ni)));
	}	

	
	/**
	 * The message is pString directly followed by t's message; t must not be null, since
	 * getMessage() is called on it.
	 */
	public RuntimeException queryException(String pString, Throwable t) {
		return new WrappedODMGException(new QueryException(pString + t.getMessage()));
	}
			

	/**
	 * Looks up the Database for this factory and removes its URL; a null factory or one with no
	 * Database does nothing.
	 */
	public void reconnectSucceeded(LocalPersManagerFactory pmf) {
		if (pmf != null) {
			Database db = Database._pt_get(pmf);
			if (db != null)
				Database._pt_removeURL(db.getURL());
		}
	}		
		
	
	/**
	 * Delegates to runtime, so the result is a POETRuntimeException whose text is cp() plus
	 * "Replication Error: " and pString.
	 */
	public RuntimeException replicationException(String pString) {
		return runtime("Replication Error: " + pString);
	}
	
	
	public RuntimeException runtime(String pString) {
		return new POETRuntimeException(cp() + pString);
	}
	
	
	public RuntimeException runtime(String pString, Exception pe) {
		if (pe == null) {
			return new POETRuntimeException(cp() + pString);
		} else
			return new POETRuntimeException(cp() + pString, pe);
	}
	
	
	public RuntimeException runtime(String pString, Exception pe, NativeErrorInfo ni) {
		return new POETRuntimeException(cp() + pString, pe, createODMGNativeErrorInfo(ni));
	}		
	
	
	/**
	 * Passes both extra arguments through unchanged; isRuntimeParse recognises the result.
	 */
	public RuntimeException runtimeParse(String pString, String pArg1, int pArg2) {
		return new ODMGRuntimeParseException(pString, pArg1, pArg2);
	}
	
	public RuntimeException syncChangeNotAllowed()
	{
		return new POETRuntimeException(
			cp() + ": Synchronization is not allowed to change now");
	}

		
	public RuntimeException transactionAborted() {
		return new TransactionAbortedException(cp());
	}

	
	public RuntimeException transactionConflict(Object obj) {
		return new TransactionConflictException(cp() + "Object conflicts with other PersistenceManager: " + obj);
	}
	

	/**
	 * The text says nested transactions are disabled; this method only builds the exception and
	 * does not test that setting.
	 */
	public RuntimeException transactionNested() {
		return new POETRuntimeException(cp() + "Transaction is already running and nested transactions are disabled");
	}
	

	public RuntimeException typeMismatch(String pString, Exception pe) {
		if (pe == null)
			return new TypeMismatchException(cp() + pString);
		else
			return new TypeMismatchException(cp() + pString, pe);
	}
	
	
	public RuntimeException typeMismatch(String pString, Exception pe, NativeErrorInfo ni) {
		return new TypeMismatchException(cp() + pString, pe, createODMGNativeErrorInfo(ni));
	}		

		
	public RuntimeException unaccessibleObject(String pString, Object obj) {
		return new POETRuntimeException(cp() + "Unaccessible Object: " + pString);
	}	

		
	public RuntimeException unsupported(String pString) {
		return new POETRuntimeException(cp() + ": not supported: "+ pString);
	}
	
	
	/**
	 * Reports the class by its fully qualified name; a null class throws NullPointerException at
	 * getName().
	 */
	public RuntimeException unsupportedType(Class c) {
		return unsupportedType(c.getName());
	}		
	
	
	public RuntimeException unsupportedType(String s) {
		return new POETRuntimeException(
			cp() + ": unsupported type: " + s);
	}

		
	/**
	 * Returns an ODMGWarning as the RuntimeException result, with the same cp() prefix as the
	 * error factories.
	 */
	public RuntimeException warning(String pString) {
		return new ODMGWarning(cp() + pString);
	}	
	
	
	/**
	 * The native chain is converted by createODMGNativeErrorInfo, so a null ni attaches null.
	 */
	public RuntimeException warning(String pString, NativeErrorInfo ni) {
		return new ODMGWarning(cp() + pString, createODMGNativeErrorInfo(ni));
	}
}
