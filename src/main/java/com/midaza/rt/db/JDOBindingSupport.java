/*
 * Builds the javax.jdo exceptions for the runtime's error reports, and the JDO forms of its blobs,
 * collections and object ids. Each exception method returns its exception instead of throwing it,
 * so callers write "throw bindingSupport.x(...)". Most messages are prefixed with cp(). A cause is
 * wrapped by nested as the only nested throwable, and native error info is appended by withNative.
 * isDisconnected and isLockNotGranted test for the nested subclasses, so a method that made their
 * javax.jdo parent instead would no longer be recognized; isNoSuchObject tests for
 * JDOObjectNotFoundException, which both noSuchObject overloads make.
 */
package com.midaza.rt.db;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.event.ConversionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * The JDO binding, the global binding by default. Its exceptions are the
 * javax.jdo exceptions: JDOUserException for errors of the application
 * (runtime(), the state errors, ...), JDODataStoreException and
 * JDOFatalDataStoreException for failures of the database,
 * JDOObjectNotFoundException, JDOOptimisticVerificationException,
 * JDOUnsupportedOptionException for what is not supported,
 * JDOFatalInternalException for internal errors and JDOFatalUserException for
 * a closed persistence manager or database. Where the isX methods must tell
 * an exception apart and javax.jdo has no class of its own for it, the
 * exception is of a subclass nested here.
 * <p>
 * Blobs are com.midaza.jdo.Blob objects; the stored ODMG collections are read
 * as java.util collections; object ids are LookupObjectId objects. The
 * callbacks call the javax.jdo.InstanceCallbacks of an object.
 */
public class JDOBindingSupport extends BindingSupport
{
    /** Made by databaseNotFound. */
    public static class DatabaseNotFoundException extends JDOUserException
    {
        /**
         * The constructors of the nested classes are package-private, so only classes of this
         * package can make these exceptions.
         */
        DatabaseNotFoundException(String msg) { super(msg); }
    }

    /** Made by disconnected. */
    public static class DisconnectedException extends JDOFatalDataStoreException
    {
        /**
         * isDisconnected tests for this class, so the plain JDOFatalDataStoreException made by
         * fatalDataStore or fatalErrorException does not count as a disconnect.
         */
        DisconnectedException(String msg, Throwable[] nested) { super(msg, nested); }
    }

    /** Made by duplicateKey. */
    public static class DuplicateKeyException extends JDOUserException
    {
        private final String indexName;

        DuplicateKeyException(String msg, Throwable[] nested, Object key, String indexName)
        {
            // The key becomes the exception's failed object, which JDOException returns from
            // getFailedObject.
            super(msg, nested, key);
            // Stays null when duplicateKey is given no index name.
            this.indexName = indexName;
        }

        /**
         * The name of the index, or null if unknown. The key is the failed
         * object.
         */
        public String getIndexName()
        {
            return indexName;
        }
    }

    /** Made by lockNotGranted. */
    public static class LockNotGrantedException extends JDODataStoreException
    {
        /**
         * isLockNotGranted tests for this class; a plain JDODataStoreException from poetException
         * does not match.
         */
        LockNotGrantedException(String msg) { super(msg); }
    }

    /** Made by noAccess. */
    public static class NoAccessException extends JDOUserException
    {
        NoAccessException(String msg, Throwable[] nested) { super(msg, nested); }
    }

    /** Made by objectNameNotFound. */
    public static class ObjectNameNotFoundException extends JDOUserException
    {
        ObjectNameNotFoundException(String msg) { super(msg); }
    }

    /** Made by objectNameNotUnique. */
    public static class ObjectNameNotUniqueException extends JDOUserException
    {
        ObjectNameNotUniqueException(String msg) { super(msg); }
    }

    /** Made by objectNotPersistent. */
    public static class ObjectNotPersistentException extends JDOUserException
    {
        ObjectNotPersistentException(String msg, Object obj) { super(msg, obj); }
    }

    /** Made by queryException. */
    public static class QueryException extends JDOUserException
    {
        QueryException(String msg) { super(msg); }
    }

    /** Made by runtimeParse. */
    public static class RuntimeParseException extends JDOUserException
    {
        private final String query;
        private final int position;

        RuntimeParseException(String msg, String query, int position)
        {
            super(msg);
            // The query text and the parse position are kept apart from the message, so a caller
            // can point at the failing place without parsing the text.
            this.query = query;
            this.position = position;
        }

        public String getQuery()
        {
            return query;
        }

        /**
         * Where parsing failed.
         */
        public int getPosition()
        {
            return position;
        }
    }

    /** Made by transactionConflict. */
    public static class TransactionConflictException extends JDOUserException
    {
        TransactionConflictException(String msg, Object obj) { super(msg, obj); }
    }

    /** Made by inactiveTransaction and noActiveTransaction. */
    public static class TransactionNotInProgressException extends JDOUserException
    {
        /**
         * inactiveTransaction and both noActiveTransaction overloads make this type, so a caller
         * can catch every missing-transaction case with one catch clause.
         */
        TransactionNotInProgressException(String msg) { super(msg); }
    }

    /**
     * The nested exceptions of an exception with the given cause, or null for
     * none.
     */
    private static Throwable[] nested(Exception pe)
    {
        // A null cause gives a null array rather than an array holding null; e.g. nested(e) is
        // {e}, nested(null) is null.
        return pe == null ? null : new Throwable[] { pe };
    }

    /**
     * A native error goes into the message, as its text and description.
     */
    private static String withNative(String pString, NativeErrorInfo ni)
    {
        // E.g. "Cannot open" with info ni becomes "Cannot open [" + ni + "]", which uses the
        // info's toString; with null info the text is unchanged.
        return ni == null ? pString : pString + " [" + ni + "]";
    }

    // ------------------------------------------------------------------------
    // exceptions
    // ------------------------------------------------------------------------

    public RuntimeException canRetryRuntime(String pString)
    {
        // All three overloads make a plain JDOUserException, the class runtime() also makes, so
        // none of the isX methods can tell these exceptions apart from runtime errors.
        return new JDOUserException(cp() + pString);
    }

    public RuntimeException canRetryRuntime(String pString, Exception pe)
    {
        return new JDOUserException(cp() + pString, nested(pe));
    }

    public RuntimeException canRetryRuntime(String pString, Object p)
    {
        return new JDOUserException(cp() + pString, p);
    }

    public RuntimeException databaseNotFound(String pString)
    {
        // Neither databaseNotFound overload adds the cp() prefix.
        return new DatabaseNotFoundException(pString);
    }

    public RuntimeException databaseNotFound(String pString, NativeErrorInfo ni)
    {
        return new DatabaseNotFoundException(withNative(pString, ni));
    }

    public RuntimeException databaseWriteProtected(String pString, Exception pe)
    {
        // No cp() prefix; the cause, if any, is nested.
        return new JDOUserException(pString, nested(pe));
    }

    public RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe)
    {
        // The persistence manager does not go into the exception; only the message and the cause
        // do.
        return new DisconnectedException(cp() + pString, nested(pe));
    }

    public RuntimeException disconnected(LocalPersistenceManager pm, String pString, Exception pe,
                                         NativeErrorInfo ni)
    {
        return new DisconnectedException(cp() + withNative(pString, ni), nested(pe));
    }

    public RuntimeException duplicateKey(String pString, Object pKey, String pIndex, Exception pe)
    {
        // The key is passed on as the failed object, and the index name is kept for getIndexName.
        return new DuplicateKeyException(cp() + pString, nested(pe), pKey, pIndex);
    }

    public RuntimeException fatalDataStore(String pString, Exception pe)
    {
        // E.g. "disk full" gives cp() + ": datastore error: disk full".
        return new JDOFatalDataStoreException(cp() + ": datastore error: " + pString, nested(pe));
    }

    /**
     * The properties, if there are any, are appended to the message.
     */
    public RuntimeException fatalErrorException(String pString, Exception pe, Properties props)
    {
        // E.g. properties holding a=1 append " {a=1}", the Properties toString; null or empty
        // properties append nothing.
        String details = (props == null || props.isEmpty()) ? "" : " " + props;
        return new JDOFatalDataStoreException(cp() + pString + details, nested(pe));
    }

    public RuntimeException illegalPersistenceManager(Object obj)
    {
        return new JDOUserException(cp() + "Wrong persistence manager for " + obj, obj);
    }

    public RuntimeException illegalStateChange(LocalStateManager sm, String message)
    {
        // The text of objText(sm) comes directly before the message, so the message reads as its
        // continuation.
        return new JDOUserException(cp() + "Illegal state: " + objText(sm) + message);
    }

    public RuntimeException inactiveTransaction(String pString, String txt)
    {
        // The two texts are joined by ": ", e.g. "commit" and "closed" give cp() + "commit:
        // closed".
        return new TransactionNotInProgressException(cp() + pString + ": " + txt);
    }

    public RuntimeException internal(String pString, Exception pe)
    {
        return new JDOFatalInternalException(cp() + ": internal error: " + pString, nested(pe));
    }

    public RuntimeException lockNotGranted(LocalPersistenceManager pm, String pString, NativeErrorInfo ni)
    {
        // No cp() prefix, and the persistence manager does not go into the exception.
        return new LockNotGrantedException(withNative(pString, ni));
    }

    public RuntimeException noAccess(String pString, Exception pe, NativeErrorInfo ni)
    {
        return new NoAccessException(cp() + withNative(pString, ni), nested(pe));
    }

    public RuntimeException noActiveTransaction()
    {
        return new TransactionNotInProgressException(
            cp() + "There is no active transaction running.");
    }

    public RuntimeException noActiveTransaction(Identifiable o)
    {
        // The object id is named in the message through LookupObjectId.toString.
        return new TransactionNotInProgressException(
            cp() + "There is no active transaction running for " + LookupObjectId.toString(o));
    }

    public RuntimeException noConnection()
    {
        return new JDOUserException(cp() + "No datastore connection opened");
    }

    /**
     * The failed object is the object id.
     */
    public RuntimeException noSuchObject(Identifiable pObj)
    {
        // The failed object is a new LookupObjectId built from the block id, lval and hval in the
        // order makeObjectId also uses, so a caller gets a JDO object id and not the Identifiable
        // it passed.
        return new JDOObjectNotFoundException(
            cp() + "Object does not exist " + LookupObjectId.toString(pObj),
            new LookupObjectId(pObj._pt_getBlkId(), pObj._pt_getLVal(), pObj._pt_getHVal()));
    }

    public RuntimeException noSuchObject(String pString, Exception pe, NativeErrorInfo ni)
    {
        // This overload sets no failed object; only the message and a nested cause describe the
        // missing object.
        return new JDOObjectNotFoundException(
            cp() + "Object does not exist " + withNative(pString, ni), nested(pe));
    }

    public RuntimeException notApplicableStateChange(LocalStateManager sm, String message)
    {
        return new JDOUserException(cp() + "Not applicable state: " + objText(sm) + message);
    }

    public RuntimeException notImplemented(String pString)
    {
        // notImplemented, unsupported and unsupportedType all make JDOUnsupportedOptionException
        // and differ only in the message text.
        return new JDOUnsupportedOptionException(cp() + ": not implemented: " + pString);
    }

    public RuntimeException objectIsTransient(Object obj)
    {
        return new JDOUserException(cp() + "Object is not persistent:" + obj, obj);
    }

    public RuntimeException objectNameNotFound(String pString)
    {
        return new ObjectNameNotFoundException(pString);
    }

    public RuntimeException objectNameNotUnique(String pString)
    {
        return new ObjectNameNotUniqueException(pString);
    }

    public RuntimeException objectNotPersistent(Object obj)
    {
        // For a null object the message names no class.
        StringBuffer sb = new StringBuffer();
        sb.append("Object of non-persistence-capable class");
        // E.g. a String gives "Object of non-persistence-capable class 'java.lang.String'.", with
        // cp() in front.
        if(obj != null) sb.append(" '" + obj.getClass().getName() + "'.");
        return new ObjectNotPersistentException(cp() + sb, obj);
    }

    /**
     * Each object id becomes a nested exception whose failed object it is.
     */
    public RuntimeException optimisticVerification(String pString, ArrayList oids)
    {
        // With null or no ids the exception has no nested exceptions; e.g. two ids give one
        // exception holding two nested ones, each with its id as failed object. No cp() prefix is
        // added.
        if(oids == null || oids.isEmpty()) return new JDOOptimisticVerificationException(pString);
        Throwable[] failed = new Throwable[oids.size()];
        for(int i = 0; i < failed.length; i++) {
            failed[i] = new JDOOptimisticVerificationException(pString, oids.get(i));
        }
        return new JDOOptimisticVerificationException(pString, failed);
    }

    public RuntimeException optimisticVerification(String pString, boolean hadMulti, NativeErrorInfo ni,
                                                   LocalPersistenceManager pm)
    {
        // Only the message and the native error info go into the exception.
        return new JDOOptimisticVerificationException(withNative(pString, ni));
    }

    /**
     * Unlike most messages here, this one has no cp() prefix.
     */
    public RuntimeException pmIsClosed()
    {
        return new JDOFatalUserException("PersistenceManager is closed");
    }

    public RuntimeException poetException(String pString)
    {
        // The poetException overloads make the non-fatal JDODataStoreException, without the cp()
        // prefix, unlike fatalDataStore.
        return new JDODataStoreException(pString);
    }

    public RuntimeException poetException(String pString, Exception pe)
    {
        return new JDODataStoreException(pString, nested(pe));
    }

    public RuntimeException poetException(String pString, Exception pe, NativeErrorInfo ni)
    {
        return new JDODataStoreException(withNative(pString, ni), nested(pe));
    }

    public RuntimeException queryException(String pString)
    {
        return new QueryException(pString);
    }

    public RuntimeException queryException(String pString, NativeErrorInfo ni)
    {
        return new QueryException(withNative(pString, ni));
    }

    public RuntimeException queryException(String pString, Throwable t)
    {
        // The cause's message is appended with no separator, e.g. "Bad filter: " and "x" give "Bad
        // filter: x"; a null message appends "null". The cause itself is not nested.
        return new QueryException(pString + t.getMessage());
    }

    public RuntimeException runtime(String pString)
    {
        return new JDOUserException(cp() + pString);
    }

    public RuntimeException runtime(String pString, Exception pe)
    {
        return new JDOUserException(cp() + pString, nested(pe));
    }

    public RuntimeException runtime(String pString, Exception pe, NativeErrorInfo ni)
    {
        return new JDOUserException(cp() + withNative(pString, ni), nested(pe));
    }

    public RuntimeException runtimeParse(String pString, String query, int pos)
    {
        // Only the message gets the cp() prefix; the query and position are kept as given.
        return new RuntimeParseException(cp() + pString, query, pos);
    }

    public RuntimeException syncChangeNotAllowed()
    {
        return new JDOUserException(cp() + ": Synchronization is not allowed to change now");
    }

    public RuntimeException transactionConflict(Object obj)
    {
        return new TransactionConflictException(
            cp() + "Object conflicts with other PersistenceManager: " + obj, obj);
    }

    public RuntimeException transactionNested()
    {
        return new JDOUserException(
            cp() + "Transaction is already running and nested transactions are disabled");
    }

    public RuntimeException unaccessibleObject(String pString, Object obj)
    {
        return new JDOUserException(cp() + "Unaccessible Object: " + pString, obj);
    }

    public RuntimeException unsupported(String pString)
    {
        return new JDOUnsupportedOptionException(cp() + ": not supported: " + pString);
    }

    public RuntimeException unsupportedType(String s)
    {
        return new JDOUnsupportedOptionException(cp() + ": unsupported type: " + s);
    }

    public RuntimeException warning(String pString)
    {
        // A warning becomes the same JDOUserException that runtime() makes.
        return new JDOUserException(cp() + pString);
    }

    // ------------------------------------------------------------------------
    // telling exceptions apart
    // ------------------------------------------------------------------------

    public boolean isDisconnected(RuntimeException e)
    {
        return e instanceof DisconnectedException;
    }

    public boolean isLockNotGranted(RuntimeException e)
    {
        return e instanceof LockNotGrantedException;
    }

    public boolean isNoSuchObject(RuntimeException e)
    {
        // Both noSuchObject overloads make this type, so either kind of missing-object report
        // matches.
        return e instanceof JDOObjectNotFoundException;
    }

    // ------------------------------------------------------------------------
    // the binding's objects
    // ------------------------------------------------------------------------

    public boolean isOdmg()
    {
        // The collections made below are java.util collections, not ODMG ones.
        return false;
    }

    /**
     * Throws ClassCastException if the object is not an AbstractBlob.
     */
    public void deleteBlob(Object bObj)
    {
        // The cast comes first, so anything but an AbstractBlob fails with ClassCastException
        // before the transient check.
        AbstractBlob b = (AbstractBlob)bObj;
        // A blob without an implementation is transient and cannot be deleted.
        if(b._pt_getImplementation() == null) {
            throw runtime("Cannot delete Blob because it is transient");
        }
        // Only an implementation whose flag is 1 is deleted.
        if(b._pt_getImplementation().getFlag() == 1) {
            b.delete();
        }
    }

    /**
     * Throws ClassCastException for anything but an AbstractBlob; returns
     * null for a transient blob.
     */
    public LocalBlob getBlobImp(Object bObj)
    {
        return ((AbstractBlob)bObj)._pt_getImplementation();
    }

    public boolean isBlob(Object obj)
    {
        return obj instanceof AbstractBlob;
    }

    public Object makeBlob(BlobAdapter ba)
    {
        // The adapter must be a LocalBlob, or the cast throws ClassCastException.
        return Blob._pt_make((LocalBlob)ba);
    }

    public Object[] makeBlobArray(int len)
    {
        // The array's type is Blob[], so storing any object that is not a Blob throws
        // ArrayStoreException.
        return new Blob[len];
    }

    /**
     * A transient blob has no implementation, so this fails on it.
     */
    public Object makeBlobCopy(Object bObj, boolean isManaged, LocalStateManager lsm)
    {
        AbstractBlob b = (AbstractBlob)bObj;
        // The implementation is duplicated for the state manager first, and the copy is built
        // around that duplicate.
        return b.makeCopy(b._pt_getImplementation().duplicate(lsm, isManaged), isManaged);
    }

    /**
     * Storages are not supported by the JDO binding.
     */
    public Object makeStorage(BlobAdapter ba)
    {
        throw unsupported("Storage");
    }

    /**
     * Storages are not supported by the JDO binding.
     */
    public Object[] makeStorageArray(int len)
    {
        throw unsupported("Storage");
    }

    public List makeArrayOfObject(Object os[])
    {
        // Copying the Arrays.asList view into a new ArrayList makes the result growable and
        // detached from the array; the same holds for the bag and list below.
        return new ArrayList(Arrays.asList(os));
    }

    public Collection makeBagOfObject(Object os[])
    {
        return new ArrayList(Arrays.asList(os));
    }

    public List makeListOfObject(Object os[])
    {
        return new ArrayList(Arrays.asList(os));
    }

    public Set makeSetOfObject(Object os[])
    {
        // The HashSet drops elements that are equal; e.g. {a, a, b} gives a set of two.
        return new HashSet(Arrays.asList(os));
    }

    public Object makeObjectId(Referencable ref)
    {
        // Same argument order as the id that noSuchObject(Identifiable) makes: block id, lval,
        // hval.
        return new LookupObjectId(ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal());
    }

    // ------------------------------------------------------------------------
    // callbacks
    // ------------------------------------------------------------------------

    /**
     * JDO objects are not told of conversions.
     */
    public void converted(ConversionEvent pe)
    {
    }

    public void postLoad(PersistenceCapable p)
    {
        // This and the other callbacks do nothing for objects that do not implement
        // InstanceCallbacks.
        if(p instanceof InstanceCallbacks) ((InstanceCallbacks)p).jdoPostLoad();
    }

    public void preClear(PersistenceCapable pc)
    {
        if(pc instanceof InstanceCallbacks) ((InstanceCallbacks)pc).jdoPreClear();
    }

    public void preDelete(PersistenceCapable p)
    {
        if(p instanceof InstanceCallbacks) ((InstanceCallbacks)p).jdoPreDelete();
    }

    public void preStore(PersistenceCapable p)
    {
        if(p instanceof InstanceCallbacks) ((InstanceCallbacks)p).jdoPreStore();
    }

    /**
     * The JDO binding takes no action when a reconnect succeeds.
     */
    public void reconnectSucceeded(LocalPersManagerFactory pmf)
    {
    }
}
