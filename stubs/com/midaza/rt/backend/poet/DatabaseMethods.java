package com.midaza.rt.backend.poet;

import com.midaza.rt.backend.poet.Kernel.Db;
import com.midaza.rt.backend.poet.Kernel.Rec;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stands in for the database calls of the native kernel (see {@link Kernel}): open and close,
 * the classes of the schema, information, and the simulated server failure.
 */
public final class DatabaseMethods {
    private DatabaseMethods() {
    }

    /**
     * Opens a database file that the schema tools created.
     * @param host LOCAL for a local database, else the server (t7)
     */
    public static int _open(String host, String path, boolean readOnly) {
        return Kernel.open(host, path, readOnly, !"LOCAL".equalsIgnoreCase(host));
    }

    public static void _close(int dbHdl) {
        Kernel.close(dbHdl);
    }

    /** The class id of a class of the schema (by its Java or schema name). */
    public static int _getClassId(int dbHdl, String className) {
        return Kernel.db(dbHdl).classId(className);
    }

    public static String _getClassName(int dbHdl, int classId) {
        return Kernel.db(dbHdl).className(classId);
    }

    /** The names of the classes that have stored objects. */
    public static String[] _getClassesWithObjects(int dbHdl) {
        Db db = Kernel.db(dbHdl);
        Set<String> names = new TreeSet<>();
        synchronized (Kernel.class) {
            for (Rec r : db.store().objects.values())
                names.add(db.className(r.classId));
        }
        return names.toArray(new String[0]);
    }

    /**
     * The members of a class as its objects were written, one "name TAB type id TAB item type TAB
     * embedded class" each (type id -1 for an embedded object, empty for null), in slot order;
     * null if no object of the class was written.
     */
    public static String[] _getClassDescription(int dbHdl, String className) {
        Db db = Kernel.db(dbHdl);
        synchronized (Kernel.class) {
            java.util.List<String[]> members = db.store().members == null ? null : db.store().members.get(className);
            if (members == null)
                return null;
            String[] rows = new String[members.size()];
            for (int i = 0; i < rows.length; i++) {
                String[] m = members.get(i);
                rows[i] = m[0] + "\t" + m[1] + "\t" + (m[2] == null ? "" : m[2]) + "\t" + (m[3] == null ? "" : m[3]);
            }
            return rows;
        }
    }

    /** The base class of a class of the schema, by its Java name; null for none. */
    public static String _getBaseClass(int dbHdl, String className) {
        Db db = Kernel.db(dbHdl);
        return db.baseClass(className);
    }

    /** The number of stored objects. */
    public static int _getObjectCount(int dbHdl) {
        return Kernel.db(dbHdl).store().objects.size();
    }

    /** The path of the database file. */
    public static String _getPath(int dbHdl) {
        return Kernel.db(dbHdl).shared.file.getPath();
    }

    /** The path of the dictionary (schema) file the database was made for. */
    public static String _getSchema(int dbHdl) {
        return (String) Kernel.db(dbHdl).shared.contents.get("schema");
    }

    public static long _getFileTime(int dbHdl) {
        return Kernel.db(dbHdl).shared.file.lastModified();
    }

    /**
     * Simulates the failure of a server: every connection to the host loses its transactions
     * (changes and locks) and fails with error -4000 until it is reconnected.
     */
    public static void simulateDisconnect(String host) {
        Kernel.disconnect(host);
    }
}
