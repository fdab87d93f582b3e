/*
 * Supplies bean info for the JDO option file loader: inherited UniFileLoader properties through
 * getAdditionalBeanInfo and a 16x16 icon that is fetched from ImageProvider once and then cached.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.TopManager;

/** BeanInfo for the JDO options file loader.
 *
 */
public final class JdoFileDataLoaderBeanInfo extends SimpleBeanInfo {
    /**
     * Shared icon, filled on the first 16x16 request and reused afterwards.
     */
    private static Image icon;
    static Class class$org$openide$loaders$UniFileLoader;

    /**
     * Resolves a class by name, turning a missing class into NoClassDefFoundError.
     */
    static Class class$(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /** Inherits the bean info of UniFileLoader.
     * @return the additional bean info, or null on failure
     */
    public BeanInfo[] getAdditionalBeanInfo () {
        try {
            return new BeanInfo[] { 
                Introspector.getBeanInfo((class$org$openide$loaders$UniFileLoader != null)
					 ? class$org$openide$loaders$UniFileLoader
					 : (class$org$openide$loaders$UniFileLoader = class$("org.openide.loaders.UniFileLoader")))};
        } catch (IntrospectionException ex) {
            // With the netbeans.debug.exceptions property set the stack trace is printed,
            // otherwise the IDE is notified; either way null is returned.
            if (Boolean.getBoolean ("netbeans.debug.exceptions")) // NOI18N
                ex.printStackTrace ();
            else
                TopManager.getDefault ().notifyException (ex);
        }
        return null;
    }

    /** Get the icon */
    public Image getIcon (int type) {
      // Color and mono 16x16 requests get the same image; any other icon type gets null.
      if( (type == BeanInfo.ICON_COLOR_16x16)
	  || (type == BeanInfo.ICON_MONO_16x16))
       {
	if(icon==null)
	{
	  icon = ImageProvider.getInstance().getImage(33);
	}

         return icon;

      }
      return null;
    }

}
