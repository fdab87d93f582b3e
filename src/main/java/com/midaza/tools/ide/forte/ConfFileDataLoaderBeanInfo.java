package com.midaza.tools.ide.forte;

import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.openide.util.NbBundle;

/** BeanInfo for Poet configuration files node which
 * shows only the class name of the data loader and icon
 * and exports user defined property specialNames.
 */
public final class ConfFileDataLoaderBeanInfo extends SimpleBeanInfo {

    /** Icon to use. */
    private static java.awt.Image icon;

    /** Additional bean info for this bean
    * @return array of bean info descriptors.
    */
    public BeanInfo[] getAdditionalBeanInfo () {
        try {
            // Also exposes UniFileLoader's own properties, so they appear next to specialNames on
            // the property sheet.
            return new BeanInfo[] { Introspector.getBeanInfo (class$org$openide$loaders$UniFileLoader != null ? class$org$openide$loaders$UniFileLoader : (class$org$openide$loaders$UniFileLoader = class$("org.openide.loaders.UniFileLoader"))) };
        } catch (IntrospectionException ie) {
            // Returns null on failure. The stack trace is printed only when the system property
            // netbeans.debug.exceptions is true.
            if (Boolean.getBoolean("netbeans.debug.exceptions")) { // NOI18N
                // only notify in debug mode
                ie.printStackTrace ();
            }
            return null;
        }
    }

    /** Method to provide the icon to be used for the loader.
    * @param type one of the icon type constants e.g. BeanInfo.ICON_COLOR_16x16
    * @return the image or null
    */
    public java.awt.Image getIcon (int type) {

        // Only 16x16 icons are provided. Any other size gets null.
        if (type == java.beans.BeanInfo.ICON_COLOR_16x16 || type == java.beans.BeanInfo.ICON_MONO_16x16) {
            // Loaded once into a static field shared by all instances. Color and mono requests get
            // the same image.
            if (icon == null) {
                icon = ImageProvider.getInstance().getImage(33);
            }
            return icon;
        }
        return null;
    }

    /** Define properties for the loader.
    * @return the property descriptors
    */
    public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // "specialNames" must match the getSpecialNames/setSpecialNames pair on
            // ConfFileDataLoader. Otherwise the constructor throws IntrospectionException and this
            // method returns null.
            PropertyDescriptor p = new PropertyDescriptor ("specialNames", class$com$poet$tools$ide$forte$ConfFileDataLoader != null ? class$com$poet$tools$ide$forte$ConfFileDataLoader : (class$com$poet$tools$ide$forte$ConfFileDataLoader = class$("com.midaza.tools.ide.forte.ConfFileDataLoader"))); // NOI18N
            p.setDisplayName (NbBundle.getBundle (class$com$poet$tools$ide$forte$ConfFileDataLoader != null ? class$com$poet$tools$ide$forte$ConfFileDataLoader : (class$com$poet$tools$ide$forte$ConfFileDataLoader = class$("com.midaza.tools.ide.forte.ConfFileDataLoader"))).getString("PROP_specialNames"));
            p.setShortDescription (NbBundle.getBundle (class$com$poet$tools$ide$forte$ConfFileDataLoader != null ? class$com$poet$tools$ide$forte$ConfFileDataLoader : (class$com$poet$tools$ide$forte$ConfFileDataLoader = class$("com.midaza.tools.ide.forte.ConfFileDataLoader"))).getString("HINT_specialNames"));
            return new PropertyDescriptor[] { p };
        } catch (IntrospectionException ie) {
            if (Boolean.getBoolean("netbeans.debug.exceptions")) { // NOI18N
                // only notify in debug mode
                ie.printStackTrace ();
            }
            // Same failure handling as getAdditionalBeanInfo: null, and a stack trace only in
            // debug mode.
            return null;
        }
    }

    /**
     * Same name-to-class lookup as in ConfFileDataLoader, with the same NoClassDefFoundError on a
     * missing class.
     */
    static Class class$ (String x0) {
        try { return Class.forName (x0); }
        catch (ClassNotFoundException x1) {
            NoClassDefFoundError x2 = new NoClassDefFoundError (x1.getMessage ());
            throw x2;
        }
    }

static Class class$org$openide$loaders$UniFileLoader;

    static Class class$com$poet$tools$ide$forte$ConfFileDataLoader;

}
