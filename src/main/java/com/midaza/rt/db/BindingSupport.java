package com.midaza.rt.db;

import com.midaza.jdo.event.ConversionEvent;
import com.midaza.jdo.event.ConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.spi.PersistenceCapable;

/**
 * What differs between the APIs the runtime serves (JDO, ODMG): the
 * exceptions it throws, the objects it hands out for blobs, collections,
 * names and object ids, and the callbacks it makes on persistent objects.
 * <p>
 * One binding is global ({@link #getBindingSupport()}): the JDO binding
 * unless another one was set with {@link #setBindingSupportGlobal(BindingSupport)}
 * (e.g. by com.midaza.odmg.misc.ODMGBindingSupport.enable()). A factory takes
 * the global binding when it is created and keeps it.
 * <p>
 * The exception methods return the exception rather than throw it, so callers
 * write <code>throw bindingSupport().runtime("...")</code>. The message of
 * an exception is {@link #cp()} followed by the text given, so callers can
 * test the beginning of a message. The isX methods tell whether an exception
 * is one that the method X made.
 */
public abstract class BindingSupport
{
    private static BindingSupport global = new JDOBindingSupport();

    /**
     * The global binding.
     */
    public static BindingSupport getBindingSupport()
    {
        return global;
    }

    /**
     * Makes the given binding the global one; factories created afterwards
     * use it.
     */
    public static void setBindingSupportGlobal(BindingSupport bindingSupport)
    {
        global = bindingSupport;
    }

    /**
     * The prefix of every message; empty.
     */
    public String cp()
    {
        return "";
    }

    /**
     * The name of the index a native duplicate key error is about: the
     * description of the error.
     */
    public String getIndexName(NativeErrorInfo ni)
    {
        return ni.getDesc();
    }

    /**
     * Names the object of a state manager for a message, e.g.
     * "object (0:0-42) of class com.acme.Person: "; empty for null.
     */
    public String objText(LocalStateManager sm)
    {
        if(sm == null) return "";
        PersistenceCapable pc = sm.getPersistenceCapable();
        return "object " + LookupObjectId.toString(sm)
            + (pc == null ? "" : " of class " + pc.getClass().getName()) + ": ";
    }

    // ------------------------------------------------------------------------
    // exceptions
    // ------------------------------------------------------------------------

    public abstract RuntimeException canRetryRuntime(String pString);

    public abstract RuntimeException canRetryRuntime(String pString, Exception pe);

    /**
     * @param p the object the failure is about
     */
    public abstract RuntimeException canRetryRuntime(String pString, Object p);

    public abstract RuntimeException databaseNotFound(String pString);

    public abstract RuntimeException databaseNotFound(String pString, NativeErrorInfo ni);

    public abstract RuntimeException databaseWriteProtected(String pString, Exception pe);

    public abstract RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe);

    public abstract RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe,
                                                  NativeErrorInfo ni);

    public abstract RuntimeException duplicateKey(String pString, Object pKey, String pIndex, Exception pe);

    public abstract RuntimeException fatalDataStore(String pString, Exception pe);

    /**
     * @param props details of the error, e.g. the name of the index
     */
    public abstract RuntimeException fatalErrorException(String pString, Exception pe, Properties props);

    /**
     * The object is managed by another persistence manager (or by none, for
     * null).
     */
    public abstract RuntimeException illegalPersistenceManager(Object obj);

    /**
     * The object's state does not allow the operation, given as message.
     */
    public abstract RuntimeException illegalStateChange(LocalStateManager sm, String message);

    public abstract RuntimeException inactiveTransaction(String pString, String txt);

    public abstract RuntimeException internal(String pString, Exception pe);

    public abstract RuntimeException lockNotGranted(LocalPersistenceManager pm, String pString, NativeErrorInfo ni);

    public abstract RuntimeException noAccess(String pString, Exception pe, NativeErrorInfo ni);

    public abstract RuntimeException noActiveTransaction();

    public abstract RuntimeException noActiveTransaction(Identifiable o);

    public abstract RuntimeException noConnection();

    public abstract RuntimeException noSuchObject(Identifiable pObj);

    public abstract RuntimeException noSuchObject(String pString, Exception pe, NativeErrorInfo ni);

    /**
     * The operation, given as message, does not apply in the object's state.
     */
    public abstract RuntimeException notApplicableStateChange(LocalStateManager sm, String message);

    public abstract RuntimeException notImplemented(String pString);

    public abstract RuntimeException objectIsTransient(Object obj);

    public abstract RuntimeException objectNameNotFound(String pString);

    public abstract RuntimeException objectNameNotUnique(String pString);

    /**
     * The object is not of a persistence capable class.
     */
    public abstract RuntimeException objectNotPersistent(Object obj);

    /**
     * @param oids the ids of the objects that failed the verification
     */
    public abstract RuntimeException optimisticVerification(String pString, ArrayList oids);

    /**
     * @param hadMulti whether more than one object failed the verification
     */
    public abstract RuntimeException optimisticVerification(String pString, boolean hadMulti, NativeErrorInfo ni,
                                                            LocalPersistenceManager pm);

    public abstract RuntimeException pmIsClosed();

    /**
     * A failure of the backend that is none of the specific ones.
     */
    public abstract RuntimeException poetException(String pString);

    public abstract RuntimeException poetException(String pString, Exception pe);

    public abstract RuntimeException poetException(String pString, Exception pe, NativeErrorInfo ni);

    public abstract RuntimeException queryException(String pString);

    public abstract RuntimeException queryException(String pString, NativeErrorInfo ni);

    /**
     * The message is the text followed by the message of t, which must not be
     * null.
     */
    public abstract RuntimeException queryException(String pString, Throwable t);

    public abstract RuntimeException runtime(String pString);

    public abstract RuntimeException runtime(String pString, Exception pe);

    public abstract RuntimeException runtime(String pString, Exception pe, NativeErrorInfo ni);

    /**
     * A query could not be parsed.
     * @param query the query text
     * @param pos where parsing failed
     */
    public abstract RuntimeException runtimeParse(String pString, String query, int pos);

    /**
     * The synchronization of a transaction cannot be changed now.
     */
    public abstract RuntimeException syncChangeNotAllowed();

    /**
     * The object is used by a transaction of another persistence manager.
     */
    public abstract RuntimeException transactionConflict(Object obj);

    /**
     * A transaction was begun while one is running, and nested transactions
     * are not enabled.
     */
    public abstract RuntimeException transactionNested();

    /**
     * The transaction is read-only; returns runtime(pString).
     */
    public RuntimeException transactionIsReadonly(String pString)
    {
        return runtime(pString);
    }

    public abstract RuntimeException unaccessibleObject(String pString, Object obj);

    public abstract RuntimeException unsupported(String pString);

    public abstract RuntimeException unsupportedType(String s);

    /**
     * A warning, returned as an exception like the errors, so the caller
     * decides whether to throw it.
     */
    public abstract RuntimeException warning(String pString);

    // ------------------------------------------------------------------------
    // telling exceptions apart
    // ------------------------------------------------------------------------

    public abstract boolean isDisconnected(RuntimeException e);

    public abstract boolean isLockNotGranted(RuntimeException e);

    public abstract boolean isNoSuchObject(RuntimeException e);

    // ------------------------------------------------------------------------
    // the binding's objects
    // ------------------------------------------------------------------------

    /**
     * Whether this is the ODMG binding.
     */
    public abstract boolean isOdmg();

    /**
     * Deletes a blob of the binding from the database.
     */
    public abstract void deleteBlob(Object bObj);

    /**
     * The implementation of a blob of the binding; null for a transient blob.
     */
    public abstract LocalBlob getBlobImp(Object bObj);

    /**
     * Whether the object is a blob of the binding.
     */
    public abstract boolean isBlob(Object obj);

    /**
     * Wraps a blob implementation into a blob of the binding.
     */
    public abstract Object makeBlob(BlobAdapter ba);

    /**
     * An array for blobs of the binding.
     */
    public abstract Object[] makeBlobArray(int len);

    /**
     * A copy of a blob of the binding, with a duplicate of its
     * implementation.
     */
    public abstract Object makeBlobCopy(Object bObj, boolean isManaged, LocalStateManager lsm);

    /**
     * Wraps a storage implementation into a storage of the binding.
     */
    public abstract Object makeStorage(BlobAdapter ba);

    /**
     * An array for storages of the binding.
     */
    public abstract Object[] makeStorageArray(int len);

    /**
     * The collections read for the stored collection classes, filled with
     * the given elements.
     */
    public abstract List makeArrayOfObject(Object os[]);

    public abstract Collection makeBagOfObject(Object os[]);

    public abstract List makeListOfObject(Object os[]);

    public abstract Set makeSetOfObject(Object os[]);

    /**
     * The object id the binding hands out for an internal id.
     */
    public abstract Object makeObjectId(Referencable ref);

    // ------------------------------------------------------------------------
    // callbacks
    // ------------------------------------------------------------------------

    /**
     * Tells the object a conversion event is about (an object stored with an
     * older version of its class was read), if it listens.
     */
    public abstract void converted(ConversionEvent pe) throws ConversionException;

    /**
     * Called after the fields of an object were read.
     */
    public abstract void postLoad(PersistenceCapable p) throws ConstraintViolation;

    /**
     * Called before the fields of an object are cleared.
     */
    public abstract void preClear(PersistenceCapable pc);

    /**
     * Called before an object is deleted.
     */
    public abstract void preDelete(PersistenceCapable p) throws ConstraintViolation;

    /**
     * Called before an object is written.
     */
    public abstract void preStore(PersistenceCapable p) throws ConstraintViolation;

    /**
     * Called after the factory's database was reconnected.
     */
    public abstract void reconnectSucceeded(LocalPersManagerFactory pmf);
}
