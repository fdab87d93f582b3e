// Stand-in for the host's org.openide.util.NbBundle (openide 3.x): the Bundle of a class's
// package.
package org.openide.util;

import java.util.ResourceBundle;

public class NbBundle {
    public static ResourceBundle getBundle(Class clazz) {
        String name = clazz.getName();
        return ResourceBundle.getBundle(name.substring(0, name.lastIndexOf('.') + 1) + "Bundle",
                java.util.Locale.getDefault(), clazz.getClassLoader());
    }
}
