package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Inheritance;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.lib.ClassMethods;
import com.midaza.tools.schema.lib.TypeMethods;
import com.midaza.tools.schema.peer.MetaClassPeer;
import com.midaza.tools.schema.peer.MetaMemberPeer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class peer. Base class and interfaces are only recorded in Java and reach the native class
 * through buildUpInheritance. Members, name and the abstract flag go straight to the native
 * handle.
 */
abstract class MetaClassAdapter
  extends MetaTypeAdapter implements MetaClassPeer {

    /**
     * Starts true. It is cleared when there is no base class or when an added inheritance is
     * persistent.
     */
    private boolean needPersistentBaseClass = true;
    
    private Vector interfaces = new Vector(5, 5);
    
    private String aliasName = null;
    
    private Inheritance baseClass = null;
 
    MetaClassAdapter() {}
 
    MetaClassAdapter(int asCpp) {
	super(asCpp);
    }
    
    /**
     * Copies name, alias, user-defined and abstract flag from the target; setUserDefined ignores
     * its argument.
     */
    MetaClassAdapter(MetaClass target, int asCpp) throws SchemaException {
	super(target, asCpp);
	setClassName(TARGET().getClassName());
	setAlias(TARGET().getAlias());
	setUserDefined(TARGET().isUserDefined());
	setAbstract(TARGET().isAbstract());
    }
    
    private final MetaClass TARGET() { return (MetaClass) target; }
   
    /*
     * private method that adds inheritance information to this class if not null
     */
    private final void addInheritance(Inheritance inheritance, boolean isBaseClass) throws SchemaException {
	
	/* if check for internal purpose only: baseClass can be null */
	if ((inheritance == null) && !isBaseClass)
	    throw new IllegalArgumentException();

	
	String baseClassName;
	boolean persistentInheritance, virtualInheritance;
	// Subclasses that know the root class themselves override inheritsFromPtObject to return
	// false.
	boolean isDerivedFromPtObject = inheritsFromPtObject();
	
	if (inheritance != null) {
	    MetaClassAdapter baseClassPeer = 
	      (MetaClassAdapter) getPeer(inheritance.getMetaClass());
	    persistentInheritance = inheritance.isPersistentInheritance();
	    virtualInheritance = inheritance.isVirtualInheritance();
	    // A base class from another schema is named by its qualified name; within the same schema
	    // the plain internal name is used.
	    if (baseClassPeer.getSchema() != getSchema())
		baseClassName = baseClassPeer.getQualifiedInternalTypeName();
	    else
		baseClassName = baseClassPeer.getInternalTypeName();
	    // An explicit inheritance is always registered natively, whatever inheritsFromPtObject
	    // returns.
	    isDerivedFromPtObject = true;
	}
	else {
	    // implied default class PtObject
	    baseClassName = "PtObject";
	    // neither persistent nor virtual inheritance
	    persistentInheritance = false;
	    virtualInheritance = false;
	    // if base type is null, then assume only the missing type
	    // PtObject, preventing the forced derivation
	    needPersistentBaseClass = false;
	}
	
	// Without a base class, PtObject is added only when inheritsFromPtObject() is true.
	if (isDerivedFromPtObject)
	    ClassMethods.addBaseClass(THIS(), baseClassName, persistentInheritance, virtualInheritance);
	
	// assume that the base class forces the class to be persistent
	// assume that a persistent class must be derived from PtObject
	if (persistentInheritance && needPersistentBaseClass)
	    needPersistentBaseClass = false;
	
    }
    
    /*
     * add an interface definition to the MetaClass definition
     */
    public final void addInterface(Inheritance inheritance) throws SchemaException {
	// Only recorded here. A null entry makes buildUpInheritance throw IllegalArgumentException.
	interfaces.addElement(inheritance);
    }
   
    /*
     * add a MetaMember to the MetaClass definition
     */
    public final void addMetaMember(MetaMemberPeer member) throws SchemaException {
	// member must be a MetaMemberAdapter with a native handle.
	ClassMethods.addMember(THIS(), ((MetaMemberAdapter) member).THIS());
    }
    
    /*
     * build up inheritance of this class
     * PoET supports only base classes and interfaces.
     */
    final void buildUpInheritance() throws SchemaException {
	// Base class first, then interfaces in insertion order. Each call repeats the native
	// addBaseClass calls.
	addInheritance(baseClass, true);
	Enumeration e = interfaces.elements();
	while (e.hasMoreElements()) {
	    Inheritance inheritance = (Inheritance) e.nextElement();
	    addInheritance(inheritance, false);
	}
    }
    
    /*
     * return the alias name of this class
     */
    public final String getAlias() {
	// The default initAlias does nothing, so it runs again on every call while aliasName stays
	// null.
	if (aliasName == null)
	    initAlias(); // may call setAlias() to setup alias name
	return aliasName;
    }
    
    /*
     * return a base class of this MetaClass definition
     * PoET supports only one base class.
     */
    public final Inheritance getBaseClass() {
	// Lazily read from native index 0 as persistent, non-virtual inheritance. A zero id leaves the
	// cache null, so the lookup repeats on the next call.
	if (baseClass == null) {
	    boolean persistentInheritance = true;
	    boolean virtualInheritance = false;
	    int baseClassId = ClassMethods.getBaseClass(THIS(), 0);
	    baseClass = null;
	    if (baseClassId != 0) {
		MetaClassAdapter baseClassPeer = 
		  (MetaClassAdapter) MetaTypeAdapterFactory.getMetaTypeAdapter(
		  SchemaAdapterFactory.getSchemaAdapter(TypeMethods.getSchema(baseClassId)),
		  baseClassId);
		baseClass = new Inheritance((MetaClass) baseClassPeer.target,
					 persistentInheritance, virtualInheritance);
	    }
	}
	// A clone is returned rather than the cached object.
	if (baseClass != null)
	    return (Inheritance) baseClass.clone();
	else
	    return null;
    }
   
    /*
     * return the class name of this MetaClass definition
     */
    public final String getClassName() {
	// The class name is stored as the internal type name.
	return getInternalTypeName();
    }
    
    /*
     * return an Vector of direct derived classes of this class
     */
    public final Vector getDerivedClasses() {
	Vector derivedClasses = new Vector(5, 5);
	int derivedClassId;
	// Walks indices until the native call returns 0. Derived classes can live in other schemas, so
	// each one's own schema adapter is looked up.
	for (int i = 0, thisCpp = THIS();
	     (derivedClassId = ClassMethods.getDerivedClass(thisCpp, i)) != 0;
	     i++) {
		MetaClassAdapter derivedClassPeer = 
		  (MetaClassAdapter) MetaTypeAdapterFactory.getMetaTypeAdapter(
		  SchemaAdapterFactory.getSchemaAdapter(TypeMethods.getSchema(derivedClassId)),
		  derivedClassId);
		derivedClasses.addElement(derivedClassPeer.target);
	}
	return derivedClasses;
    }
    
    /*
     * return a copy of all interface definitions
     */
    public final Vector getInterfaces() {
	// the vector contains Inheritance elements only
	return (Vector) interfaces.clone();
    }
    
    /*
     * return a Vector of all MetaMembers
     */
    public final Vector getMetaMembers() {
	Vector memberVector = new Vector(10, 10);
	int memberId;
	// The list ends at the first zero member id.
	for (int i = 0, thisCpp = THIS();
	     (memberId = ClassMethods.getMember(thisCpp, i)) != 0;
	     i++) {
	    MetaMemberAdapter memberPeer = MetaMemberAdapterFactory.getMetaMemberAdapter(this, memberId);
	    memberVector.addElement(memberPeer.target);
	}
	return memberVector;
    }
    
    /*
     * return true if the class is already derived from PtObject, 
     * or the implied base class should be inserted by the 
     * high level container
     */
    final boolean getNeedPersistentBaseClass() { return needPersistentBaseClass; }
    
    /* 
     * if a derived class explicit knows about PtObject (PoET) or 
     * Persistent (ODI), then override this method and return false.
     */
    protected boolean inheritsFromPtObject() { return true; }
    
    /*
     * initialize the alias name of the MetaClass definition
     */
    protected void initAlias() {
	// initialize alias name if any
	// setAlias() might be called if alias names are supported.
    }
    
    /*
     * return the abstract flag of the MetaClass definition
     */
    public final boolean isAbstract() {
	return ClassMethods.isAbstractClass(THIS());
    }
    
    /*
     * return the user defined flag of the MetaClass definition
     */
    public final boolean isUserDefined() {
	return ClassMethods.isUserDefinedClass(THIS());
    }
    
    /*
     * remove an interface definition from the MetaClass definition
     */
    public final void removeInterface(MetaClassPeer interfaceDefinition) {
	// removal of an interface is not supported
	throw new SchemaRuntimeException("method not implemented");
    }
    
    /*
     * remove an MetaMember from the MetaClass definition
     */
    public final void removeMetaMember(MetaMemberPeer member) {
	// removal of a MetaMember is not supported
	throw new SchemaRuntimeException("method not implemented");
    }
    
    /*
     * set the abstract flag of this class
     */
    public final void setAbstract(boolean isAbstract) {
	ClassMethods.setAbstractClass(THIS(), isAbstract);
    }
    
    /*
     * set the alias name of this class
     */
    public final void setAlias(String alias) {
	aliasName = alias;
    }
    
    /*
     * set the base class of this class.
     * PoET supports only one base class
     */
    public final void setBaseClass(Inheritance baseClass) throws SchemaException {
	// The Inheritance is stored as given, not copied; native state changes only in
	// buildUpInheritance.
	if (baseClass != null)
	    this.baseClass = baseClass;
	else
	    this.baseClass = null;
    }
    
    /*
     * set the class name of this class
     */
    public final void setClassName(String className) {
	setInternalTypeName(className);
    }
    
    /*
     * set the user defined flag of this class
     */
    public final void setUserDefined(boolean userDefined) {
	// this attribute cannot be set; the call is ignored
    }
    
    public String toString() {
	// Reads the aliasName field directly, so printing never triggers initAlias.
	return super.toString() + "(" +
	       "className: " + getClassName() + ")," +
	       "(aliasName: " + aliasName + ")";
    }
    
}
