package com.midaza.tools.customization.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Caches icons to speed run time performance.
 */
public class IconProvider {

    static final boolean DEBUG = false;
    /**only one IconProvider possible in application**/
    private static IconProvider theInstance;
    /**
     * Maps String->ImageIcon.  String is the icon location including the
     * filename and used to index the icon.
     */
    private Map iconMap;

    /**
     * IconProvider cannot be instantiated.  Only one may be created.
     */
    private IconProvider() {
        iconMap = new HashMap();
    }

    /**
     * Retrieves icon without accessing the cache.  Returns whatever is present
     * at location.
     * @param location a resource name resolved through this class.
     */
    private ImageIcon _getIcon(String location) {
        // A name starting with "/" is resolved from the class path root, otherwise relative to
        // this class's package. A missing resource gives null.
        URL iconUrl = this.getClass().getResource(location);
        if (iconUrl != null) {
            return new ImageIcon(iconUrl);
        }
        return null;
    }

    /**
     * Implements singleton pattern, since only one provider is needed.
     * @return the instantiated IconProvider.
     */
    public static final IconProvider get() {
        // Created on first call; every later call returns the same instance.
        if (theInstance == null) {
            theInstance = new IconProvider();
        }
        return theInstance;
    }
    /**
     * Retrieves icon from cache.  If icon is not cached, retrieves it
     * from class loaders resources by calling _getIcon().
     */
    public ImageIcon getIcon(String location) {
        // Keyed by the exact string, so "/a/x.gif" and "a/x.gif" are cached as separate entries.
        ImageIcon icon = (ImageIcon)iconMap.get(location);
        if (icon == null) {
            icon = _getIcon(location);
        }
        // A missing icon is stored as null, which reads back as a miss, so the resource is
        // searched again on each call. A found icon is returned as the same ImageIcon on every
        // later call.
        iconMap.put(location, icon);
        return icon;
    }
}
