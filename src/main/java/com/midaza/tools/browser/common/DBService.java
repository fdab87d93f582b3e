/*
 * Wraps one JDO PersistenceManager for the database browser. openDB turns a path or URL into a
 * connection string, opens it through DatabaseManager and falls back to other local prefixes, then
 * loads the class metadata into a cache. The metadata getters and HierarchyIterator share that
 * cache and a lazily built hierarchy map, and both are replaced together when the dictionary is
 * re-read. commit and abort each end the current transaction and begin a new write transaction,
 * while startReadOnlyNonLocking reuses any active one. setField parses text through
 * makeObjectFrom, stores the value and notifies listeners; myPm must be set by openDB before any
 * of this works.
 */
package com.midaza.tools.browser.common;

import com.midaza.jdo.ObjectIds;
import com.midaza.jdo.Transactions;
import com.midaza.product.Product;
import com.midaza.rt.db.PersistentObject;
import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.net.URL;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.dbtoolkit.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.jdo.JDOException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

public class DBService
{

  /**
   * Built once by getReadOnlyNonLockingProps and reused for every read-only transaction.
   */
  private Properties   readOnlyNonLocking;

  private Properties   readOnly;

  /**
   * Built once by getWriteProps and reused by every startWrite.
   */
  private Properties   write;

  private PersistenceManager myPm;

  /**
   * Copy-on-write list: add and remove swap in a whole new Vector under the object lock, so
   * fireDatabaseChange can iterate a snapshot without locking.
   */
  private transient Vector databaseChangeListeners;

  /**
   * Class name to ClassMetaData; empty until retrieveClassesFromDictionary replaces it.
   */
  private transient Map  classesCache = new Hashtable();

  /**
   * Maps a class name to an Object[] of derived class names, which are keys of classesCache; null
   * means not yet built for the current cache.
   */
  private transient Map  classHierarchy;

  /**
   * These Class fields are filled lazily through classForName the first time makeObjectFrom needs
   * them.
   */
  static Class           dateClass;

  static Class           genericObjectClass;

  static Class           objectClass;

  static Class           booleanClass;

  static Class           stringClass;

  public void abort()
  {
    // Rolls back only when a transaction is active; either way a fresh write transaction is begun,
    // so the service keeps an open transaction.
    if (getPersistenceManager().currentTransaction().isActive())
      getPersistenceManager().currentTransaction().rollback();
    startWrite();
  }

  public synchronized void addDatabaseChangeListener(
      DatabaseChangeListener listener)
  {
    // Works on a copy so a delivery in progress keeps its old Vector; a duplicate listener is
    // ignored and the field is only replaced when something was added.
    Vector v = databaseChangeListeners == null ? new Vector(2)
        : (Vector) databaseChangeListeners.clone();
    if (!v.contains(listener))
    {
      v.addElement(listener);
      databaseChangeListeners = v;
    }
  }

  static Class classForName(String s)
  {
    try
    {
      // A missing class becomes an Error, so the cached Class fields can be filled inside
      // expressions without handling a checked exception.
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  
  }

  public void commit()
  {
    Transaction transaction = getPersistenceManager().currentTransaction();
    // Only an active transaction is committed; startWrite then opens a new one, so edits made
    // after a commit go into a fresh write transaction.
    if (transaction.isActive()) getPersistenceManager().currentTransaction()
        .commit();
    startWrite();
  }

  protected void fireDatabaseChange(DatabaseChangeEvent event)
  {
    if (databaseChangeListeners != null)
    {
      // The field is read once, so listeners added or removed during delivery only affect later
      // events; listeners run in registration order on the caller's thread.
      Vector targets = databaseChangeListeners;
      int cnt = targets.size();
      for (int i = 0; i < cnt; i++)
      {
        ((DatabaseChangeListener) targets.elementAt(i)).databaseChange(event);
      }
    }
  }

  public Iterator getAllClassMetaData()
  {
    // Empty until the dictionary has been read, because the cache starts as an empty map.
    return classesCache.values().iterator();
  }

  
  public ClassMetaData getClassMetaData(String classname)
  {
    // Null for an unknown name or before the dictionary is loaded.
    return (ClassMetaData) classesCache.get(classname);
  }

  public String getConnectionURL()
  {
    return myPm.getPersistenceManagerFactory().getConnectionURL();
  }

  public Iterator getDerivedClassesOf(ClassMetaData cmd)
  {
    // Built from the cache at the first call after it was loaded, and reused afterwards.
    if (null == classHierarchy)
      classHierarchy = GenericSupport.getClassHierarchy(classesCache);

    // Only names stored under cmd's name in the hierarchy map are returned, each looked up in the
    // cache; a class with no entry gives an empty iterator.
    return new HierarchyIterator(cmd.getName());
  }

  public static ClassMetaData getGenericClass(Object obj, PersistenceManager pm)
  {
    // Generic objects carry their own metadata; other persistent objects are looked up by their
    // Java class name; anything else gives null.
    if (obj instanceof GenericObject) return ((GenericObject) obj)
        .getDatabaseClass();
    else if (obj instanceof PersistentObject) return GenericSupport
        .getGenericClass(pm, obj.getClass().getName());
    return null;
  }

  public static Object getObjectId(Object obj, PersistenceManager pm)
  {
    // Null for null input and for objects that are not PersistenceCapable.
    if (obj == null || pm == null) return null;
    if (obj instanceof PersistenceCapable) return pm.getObjectId(obj);
    else
      return null;
  }

  public PersistenceManager getPersistenceManager()
  {
    return myPm;
  }

  Properties getReadOnlyNonLockingProps()
  {
    // With lock modes, reads take no lock; otherwise, with configurable isolation, isolationLevel
    // is set to "1"; with neither, only readOnly and shareThread are set.
    if (readOnlyNonLocking == null)
    {
      readOnlyNonLocking = new Properties();
      readOnlyNonLocking.put("readOnly", "true");
      readOnlyNonLocking.put("shareThread", "true");
      if (Product.get().hasLockModes())
      {
        readOnlyNonLocking.put("readLockMode", "NONE");
      }
      else if (Product.get().configurableIsolationLevels())
      {
        readOnlyNonLocking.put("isolationLevel", "1");
      }
    }
    return readOnlyNonLocking;
  }

  

 
  public Transaction getTransaction()
  {
    return getPersistenceManager().currentTransaction();
  }

  Properties getWriteProps()
  {
    if (write == null)
    {
      // Same lazy pattern as the read-only set, adding the WRITEvWRITE write lock mode when lock
      // modes exist.
      write = new Properties();
      write.put("readOnly", "false");
      write.put("shareThread", "true");
      if (Product.get().hasLockModes())
      {
        write.put("readLockMode", "NONE");
        write.put("writeLockMode", "WRITEvWRITE");
      }
      else if (Product.get().configurableIsolationLevels())
      {
        write.put("isolationLevel", "1");
      }
    }
    return write;
  }

  
  public Object lookup(String type)
  {
    return null;
  }

  /**
   * Converts cell text into an instance of the named type: dates go through CellFormatter,
   * GenericObject or Object types are read as object ids and resolved, and any other type is built
   * with its public String constructor. Every failure leaves as an IllegalArgumentException with a
   * readable message.
   */
  private final Object makeObjectFrom(String valueType, String value)
      throws IllegalArgumentException
  {
    Object result = null;
    
    try
    {
      if (valueType.equals("java.util.Date"))
        result = CellFormatter.get().parseString(
            dateClass != null ? dateClass : (dateClass = classForName("java.util.Date")), value);
      else if (valueType
          .equals((genericObjectClass != null ? genericObjectClass
              : (genericObjectClass = classForName("com.midaza.rt.generic.GenericObject")))
              .getName())
          || valueType.equals((objectClass != null ? objectClass
              : (objectClass = classForName("java.lang.Object"))).getName()))
      {
        Object id = null;
        // Empty text or "null" leaves result null, so setField clears the field.
        if (value.length() == 0 || value.equals("null"))
          id = null;
        else
        {
          try
          {
            // A malformed id string surfaces as a RuntimeException and is reported with the text
            // that was entered.
            id = ObjectIds.makeObjectId(value);
          }
          catch (RuntimeException e)
          {
            throw new IllegalArgumentException(value+" is no valid ObjectId");
          }
          // Validating lookup, so an id with no stored object throws here and ends in the generic
          // catch below.
          result = getPersistenceManager().getObjectById(id, true);
        }
        
      }
      else
      {
        Class target = Class.forName(valueType);
        if (target.equals(booleanClass != null ? booleanClass
            : (booleanClass = classForName("java.lang.Boolean"))))
        {
          // Boolean(String) yields false for any text other than "true", so "yes" is rejected here
          // rather than silently becoming false.
          if (!value.equalsIgnoreCase("true")
              && !value.equalsIgnoreCase("false"))
            throw new IllegalArgumentException("Wrong value \"" + value
                + "\" for type boolean.");
        }
        // For example "java.lang.Integer" with "42" gives Integer 42; a type without a public
        // String constructor throws NoSuchMethodException, caught below.
        Constructor constructor = target
            .getConstructor(new Class[] { stringClass != null ? stringClass
                : (stringClass = classForName("java.lang.String")) });
        result = constructor.newInstance(new Object[] { value });
      }
    }
    catch (ParseException e)
    {
      // The message tells the user which date pattern CellFormatter expects.
      throw new IllegalArgumentException(e.getMessage() + "\n"
          + "Please use the form: "
          + CellFormatter.get().getDatePattern());
    }
    catch (InvocationTargetException e)
    {
      // For example Integer with "4x2" throws NumberFormatException inside the constructor and is
      // reported as "Cannot convert 4x2 into java.lang.Integer".
      if (e.getTargetException() instanceof NumberFormatException) 
        throw new IllegalArgumentException("Cannot convert "+value+" into "+valueType);
      throw new IllegalArgumentException(e.getMessage());
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
    
    return result;
  }

  public void openDB(String urlString) throws MalformedURLException
  {
    // an existing path is opened as a local database through the fastobjects protocol,
    // anything else is taken as a URL
    URL url = null;
    String connectionString;
    
    File f = new File(urlString);
    if (f.exists())
    { // if Path
      // If canonicalising fails the path is used as typed.
      try
      {
        // resolve symbolic links, ".." etc.
        urlString = f.getCanonicalPath();
      }
      catch (IOException e)
      {
      }
      connectionString = "fastobjects://LOCAL/" + urlString;
      url = new URL(connectionString);
    }
    else
    { // else URL
      url = new URL(urlString);
      String path = url.getPath();
      f = new File(path);
      try
      {
        // resolve symbolic links, ".." etc.
        path = f.getCanonicalPath();
      }
      catch (IOException e)
      {
      }
      
      // A port of 0 is passed on as -1 when the URL is rebuilt with the canonical path; protocol,
      // host and credentials are kept.
      int port = url.getPort() == 0 ? -1 : url.getPort();
      url = new URL(url.getProtocol(),
                    url.getHost(),
                    path,
                    url.getUserName(),
                    url.getPassword(),
                    port);
      connectionString = url.toString();
    }
    
    JDOUserException exception = null;
    try
    {
      myPm = DatabaseManager.get().openGeneric(connectionString).getPersistenceManager();
    }
    catch (JDOUserException jdoException)
    {
      // The fallback is chosen by the error text. If neither local engine was found, the URL's
      // path is retried with the j2 and then the e7 prefix. If no module handles the protocol, the
      // original text is retried as a LOCAL path, then with j2 and e7. Other errors, and a failing
      // last e7 attempt, propagate.
      String exceptionString = jdoException.getMessage();
      if (exceptionString.startsWith("Neither FastObjects e7/t7 nor FastObjects j2"))
      {
        try
        {
          String tempURLString = "j2://LOCAL/" + url.getPath();
          // try j2
          myPm = DatabaseManager.get().openGeneric(tempURLString).getPersistenceManager();
        }
        catch (JDOUserException je)
        {
          // exception, try e7
          String tempURLString = "e7://LOCAL/" + url.getPath();
          myPm = DatabaseManager.get().openGeneric(tempURLString) .getPersistenceManager();
        }
      }
      else if (exceptionString.startsWith("no module for protocol"))
      {        
        try
        {
          String tempURLString = "fastobjects://LOCAL/" + urlString;
          // try fastobjects local
          myPm = DatabaseManager.get().openGeneric(tempURLString).getPersistenceManager();
        }
        catch (JDOUserException je)
        {
          if (je.getMessage().startsWith("Neither FastObjects e7/t7 nor FastObjects j2"))
          {
            try
            {
              String tempURLString = "j2://LOCAL/" + urlString;
              // try j2
              myPm = DatabaseManager.get().openGeneric(tempURLString)
                  .getPersistenceManager();
            }
            catch (Exception e)
            {
              // exception, try e7
              String tempURLString = "e7://LOCAL/" + urlString;
              myPm = DatabaseManager.get().openGeneric(tempURLString)
                  .getPersistenceManager();
            }
          }
          else
            throw je;
        }
      }
      else 
        throw jdoException;
      
    }
    
    // Only reached once some attempt produced a manager; loads the metadata of the newly opened
    // database.
    retrieveClassesFromDictionary();
  }

  public synchronized void removeDatabaseChangeListener(
      DatabaseChangeListener listener)
  {
    // Same copy-on-write as adding; an unregistered listener leaves the list untouched.
    if (databaseChangeListeners != null
        && databaseChangeListeners.contains(listener))
    {
      Vector v = (Vector) databaseChangeListeners.clone();
      v.removeElement(listener);
      databaseChangeListeners = v;
    }
  }

  public void retrieveClassesFromDictionary()
  {
    // The hierarchy is dropped with the old cache so that the next getDerivedClassesOf rebuilds it
    // from the new classes.
    classesCache = GenericSupport.getAllClasses(myPm);
    classHierarchy = null;
  }

  /**
   * The type is taken from the current value's runtime class, or from field metadata when the
   * field is null. If both values are null or equal, it returns without writing or firing, so
   * listeners only see real modifications: a field holding Integer 5 edited to "5" produces no
   * event.
   */
  public void setField(GenericObject object, int field, String value)
      throws IllegalArgumentException
  {

    Object newValue=null;
    String valueType = null;
    if (object.getField(field) != null)
    {
      valueType = object.getField(field).getClass().getName();
    }
    else
    {
      valueType = object.getDatabaseClass().getFieldMetaData(field).getTypeMetaData().getName();
      System.out.println (valueType);
    }

   newValue=makeObjectFrom(valueType, value);
 
    Object oldval = object.getField(field);
    if (oldval == null)
    {
      if (newValue == null)
        return;
    }
    else if (oldval.equals(newValue))
      return;

    object.setField(field, newValue);
    fireDatabaseChange(new DatabaseChangeEvent(
                                               getPersistenceManager(),
                                               DatabaseChangeEvent.OBJECT_MODIFIED,
                                               object, field));
  }

  public Transaction startReadOnlyNonLocking()
  {
    Transaction transaction = getPersistenceManager().currentTransaction();
    // An active transaction is returned as it is, whatever its properties, so a write transaction
    // opened by commit or abort stays in effect.
    if (transaction != null && transaction.isActive())
    {
      return transaction;
    }
    Transactions.setProperties(transaction, getReadOnlyNonLockingProps());
    transaction.begin();
    return transaction;
  }

  public void startWrite()
  {
    // Does not check isActive; callers end the current transaction first, as commit and abort do.
    Transaction transaction = getPersistenceManager().currentTransaction();
    Transactions.setProperties(transaction, getWriteProps());
    transaction.begin();
  }

  public static Exception stripException(JDOException exc)
  {

    // Only the first nested throwable is unwrapped, and only when it is an Exception; otherwise
    // the JDO exception itself is returned.
    Object[] nestedExcs = exc.getNestedExceptions();
    if (nestedExcs != null && nestedExcs.length > 0
        && nestedExcs[0] instanceof Exception) return (Exception) nestedExcs[0];
    return exc;
  }

  /**
   * Walks the derived-name array taken at construction and maps each name back to metadata through
   * the current cache.
   */
  final class HierarchyIterator implements Iterator
  {
    int pos = 0;

    Object[] derived;

    HierarchyIterator(String name)
    {
      // Relies on getDerivedClassesOf having built classHierarchy; a name with no entry leaves
      // derived null, so hasNext is false at once.
      derived = (Object[]) classHierarchy.get(name);
    }

    public boolean hasNext()
    {
      return derived != null && pos < derived.length;
    }

    public Object next()
    {
      if (hasNext())
      {
        Object key = derived[pos];
        pos++;
        return classesCache.get(key);
      }
      else
        throw new NoSuchElementException();
    }

    public void remove()
    {
        // not supported
    }

      
  }

}
