// Stand-in for the host's org.openide.util.Utilities (openide 3.x).
package org.openide.util;

public class Utilities {
    /** The class name without its package, inner classes joined by '.'. */
    public static String getShortClassName(Class clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
    }
}
