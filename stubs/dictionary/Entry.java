package dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the records of the native dictionary (see {@link SchemaLibrary}): a type, member,
 * index or index entry, with its kind and its values by name. Two entries are equal when their
 * kinds and values are.
 * <p>
 * A dictionary file and a database file each hold a map of named values, written by
 * {@link #write} and read by {@link #read}: "types" is the list of type entries; a dictionary
 * also has "nextId", the next class id to give; a database has "schema", the path of its
 * dictionary file. The runtime's stand-in reads the same files.
 * <p>
 * Values of a class: name, abstract, extent, weak, aliases (language to alias), bases (lists of
 * name, primary, public), members, indexes, classId, version, layout (kind, name, typeName,
 * baseTypeId, arrayItems and storageClass of each member, base classes first). Of a member: name, typeName or
 * baseTypeId, arrayItems, storageClass, accessMethod, accessSpecifier and flags. Of a list:
 * name, listType, itemType or baseTypeId, accessMethod. Of an on-demand type: name, class.
 */
public final class Entry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The name of the tools' adapter class without "Adapter", or the kind of index entry. */
    public final String kind;

    public final Map<String, Object> values = new HashMap<>();

    /** The schema of a type, the class of a member, the failed type of a link error; not written. */
    transient Object owner;

    Entry(String kind) {
        this.kind = kind;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String name() {
        return (String) values.get("name");
    }

    /** The list value of key, empty if there is none. */
    public List<Object> list(String key) {
        List<Object> list = (List<Object>) values.get(key);
        return list == null ? Collections.emptyList() : list;
    }

    /** Adds to the list value of key, making it if needed. */
    void add(String key, Object value) {
        ((List<Object>) values.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
    }

    public boolean equals(Object o) {
        return o instanceof Entry && kind.equals(((Entry) o).kind) && values.equals(((Entry) o).values);
    }

    public int hashCode() {
        return kind.hashCode() ^ values.hashCode();
    }

    public String toString() {
        return kind + values;
    }

    public static Map<String, Object> read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<String, Object>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(file + ": " + e);
        }
    }

    public static void write(File file, Map<String, Object> contents) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new HashMap<>(contents));
        }
    }
}
