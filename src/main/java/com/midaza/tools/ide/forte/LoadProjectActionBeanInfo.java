/*
 * Describes LoadProjectAction to bean introspection: the inherited CallableSystemAction bean info,
 * a fixed display name, and a single expert, bound "debug" property whose labels come from a
 * bundle loaded when the class initializes.
 */
package com.midaza.tools.ide.forte;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

import org.openide.util.NbBundle;

/** Beaninfo class for LoadProjectAction, adding a
 * BeanDescriptor and PropertyDescriptors to be different from the default
 * CallableSystemAction beaninfo stuff.
 *
 */
public class LoadProjectActionBeanInfo extends SimpleBeanInfo {

    /**
     * Each cache holds the Class resolved by class$ on first use; null means not resolved yet.
     */
    static Class class$com$poet$tools$ide$forte$LoadProjectActionBeanInfo;
    static Class class$com$poet$tools$ide$forte$LoadProjectAction;
    static Class class$org$openide$util$actions$CallableSystemAction;

    /**
     * Resolves a class by name, turning a missing class into NoClassDefFoundError.
     */
    static Class class$(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * The bundle loads during class initialization, so a missing bundle makes the class fail to
     * initialize and getPropertyDescriptors is never reached.
     */
    private static ResourceBundle bundle = NbBundle.getBundle
        ( (class$com$poet$tools$ide$forte$LoadProjectActionBeanInfo != null)
        ? class$com$poet$tools$ide$forte$LoadProjectActionBeanInfo
	: (class$com$poet$tools$ide$forte$LoadProjectActionBeanInfo = class$("com.midaza.tools.ide.forte.LoadProjectActionBeanInfo")));

    /**
     * On IntrospectionException the stack trace is printed only when netbeans.debug.exceptions is
     * set, and null is returned with no IDE notification.
     */
    public BeanInfo[] getAdditionalBeanInfo () { //Return super so the inherited bean info is retained.
        try {
            return new BeanInfo[] { Introspector.getBeanInfo(
                (class$org$openide$util$actions$CallableSystemAction != null)
	        ? class$org$openide$util$actions$CallableSystemAction
	        : (class$org$openide$util$actions$CallableSystemAction = class$("org.openide.util.actions.CallableSystemAction"))) };
        } catch (IntrospectionException ex) {
            if (Boolean.getBoolean ("netbeans.debug.exceptions")) // NOI18N
                ex.printStackTrace ();
            return null;
        }
    }
    
    public BeanDescriptor getBeanDescriptor() {
        
        BeanDescriptor retval = new BeanDescriptor(
            (class$com$poet$tools$ide$forte$LoadProjectAction != null)
	    ? class$com$poet$tools$ide$forte$LoadProjectAction
	    : (class$com$poet$tools$ide$forte$LoadProjectAction = class$("com.midaza.tools.ide.forte.LoadProjectAction")));

        // The display name is a fixed string, not a bundle entry.
        retval.setDisplayName("Import FastObjects Examples" );

        return retval;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
        
            // The descriptor requires LoadProjectAction to have the standard getter and setter for
            // "debug"; if they are missing the IntrospectionException leads to null, and the
            // Introspector then falls back to reflection.
            PropertyDescriptor debug = new PropertyDescriptor( "debug",
                (class$com$poet$tools$ide$forte$LoadProjectAction != null)
		? class$com$poet$tools$ide$forte$LoadProjectAction
		: (class$com$poet$tools$ide$forte$LoadProjectAction = class$("com.midaza.tools.ide.forte.LoadProjectAction")));

            // Bound means listeners receive change events; expert keeps the property out of the
            // normal view of property sheets.
            debug.setBound( true );
            debug.setDisplayName( bundle.getString( "PROP_debug" ) );
            debug.setShortDescription( bundle.getString( "HINT_debug" ) );
            debug.setExpert( true );
            return new PropertyDescriptor[] {
                debug
            };
        } catch (IntrospectionException ie) {
            if (Boolean.getBoolean ("netbeans.debug.exceptions")) // NOI18N
                ie.printStackTrace ();
            return null;
            
        }
   }
}
