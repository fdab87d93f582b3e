package com.midaza.rt.util.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The naming rules of a language binding, as the enhancer, the registrar and the configuration
 * tools need them: which classes the binding stores by itself (collections, the blob, dates and
 * other basic classes), which fields the enhancer adds, and the schema name space.
 * <p>
 * There are three bindings: "jdo" (the current one), "odmg20" and "odmg30". Class names may be
 * given with dots or slashes.
 */
public class Binding
{
    public static final String JDO = "jdo";
    public static final String ODMG20 = "odmg20";
    public static final String ODMG30 = "odmg30";

    /** Standard collection and map classes, persistent in every binding. */
    private static final String[] STANDARD_COLLECTIONS = {
        "java.util.Collection",
        "java.util.List",
        "java.util.Set",
        "java.util.SortedSet",
        "java.util.ArrayList",
        "java.util.LinkedList",
        "java.util.Vector",
        "java.util.HashSet",
        "java.util.TreeSet",
        "java.util.Map",
        "java.util.SortedMap",
        "java.util.HashMap",
        "java.util.TreeMap",
        "java.util.Hashtable",
    };

    /** The ODMG 2.0 collection interfaces and their implementations. */
    private static final String[] ODMG20_COLLECTIONS = {
        "org.odmg.DCollection",
        "org.odmg.DArray",
        "org.odmg.DBag",
        "org.odmg.DList",
        "org.odmg.DSet",
        "com.midaza.odmg.util.ArrayOfObject",
        "com.midaza.odmg.util.BagOfObject",
        "com.midaza.odmg.util.LargeArrayOfObject",
        "com.midaza.odmg.util.ListOfObject",
        "com.midaza.odmg.util.SetOfObject",
    };

    /** ODMG 3.0 adds the map. */
    private static final String[] ODMG30_MAPS = {
        "org.odmg.DMap",
        "com.midaza.odmg.util.MapOfStringToObject",
    };

    /** Classes stored by value in every binding. */
    private static final String[] BASIC_CLASSES = {
        "java.lang.Object",
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Byte",
        "java.lang.Character",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double",
        "java.math.BigDecimal",
        "java.math.BigInteger",
        "java.util.Date",
        "java.util.Locale",
    };

    private static final String[] JDO_CLASSES = {
        "com.midaza.jdo.Storage",
        "com.midaza.jdo.Date",
        "com.midaza.jdo.Time",
    };

    private static final Map bindings = new HashMap();

    static {
        add(new Binding(JDO, "ODMG30", "com.midaza.jdo.Blob",
            new String[][] { STANDARD_COLLECTIONS },
            new String[][] { BASIC_CLASSES, JDO_CLASSES }));
        // the older binding keeps the default name space of the schema
        add(new Binding(ODMG20, "PtJava", "com.midaza.odmg.Blob",
            new String[][] { ODMG20_COLLECTIONS, STANDARD_COLLECTIONS },
            new String[][] { BASIC_CLASSES }));
        add(new Binding(ODMG30, "ODMG30", "com.midaza.odmg.Blob",
            new String[][] { ODMG20_COLLECTIONS, ODMG30_MAPS, STANDARD_COLLECTIONS },
            new String[][] { BASIC_CLASSES }));
    }

    private final String name;
    private final String spaceName;
    private final String blobName;
    private final List collectionClassNames;
    private final Set collectionClasses;
    private final Set specialClasses = new HashSet();

    private Binding(String name, String spaceName, String blobName, String[][] collections,
        String[][] others)
    {
        this.name = name;
        this.spaceName = spaceName;
        this.blobName = blobName;
        List list = new ArrayList();
        for (int i = 0; i < collections.length; i++)
            list.addAll(Arrays.asList(collections[i]));
        collectionClassNames = Collections.unmodifiableList(list);
        collectionClasses = new HashSet(list);
        specialClasses.addAll(list);
        specialClasses.add(blobName);
        for (int i = 0; i < others.length; i++)
            specialClasses.addAll(Arrays.asList(others[i]));
    }

    private static void add(Binding binding)
    {
        bindings.put(binding.name, binding);
    }

    /**
     * The binding the tools work with: JDO.
     */
    public static Binding current()
    {
        return get(JDO);
    }

    /**
     * The binding of the given name ("jdo", "odmg20" or "odmg30").
     *
     * @throws IllegalArgumentException if there is no such binding
     */
    public static Binding get(String name)
    {
        Binding binding = (Binding)bindings.get(name);
        if (binding == null)
            throw new IllegalArgumentException("Unknown binding: " + name);
        return binding;
    }

    /**
     * Whether the binding stores the class by itself: a basic class such as String, a wrapper
     * or Date, a collection or map, the blob, or java.lang.Object.
     */
    public boolean isSpecialClass(String className)
    {
        return specialClasses.contains(dotted(className));
    }

    /**
     * Whether the field is one the enhancer adds to a persistent class: all names starting with
     * "jdo" and "_pt_", except the persistent seal field "_pt_seal".
     */
    public boolean isEnhancerField(String fieldName)
    {
        if (fieldName.startsWith("jdo"))
            return true;
        return fieldName.startsWith("_pt_") && !fieldName.equals("_pt_seal");
    }

    /**
     * Whether the class is one of the collection or map classes of the binding.
     */
    public boolean isCollectionClass(String className)
    {
        return collectionClasses.contains(dotted(className));
    }

    /**
     * The collection and map classes of the binding, as an unmodifiable list of class names.
     */
    public List getCollectionClassNames()
    {
        return collectionClassNames;
    }

    /**
     * The name of the blob class.
     */
    public String getBlobName()
    {
        return blobName;
    }

    /**
     * The name space in which the schema keeps the class aliases of this binding.
     */
    public String spaceName()
    {
        return spaceName;
    }

    public String toString()
    {
        return name;
    }

    private static String dotted(String className)
    {
        return className.replace('/', '.');
    }
}
