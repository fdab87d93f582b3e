/*
 * Describes a base class or interface link error with reason code 4. The constructor searches the
 * class's base-class Inheritance first and then its interfaces for a meta class with the given
 * name. A match stores that meta class; otherwise the plain name is stored, and getBaseClassName
 * returns whichever one was set.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Inheritance;
import com.midaza.tools.schema.InheritanceLinkErrorDescription;
import com.midaza.tools.schema.MetaClass;

import java.util.Enumeration;

final class InheritanceLinkErrorDsc
  extends KnownLinkErrorDsc implements InheritanceLinkErrorDescription {

    private MetaClass metaClass = null;
    
    private String baseClassName = null;
    
    InheritanceLinkErrorDsc(String description,
			    MetaClass metaClass,
			    String baseClassName) {
	super(description, 4, metaClass);
	findMissingBaseClass(metaClass, baseClassName);
    }
    
    InheritanceLinkErrorDsc(String description,
			    MetaClassAdapter metaClass,
			    String baseClassName) {
	this(description, (MetaClass) metaClass.target, baseClassName);
    }
    
    /**
     * Returns false for a null inheritance or one without a meta class; on a name match it also
     * stores that meta class as a side effect.
     */
    boolean check(Inheritance inheritance, String className) {
	if (inheritance != null)
	    if (inheritance.getMetaClass() != null)
		if (className.equals(inheritance.getMetaClass().getClassName())) {
		    metaClass = inheritance.getMetaClass();
		    return true;
		}
	
	return false;
    }
    
    private void findMissingBaseClass(MetaClass metaClass, String className) {
	
	
	// search base classes
	if (check(metaClass.getBaseClassInfo(), className))
	    return;
	
	// search interfaces for missing class name
	Enumeration e = metaClass.getInterfaceInfos();
	while (e.hasMoreElements()) {
	    Inheritance inheritance = (Inheritance) e.nextElement();
	    if (check(inheritance, className))
                return;
	}
	
	// base class name not found;
	baseClassName = className;
    }

    public final String getBaseClassName() {
	if (metaClass != null)
	    return metaClass.getClassName();
	else
	    return baseClassName;
    }
    
}
