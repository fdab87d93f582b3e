package com.midaza.rt.generic;

import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.util.misc.Arrays;
import com.midaza.rt.util.misc.Comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/** 
 *  A list of static functions to access or use generic objects.
 *  Do not use any of these functions when persisting strongly typed objects.
 */
public final class GenericSupport {
    
    private static boolean enableGenericObjectsForPtName = false;
    
    /** lazily loaded java.lang.Object class */
    static Class objectClass;
    
    static Class classForName(String classname) {
        try {
            // The checked exception becomes an Error, so callers need no throws clause and their
            // RuntimeException handlers do not catch it.
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static ClassMetaData classMetaData(ClassManager classManager, String className) {
        int classId;
    
        // The lookup goes from name to id, then from id to metadata. Callers treat a
        // RuntimeException from either step as missing metadata.
        classId = classManager.getClassId(className);
        return (classManager.getClassMetaData(classId));
    }
    
    /**
     *  enquire the default factory for generic objects
     *
     * @return the class name of the default factory,
     *  an anonymous value object structure
     */
    public static String defaultFactory() {
        // GenericManager loads this name by reflection, so it must match the factory class, which
        // needs a public no-argument constructor.
        return "com.midaza.rt.generic.GenericObjectFactory";
    }
    
    /**
     *  Returns a map with all persistently stored classes.
     *  The name of the class as the key to a given class description
     *  
     *  @return a map with all classes in it, or null if there are no class names
     *  @see getClassHierarchy
     */
    public static Map getAllClasses(PersistenceManager pm) {
        HashMap hash = null;
        String[] classnames;
        ClassManager classManager;
        
    
        classManager = getClassManager(pm);
        classnames = classManager.databaseClasses();
        // A null name array gives a null result. An empty array gives a map holding only
        // java.lang.Object.
        if (classnames != null) {
            String name;
            hash = new HashMap();
            name = (objectClass==null ? (objectClass=classForName("java.lang.Object")) : objectClass).getName();
            // The java.lang.Object entry is added outside the try, so a failure here propagates
            // instead of being skipped.
            hash.put(name, classMetaData(classManager, name));
            for (int i=0; i<classnames.length; i++) {
                name = classnames[i];
                // Null names and java.lang.Object itself are skipped, the latter because it is
                // already in the map.
                if (name!=null && !name.equals((objectClass==null ? (objectClass=classForName("java.lang.Object")) : objectClass).getName())) {
                    try {
                         hash.put(name, classMetaData(classManager, name));
                    } catch (RuntimeException x) {} // skip classes without metadata
                }
            }
        }
        return hash;    // return a pointer to a class name map
    }
    
    /** 
     * Build a map from base class names to their sorted subclass names
     *
     *  @param hash contains all available database classes
     *  @return hash returns the a map with all available class names and their subclasses
     */ 
    public static Map getClassHierarchy(Map hash) {
        HashMap H;
        ArrayList suballs;
        String name;
        ClassMetaData cmd;
        MetaData base;
        Iterator i;
        Object[] subclasses;    // sorted subclass names
        
        H = new HashMap();
        for (i=hash.values().iterator(); i.hasNext();) {
            cmd = (ClassMetaData)(i.next());
            base = cmd.getBaseClass();      // get base class
            // Classes without a base class add no entry. Every map value must be a ClassMetaData.
            if (base != null) {
                name = base.getName();            // name of the base class
                suballs = (ArrayList)H.get(name);
                if (suballs == null) {         // create list of sub classes
                    suballs = new ArrayList();
                    H.put(name, suballs);      // store in hash
                }
                suballs.add(cmd.getName());    // append sub class
            }
        }
    
        // for each base class name, add a sorted list of subclasses
        for (i=H.keySet().iterator(); i.hasNext();) {
            // Putting a new value for an existing key is not a structural change, so the key
            // iteration is not disturbed. Each value ends as a sorted Object[] instead of the
            // ArrayList. Example: A and B both extending X give X -> [A, B].
            name = (String)(i.next());
            suballs = (ArrayList)H.get(name);
            subclasses = suballs.toArray();
            Arrays.sort(subclasses, StringComparator.instance);
            H.put(name, subclasses);
        }
        return H;
    }


    /** 
     *  get the class manager of a persistence manager; do not call this function unless
     *  you know what you are doing
     *
     *@param  pm   persistence manager to work with
     *@return the class manager of the persistence managers PRIVATE!! clas manager
     */    
    private final static ClassManager getClassManager(PersistenceManager pm) {
        // pm must be a LocalPersistenceManager; any other class fails with ClassCastException.
        return ((LocalPersistenceManager) pm).getClassManager();
    }
    
    
        /**
         *  return the name of the class of an PersistenceCapable object.
         *  This can be either de-enhanced or generic.
         *
         *@param  obj    persistence capable object
         *@return        the class name of this persistence capable object or null
         */
        public static String getClassName(Object obj) {
            // Null gives null. Generic objects report their database class name.
            if (obj != null) {
                if (obj instanceof GenericObject) {
                    return ((GenericObject) obj).getDatabaseClass().getName();
                } else {
                    return obj.getClass().getName();
                }
            }
            else
                return null;
        }
    
    /**
     * accessor to the extend of a class
     *
     *@param  pm    persistence manager to work with
     *@param  className   name of the class
     *@param  subclasses   true if subclasses should be returned too.
     *@return the extent of objects of a given class
     */    
    public static Extent getExtent(PersistenceManager pm, String className,
                            boolean subclasses) {
        ClassManager mgr;
        LocalPersistenceManager lpm;
        
        lpm = (LocalPersistenceManager) pm;
        mgr = lpm.getClassManager();
        // Extents by class name exist only in generic mode; otherwise a retryable runtime
        // exception is thrown.
        if (mgr.isGeneric()) {
            return lpm.getExtent(className, subclasses);
        } else {
            throw lpm.exception().canRetryRuntime("Persistence manager does not work generically.");
        }
    }
    
    /**
     *  return the database class specification 
     *
     *  @param  pm   persistence manager to work with
     *  @param  className   name of the class
     *  @return the class metadata instance or null
     */
    public static ClassMetaData getGenericClass(PersistenceManager pm, String className) {
        ClassManager classManager;
        
        // Every runtime failure, including a persistence manager of the wrong type, becomes null.
        try {
            classManager = getClassManager(pm);
            return classMetaData(classManager, className);
        } catch (RuntimeException x) {
            return null;    // no metadata can be found
        }
    }

    /**
     *  enquire, if this class instance works in generic (true,if the persman
     *  uses an metadata manager) or de-enhanced mode (false = normal)
     *
     * @return true, if the persistence manager works in generic mode
     *  @see #setGeneric
     */
    public static boolean isGeneric(PersistenceManager pm) {
        return getClassManager(pm).isGeneric();
    }
    
    /**
     *  test for use of a known POET tools object, i.e. a collection or map
     *  from the package <code>com.midaza.odmg.util</code> or
     *  <code>com.midaza.odmg.util.MapOfStringToObject</code>
     *
     * @param obj  instance to check
     * @return true if this is a tool object
     */    
    public static boolean isToolObject(Object obj) {
        String       objClass;
        
        objClass = getClassName(obj);
        // A tool object needs both the package prefix and either a Collection or Map instance or
        // the named map class.
        if(objClass.startsWith("com.midaza.odmg.util.")) {
            if (obj instanceof java.util.Collection || obj instanceof java.util.Map ||
                        objClass.equals("com.midaza.odmg.util.MapOfStringToObject")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /** 
     *   test for use of application actual program (non-POET) objects. 
     *
     * @param obj  instance to check
     * @return true if this is an user object
     */
    public static boolean isUserObject(Object obj) {
        // Only generic objects count as user objects; any other class, including tool objects,
        // does not.
        return obj instanceof GenericObject;
    }
    
    /**
     *  create a new class instance with generic mechanism
     *  @param pm   persistence manager to work with
     *  @param classname  name of class
     *  @return object instance of PersistenceCapable   
     */    
    public static GenericObject newInstance(
                PersistenceManager pm, String classname) {
        int classId;
        LocalPersistenceManager lpm;
        ClassManager mgr;
        
        lpm = (LocalPersistenceManager) pm;
        mgr = lpm.getClassManager();
        
        // Creation by name is refused unless the class manager works generically.
        if (mgr.isGeneric()) {
            classId = mgr.getClassId(classname);
            return (GenericObject)mgr.newInstance(classId, null);
        } else {
            throw lpm.exception().canRetryRuntime("Persistence manager does not work generically.");
        }
    }

    /**
     *  enables the POET generic object mechanism for this persistence manager.
     *  classes are identified by name, fields by field number
     *
     * @param pmf  factory producing the persistence manager
     *  @see #isGeneric
     */    
    public static void setGeneric(PersistenceManagerFactory pmf) {
        ((LocalPersManagerFactory)pmf).setGenericObjectFactory(defaultFactory());
    }

    /**
     *  convenience function to format the current object
     *  and its field values.
     *
     * @return the string representation of the current object
     */    
    public static String toString(Object obj) {
        StringBuffer s;     
        GenericObject go;
        
        // obj must be a GenericObject. Example: an unmanaged object with fields a=1 and b=null
        // formats as NO-OID{a=1 b=null}.
        go = (GenericObject) obj;
        s = new StringBuffer(256);
        s.append(go.toString());
        s.append("{");
        s.append(go.valuesToString());
        s.append("}");
        return s.toString();
    }

    
    static final class StringComparator implements Comparator {
        
        static final StringComparator instance = new StringComparator();
        /**
        * Compares Strings
        *
        *@param  o1    first object to compare
        *@param  o2    second object to compare
        *@return a negative value, zero or a positive value as expected
        */
        public int compare(Object o1, Object o2) {
            // Both arguments must be Strings; anything else fails with ClassCastException.
            return ((String) o1).compareTo((String) o2);
        }
        /**
        * comparators are never considered equal.
        *
        *@param  obj   object to compare
        *@return always false
        */
        public boolean equals(Object obj) {
            return false;
        }
        
    }

}
