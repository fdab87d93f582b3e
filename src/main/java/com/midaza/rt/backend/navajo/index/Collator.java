/*
 * Hands out Collator objects for comparing the key strings of B+trees. The first getInstance call
 * runs initialize, which reads system properties for language, country and implementation class
 * and then loads that class by reflection. The result is kept as a sample, and each later call
 * returns sample.newInstance(), so the chosen class decides what callers receive.
 */
package com.midaza.rt.backend.navajo.index;

/**
 *  Support class to create default Collator objects for use in
 *  collating key fields of B+trees.
 *  The implementation class can be chosen with the system property
 *  poet.navajo.index.collator.
 */

public class Collator {
    private static final String DEFAULT_LANGUAGE = "EN";
    private static final String DEFAULT_COUNTRY = "US";

    /**
     * Set once on the first getInstance call and reused after that, so property changes made later
     * have no effect.
     */
    private static Collator sample = null;
    protected static String lang = DEFAULT_LANGUAGE;
    protected static String country = DEFAULT_COUNTRY;

    // plain string comparison
    public int compare(String a, String b) {
        return a.compareTo(b);
    }

    public static Collator getInstance() {
        if (sample == null) {
            sample = initialize();
        }

        return sample.newInstance();
    }

    private static Collator initialize() {
        String classname = "com.midaza.rt.backend.navajo.index.TextCollator";
        boolean disable = false;

        try {
            // When this property is "true" in any letter case, the other properties are not read
            // and the plain base Collator is used.
            if (System.getProperty("poet.navajo.index.disable_i18n", "false").equalsIgnoreCase("true")) {
                disable = true;
            } else {
                lang = System.getProperty("poet.navajo.index.language", "EN");
                country = System.getProperty("poet.navajo.index.country", "US");
                classname = System.getProperty("poet.navajo.index.collator", classname);
            }
        } catch (SecurityException se) {
            lang = DEFAULT_LANGUAGE;
            country = DEFAULT_COUNTRY;

            classname = "com.midaza.rt.backend.navajo.index.TextCollator";
        }

        if (disable) {
            return new Collator();
        }

        // The class must extend Collator and have an accessible no-argument constructor; any
        // loading failure becomes a RuntimeException.
        try {
            // create the underlying Collator
            Class scls = Class.forName(classname);
            return (Collator) scls.newInstance();

        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("TextCollator " + classname + " not loadable.");
        } catch (IllegalAccessException ex1) {
            throw new RuntimeException("TextCollator " + classname + " not accessible.");
        } catch (InstantiationException ex2) {
            throw new RuntimeException("TextCollator " + classname + " not creatable.");
        }
    }

    /**
     * The base version returns a plain comparator; a subclass can override it to produce instances
     * of its own kind.
     */
    protected Collator newInstance() {
        return new Collator();
    }
}
