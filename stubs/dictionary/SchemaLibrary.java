package dictionary;

import com.midaza.rt.db._pt_VersionInfo;
import com.midaza.tools.schema.SchemaException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stands in for the native schema library (libpt95Jsc, loaded by com.midaza.rt.library.Library for
 * tools/schema/lib): stubs/native/schema.c, built into that library, forwards each native of
 * tools/schema/lib to the method here named Class_method (JNI's _1 stands for an underscore), with
 * the same arguments. It keeps plain state behind int handles:
 * <ul>
 * <li>a schema is the dictionary file NAME.dict in the working directory; it starts with the root
 * class PtObject (alias java.lang.Object), the base of the persistent classes. During a
 * modification its types are changed in memory, and endModify checks the names they refer to and
 * writes them;</li>
 * <li>addType compares a type with the one of its name: same (1), changed (2, a persistent class
 * then gets a new version beside the old one) or new (3), with the change bits 1 memory layout
 * (the members of the class and of its base classes), 2 disk layout (the same, for persistent
 * classes), 4 indexes, 8 base classes, 0x10 anything else, 0x20 members added or removed;</li>
 * <li>a database is the file NAME in the working directory, recording its dictionary and the
 * types it was created or last updated with.</li>
 * </ul>
 * Errors are SchemaExceptions whose message carries the error number: -2031 not found, -2035
 * exists, -2005 end of a list.
 */
public final class SchemaLibrary {
    static final int NOT_FOUND = -2031, EXISTS = -2035, END_OF_LIST = -2005;

    /** The names of the base types by id, as the type manager gives them. */
    private static final String[] BASE_TYPE_NAMES = (" char short long double float PtWord PtDWord int unsigned enum"
        + " PtByte PtString PtDate PtTime BlockId PtObjId PtClassId PtRef PtBlob PtDateTime PtIString PtCaseIString"
        + " d_Date d_Time d_Timestamp d_Interval PtInt64 bool PtNull_char PtNull_uchar PtNull_short PtNull_ushort"
        + " PtNull_int PtNull_unsigned PtNull_long PtNull_ulong PtNull_float PtNull_double PtNull_PtInt64").split(" ");

    private static final List<Object> objects = new ArrayList<>(Arrays.asList((Object) null));
    private static final Map<Object, Integer> handles = new IdentityHashMap<>();
    private static final List<Schema> open = new ArrayList<>();
    private static String workingDirectory = System.getProperty("user.dir");

    private SchemaLibrary() {
    }

    /** A schema: its dictionary file and, once opened, what it holds. */
    static final class Schema {
        final String host, name;
        final File file;
        final int openMode;
        Map<String, Object> contents;
        /** The types during a modification. */
        List<Entry> changed;
        /** Aliases and weak flags given by type name, for the type added next under that name. */
        final Map<String, Map<String, String>> aliases = new HashMap<>();
        final Map<String, Boolean> weak = new HashMap<>();
        List<Entry> linkErrors = new ArrayList<>();

        Schema(String host, String name, int openMode) throws SchemaException {
            if (!"LOCAL".equalsIgnoreCase(host))
                throw new SchemaException("no connection to host " + host + ": the schemata are local", NOT_FOUND);
            this.host = host;
            this.name = name;
            this.openMode = openMode;
            file = new File(workingDirectory, name + ".dict");
        }

        List<Entry> types() {
            return changed != null ? changed : (List<Entry>) contents.get("types");
        }

        List<Entry> changing(String what) throws SchemaException {
            if (changed == null)
                throw new SchemaException(what + ": schema " + name + " is not being modified");
            return changed;
        }

        /** The latest type of that name or, failing that, alias; else null. */
        Entry find(String typeName) {
            List<Entry> types = types();
            for (int i = types.size() - 1; i >= 0; i--)
                if (types.get(i).name().equals(typeName))
                    return types.get(i);
            for (int i = types.size() - 1; i >= 0; i--) {
                Map<String, String> aliases = (Map<String, String>) types.get(i).get("aliases");
                if (aliases != null && aliases.containsValue(typeName))
                    return types.get(i);
            }
            return null;
        }

        void read() throws SchemaException {
            if (!file.isFile())
                throw new SchemaException("schema " + name + " not found in " + file.getParent() + " (error " + NOT_FOUND + ")", NOT_FOUND);
            contents = readFile(file);
            for (Entry t : types()) {
                t.owner = this;
                for (Object m : t.list("members"))
                    ((Entry) m).owner = t;
            }
        }

        void write() throws SchemaException {
            writeFile(file, contents);
        }
    }

    private static Map<String, Object> readFile(File file) throws SchemaException {
        try {
            return Entry.read(file);
        } catch (IOException e) {
            throw new SchemaException("cannot read " + file + ": " + e.getMessage());
        }
    }

    private static void writeFile(File file, Map<String, Object> contents) throws SchemaException {
        try {
            Entry.write(file, contents);
        } catch (IOException e) {
            throw new SchemaException("cannot write " + file + ": " + e.getMessage());
        }
    }

    private static synchronized int handle(Object o) {
        if (o == null)
            return 0;
        Integer h = handles.get(o);
        if (h == null) {
            handles.put(o, h = objects.size());
            objects.add(o);
        }
        return h;
    }

    private static synchronized void release(int h) {
        handles.remove(objects.set(h, null));
    }

    private static synchronized Object object(int h) {
        return objects.get(h);
    }

    private static Entry entry(int h) {
        return (Entry) object(h);
    }

    private static Schema schema(int h) {
        return (Schema) object(h);
    }

    private static int create(String kind) {
        return handle(new Entry(kind));
    }

    private static int getInt(int h, String key) {
        Object v = entry(h).get(key);
        return v == null ? 0 : (Integer) v;
    }

    private static boolean getFlag(int h, String key) {
        return Boolean.TRUE.equals(entry(h).get(key));
    }

    private static void set(int h, String key, Object value) {
        entry(h).values.put(key, value);
    }

    /** The schema of a type, or of the class of a member. */
    private static Schema schemaOf(Entry e) {
        Object owner = e.owner instanceof Entry ? ((Entry) e.owner).owner : e.owner;
        return owner instanceof Schema ? (Schema) owner : null;
    }

    private static Schema openSchema(String name) {
        for (Schema s : open)
            if (s.name.equals(name))
                return s;
        return null;
    }

    /** The type that a name, or name@schema, stands for, seen from schema s; else null. */
    private static Entry resolve(Schema s, String typeName) {
        if (typeName == null)
            return null;
        int at = typeName.lastIndexOf('@');
        if (at >= 0) {
            s = openSchema(typeName.substring(at + 1));
            return s == null ? null : s.find(typeName.substring(0, at));
        }
        Entry t = s == null ? null : s.find(typeName);
        for (int i = 0; t == null && i < open.size(); i++)
            t = open.get(i).find(typeName);
        return t;
    }

    private static int resolveHandle(Entry e, String key) {
        return handle(resolve(schemaOf(e), (String) e.get(key)));
    }

    private static boolean persistent(Entry t) {
        return t.kind.equals("MetaPersistentClass") || t.kind.equals("MetaPersistentSystemClass");
    }

    /** The n-th type of one of the kinds, over all versions. */
    private static int nth(int schema, int n, String... kinds) throws SchemaException {
        for (Entry t : schema(schema).types())
            if (Arrays.asList(kinds).contains(t.kind) && n-- == 0)
                return handle(t);
        throw new SchemaException("end of the type list (error " + END_OF_LIST + ")", END_OF_LIST);
    }

    private static Map<String, Object> without(Entry e, String... keys) {
        Map<String, Object> v = new HashMap<>(e.values);
        v.keySet().removeAll(Arrays.asList(keys));
        return v;
    }

    /** The member values that make the layout of a class, those of its base classes first. */
    private static List<Object> layout(Schema s, Entry t) {
        List<Object> layout = new ArrayList<>();
        for (Object b : t.list("bases")) {
            Entry base = resolve(s, (String) ((List) b).get(0));
            if (base != null)
                layout.addAll(base.list("layout"));
        }
        for (Object o : t.list("members")) {
            Entry m = (Entry) o;
            layout.add(Arrays.asList(m.kind, m.name(), m.get("typeName"), m.get("baseTypeId"), m.get("arrayItems"),
                                     m.get("storageClass")));
        }
        return layout;
    }

    private static List<Object> memberNames(Entry t) {
        List<Object> names = new ArrayList<>();
        for (Object m : t.list("members"))
            names.add(((Entry) m).name());
        return names;
    }

    /** The change bits from type o to type n of the same name. */
    static int changes(Entry o, Entry n) {
        int bits = 0;
        if (!o.list("layout").equals(n.list("layout")))
            bits |= persistent(n) ? 3 : 1;
        if (!o.kind.equals(n.kind) || !memberNames(o).equals(memberNames(n)))
            bits |= 0x20;
        if (!Objects.equals(o.get("indexes"), n.get("indexes")))
            bits |= 4;
        if (!Objects.equals(o.get("bases"), n.get("bases")))
            bits |= 8;
        if (bits == 0 && !without(o, "classId", "version").equals(without(n, "classId", "version")))
            bits |= 0x10;
        return bits;
    }

    private static Entry linkError(String what, String message, Entry type, Entry member, String baseTypeName) {
        Entry error = new Entry(what);
        error.values.put("message", message);
        error.values.put("baseTypeName", baseTypeName);
        error.values.put("member", member);
        error.owner = type;
        return error;
    }

    /** Checks that every name the types refer to stands for a type. */
    private static List<Entry> link(Schema s) {
        List<Entry> errors = new ArrayList<>();
        for (Entry t : s.types()) {
            for (Object b : t.list("bases")) {
                String base = (String) ((List) b).get(0);
                if (resolve(s, base) == null)
                    errors.add(linkError("inheritance", "base class " + base + " of " + t.name() + " not found", t, null, base));
            }
            for (Object o : t.list("members")) {
                Entry m = (Entry) o;
                if (m.get("typeName") != null && resolve(s, (String) m.get("typeName")) == null)
                    errors.add(linkError("member", "type " + m.get("typeName") + " of member " + t.name() + "." + m.name()
                                         + " not found", t, m, null));
            }
            if (t.get("itemType") != null && resolve(s, (String) t.get("itemType")) == null)
                errors.add(linkError("list", "item type " + t.get("itemType") + " of " + t.name() + " not found", t, null, null));
            if (t.kind.equals("MetaOnDemand") && resolve(s, (String) t.get("class")) == null)
                errors.add(linkError("onDemand", "class " + t.get("class") + " of " + t.name() + " not found", t, null, null));
        }
        return errors;
    }

    private static Schema newSchema(String host, String name, int openMode, boolean master) throws SchemaException {
        Schema s = new Schema(host, name, openMode);
        if (s.file.exists())
            throw new SchemaException("schema " + name + " exists in " + workingDirectory + " (error " + EXISTS + ")", EXISTS);
        Entry root = new Entry("MetaPersistentSystemClass");
        root.values.put("name", "PtObject");
        root.values.put("aliases", new TreeMap<>(Map.of("PtJava", "java.lang.Object", "ODMG30", "java.lang.Object")));
        root.values.put("extent", true);
        root.values.put("classId", 1);
        root.values.put("version", 1);
        root.owner = s;
        s.contents = new HashMap<>();
        s.contents.put("types", new ArrayList<>(Arrays.asList(root)));
        s.contents.put("nextId", 2);
        if (master)
            s.contents.put("subSchemata", new ArrayList<String>());
        s.write();
        open.add(s);
        return s;
    }

    private static Schema openSchema(String host, String name, int openMode) throws SchemaException {
        Schema s = new Schema(host, name, openMode);
        s.read();
        open.add(s);
        return s;
    }

    // ---- Library

    public static String Library__1getBuildTimeInformation() {
        return "schema library stand-in (stubs/dictionary), version " + Library__1getVersionAsString();
    }

    public static int Library__1getVersionAsNumber() {
        return new _pt_VersionInfo().getRelevantNumber();
    }

    public static String Library__1getVersionAsString() {
        return new _pt_VersionInfo().getVersionNumberAsString();
    }

    public static void Library__1initialize() {
    }

    // ---- WorkingDirectoryMethods

    public static String WorkingDirectoryMethods_get() {
        return workingDirectory;
    }

    public static void WorkingDirectoryMethods_set(String path) throws SchemaException {
        File dir = new File(path);
        if (!dir.isAbsolute())
            dir = new File(workingDirectory, path);
        if (!dir.isDirectory())
            throw new SchemaException("directory " + dir + " not found (error " + NOT_FOUND + ")", NOT_FOUND);
        workingDirectory = dir.getAbsolutePath();
    }

    // ---- SchemaMethods

    public static int SchemaMethods_create(String host, String name, int openMode, boolean exclusive, String configFile)
        throws SchemaException {
        return handle(newSchema(host, name, openMode, false));
    }

    public static int SchemaMethods_open(String host, String name, int openMode, String configFile) throws SchemaException {
        return handle(openSchema(host, name, openMode));
    }

    public static void SchemaMethods_close(int schema) {
        open.remove(schema(schema));
        release(schema);
    }

    public static void SchemaMethods_loadApplicationClasses(int schema) {
    }

    public static String SchemaMethods_getHost(int schema) {
        return schema(schema).host;
    }

    public static String SchemaMethods_getName(int schema) {
        return schema(schema).name;
    }

    public static int SchemaMethods_getOpenMode(int schema) {
        return schema(schema).openMode;
    }

    public static int SchemaMethods_getTypeManager(int schema) {
        return schema;
    }

    public static void SchemaMethods_beginModify(int schema) {
        Schema s = schema(schema);
        if (s.changed == null)
            s.changed = new ArrayList<>(s.types());
    }

    public static void SchemaMethods_abortModify(int schema) {
        schema(schema).changed = null;
    }

    public static void SchemaMethods_endModify(int schema) throws SchemaException {
        Schema s = schema(schema);
        List<Entry> types = s.changing("endModify");
        s.linkErrors = link(s);
        if (!s.linkErrors.isEmpty()) {
            s.changed = null;
            throw new SchemaException("schema " + s.name + " not linked: " + s.linkErrors.size() + " error(s)");
        }
        s.contents.put("types", types);
        s.changed = null;
        s.write();
    }

    public static void SchemaMethods_setClassAlias(int schema, String typeName, String alias, String language) {
        schema(schema).aliases.computeIfAbsent(typeName, k -> new TreeMap<>()).put(language, alias);
    }

    public static void SchemaMethods_setClassWeak(int schema, String typeName, boolean weak) {
        schema(schema).weak.put(typeName, weak);
    }

    public static int SchemaMethods_addType(int schema, int type, boolean needPersistentBase, int classId, int classVersion)
        throws SchemaException {
        Schema s = schema(schema);
        List<Entry> types = s.changing("addType");
        Entry t = entry(type);
        String name = t.name();
        if (s.aliases.containsKey(name))
            t.values.put("aliases", s.aliases.remove(name));
        if (s.weak.containsKey(name))
            t.values.put("weak", s.weak.remove(name));
        if (needPersistentBase && !memberOf("PtObject", t.list("bases")))
            t.add("bases", Arrays.asList("PtObject", false, false));
        t.owner = s;
        for (Object m : t.list("members"))
            ((Entry) m).owner = t;
        if (t.kind.endsWith("Class"))
            t.values.put("layout", layout(s, t));
        for (String key : new String[] { "itemType", "class" }) {
            String ref = (String) t.get(key);
            Entry referred = ref == null || ref.indexOf('@') >= 0 ? null : resolve(s, ref);
            if (referred != null && referred.owner != s && referred.owner instanceof Schema)
                t.values.put(key, ref + "@" + ((Schema) referred.owner).name);
        }
        Entry old = s.find(name);
        int result, bits = 0;
        if (old == null) {
            result = 3;
            if (persistent(t)) {
                int id = (Integer) s.contents.get("nextId");
                t.values.put("classId", classId > 0 ? classId : id);
                t.values.put("version", classVersion > 0 ? classVersion : 1);
                s.contents.put("nextId", Math.max(id, classId) + 1);
            }
            types.add(t);
        } else {
            bits = changes(old, t);
            result = bits == 0 ? 1 : 2;
            t.values.put("classId", old.get("classId"));
            t.values.put("version", old.get("version"));
            if (bits != 0 && persistent(t)) {
                t.values.put("version", (Integer) old.get("version") + 1);
                types.add(t);
            } else if (bits != 0) {
                types.set(types.indexOf(old), t);
            }
        }
        return handle(new int[] { result, bits });
    }

    private static boolean memberOf(String base, List<Object> bases) {
        for (Object b : bases)
            if (((List) b).get(0).equals(base))
                return true;
        return false;
    }

    public static int SchemaMethods_getResultCodeFromAddTypeResult(int addTypeResult) {
        return ((int[]) object(addTypeResult))[0];
    }

    public static int SchemaMethods_getChangeDescriptionFromAddTypeResult(int addTypeResult) {
        return ((int[]) object(addTypeResult))[1];
    }

    public static void SchemaMethods_releaseAddTypeResult(int addTypeResult) {
        release(addTypeResult);
    }

    public static int SchemaMethods_getLinkError(int schema, int index) {
        List<Entry> errors = schema(schema).linkErrors;
        return index < errors.size() ? handle(errors.get(index)) : 0;
    }

    public static String SchemaMethods_getErrorStringFromLinkError(int linkError) {
        return (String) entry(linkError).get("message");
    }

    public static String SchemaMethods_getFailedBaseTypeNameFromLinkError(int linkError) {
        return (String) entry(linkError).get("baseTypeName");
    }

    public static String SchemaMethods_getFailedIndexNameFromLinkError(int linkError) {
        return null;
    }

    public static int SchemaMethods_getFailedMemberFromLinkError(int linkError) {
        return handle(entry(linkError).get("member"));
    }

    public static int SchemaMethods_getFailedTypeFromLinkError(int linkError) {
        return handle(entry(linkError).owner);
    }

    public static boolean SchemaMethods_isIndexLinkError(int linkError) {
        return entry(linkError).kind.equals("index");
    }

    public static boolean SchemaMethods_isInheritanceLinkError(int linkError) {
        return entry(linkError).kind.equals("inheritance");
    }

    public static boolean SchemaMethods_isListLinkError(int linkError) {
        return entry(linkError).kind.equals("list");
    }

    public static boolean SchemaMethods_isMemberLinkError(int linkError) {
        return entry(linkError).kind.equals("member");
    }

    public static boolean SchemaMethods_isOnDemandLinkError(int linkError) {
        return entry(linkError).kind.equals("onDemand");
    }

    public static int SchemaMethods_getTypeByName(int schema, String typeName) throws SchemaException {
        Entry t = schema(schema).find(typeName);
        if (t == null)
            throw new SchemaException("type " + typeName + " not found (error " + NOT_FOUND + ")", NOT_FOUND);
        return handle(t);
    }

    public static int SchemaMethods_getTypeById(int schema, int classId, int version) throws SchemaException {
        for (Entry t : schema(schema).types())
            if (Objects.equals(t.get("classId"), classId) && Objects.equals(t.get("version"), version))
                return handle(t);
        throw new SchemaException("class " + classId + " version " + version + " not found (error " + NOT_FOUND + ")",
                                  NOT_FOUND);
    }

    public static int SchemaMethods_getPersistentClass(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaPersistentClass", "MetaPersistentSystemClass");
    }

    public static int SchemaMethods_getTransientClass(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaTransientClass");
    }

    public static int SchemaMethods_getOnDemand(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaOnDemand");
    }

    public static int SchemaMethods_getPersistentClassList(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaPersistentClassList");
    }

    public static int SchemaMethods_getTransientClassList(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaTransientClassList");
    }

    public static int SchemaMethods_getOnDemandList(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaOnDemandList");
    }

    public static int SchemaMethods_getTypeList(int schema, int unused, int index) throws SchemaException {
        return nth(schema, index, "MetaBaseTypeList");
    }

    public static void SchemaMethods_createDatabase(int schema, String name, int location, boolean oneFile)
        throws SchemaException {
        Schema s = schema(schema);
        File file = new File(workingDirectory, name);
        if (file.exists())
            throw new SchemaException("database " + name + " exists in " + workingDirectory + " (error " + EXISTS + ")", EXISTS);
        Map<String, Object> database = new HashMap<>();
        database.put("schema", s.file.getAbsolutePath());
        database.put("types", new ArrayList<>(s.types()));
        writeFile(file, database);
    }

    /**
     * Brings the database up to the types of the schema and tells which persistent classes it
     * gained or changed.
     */
    public static String SchemaMethods_updateDatabase(int schema, String host, String name, boolean verbose)
        throws SchemaException {
        Schema s = schema(schema);
        File file = new File(workingDirectory, name);
        if (!file.isFile())
            throw new SchemaException("database " + name + " not found in " + workingDirectory + " (error " + NOT_FOUND + ")",
                                      NOT_FOUND);
        Map<String, Object> database = readFile(file);
        if (!s.file.getAbsolutePath().equals(database.get("schema")))
            throw new SchemaException("database " + name + " belongs to the schema " + database.get("schema"));
        List<Entry> had = (List<Entry>) database.get("types");
        StringBuilder summary = new StringBuilder();
        for (Entry t : s.types()) {
            if (persistent(t) && !had.contains(t)) {
                summary.append(summary.length() == 0 ? "" : "\n").append("Class ").append(t.name())
                    .append(t.get("version").equals(1) ? " added" : " updated to version " + t.get("version"));
            }
        }
        database.put("types", new ArrayList<>(s.types()));
        writeFile(file, database);
        return summary.toString();
    }

    // ---- MasterSchemaMethods

    public static int MasterSchemaMethods_create(String host, String name, int openMode, boolean trace)
        throws SchemaException {
        return handle(newSchema(host, name, openMode, true));
    }

    public static int MasterSchemaMethods_open(String host, String name, int openMode) throws SchemaException {
        return handle(openSchema(host, name, openMode));
    }

    private static List<String> subSchemata(int master) throws SchemaException {
        List<String> subs = (List<String>) schema(master).contents.get("subSchemata");
        if (subs == null)
            throw new SchemaException("schema " + schema(master).name + " is no master schema");
        return subs;
    }

    public static void MasterSchemaMethods_addSubSchema(int master, String name) throws SchemaException {
        Schema m = schema(master);
        if (!new File(m.file.getParentFile(), name + ".dict").isFile())
            throw new SchemaException("schema " + name + " not found (error " + NOT_FOUND + ")", NOT_FOUND);
        if (!subSchemata(master).contains(name))
            subSchemata(master).add(name);
        m.write();
    }

    public static void MasterSchemaMethods_removeSubSchema(int master, String name) throws SchemaException {
        if (!subSchemata(master).remove(name))
            throw new SchemaException("schema " + name + " is no sub schema (error " + NOT_FOUND + ")", NOT_FOUND);
        schema(master).write();
    }

    public static int MasterSchemaMethods_getNumberOfSubSchemata(int master) {
        List<String> subs = (List<String>) schema(master).contents.get("subSchemata");
        return subs == null ? 0 : subs.size();
    }

    public static int MasterSchemaMethods_getSubSchema(int master, int index) throws SchemaException {
        List<String> subs = subSchemata(master);
        if (index >= subs.size())
            throw new SchemaException("end of the sub schemata (error " + END_OF_LIST + ")", END_OF_LIST);
        return handle(new Schema(schema(master).host, subs.get(index), 0));
    }

    /** Checks that the sub schemata of the master schema are there. */
    public static void MasterSchemaMethods_update(String host, String name) throws SchemaException {
        Schema m = new Schema(host, name, 0);
        m.read();
        for (String sub : (List<String>) m.contents.getOrDefault("subSchemata", new ArrayList<String>()))
            if (!new File(m.file.getParentFile(), sub + ".dict").isFile())
                throw new SchemaException("sub schema " + sub + " of " + name + " not found (error " + NOT_FOUND + ")", NOT_FOUND);
    }

    // ---- types

    public static int PersistentClassMethods_create() {
        return create("MetaPersistentClass");
    }

    public static int PersistentSystemClassMethods_create() {
        return create("MetaPersistentSystemClass");
    }

    public static int TransientClassMethods_create() {
        return create("MetaTransientClass");
    }

    public static int OnDemandMethods_create() {
        return create("MetaOnDemand");
    }

    public static int PersistentClassListMethods_create() {
        return create("MetaPersistentClassList");
    }

    public static int TransientClassListMethods_create() {
        return create("MetaTransientClassList");
    }

    public static int OnDemandListMethods_create() {
        return create("MetaOnDemandList");
    }

    public static int BaseTypeListMethods_create() {
        return create("MetaBaseTypeList");
    }

    public static String TypeFactoryMethods_getJavaClassName(int type) {
        return entry(type).kind + "Adapter";
    }

    public static String BaseTypeMethods_getTypeManagerName(int baseTypeId, int typeManager) {
        return baseTypeId > 0 && baseTypeId < BASE_TYPE_NAMES.length ? BASE_TYPE_NAMES[baseTypeId] : "";
    }

    public static String TypeMethods_getTypeName(int type) {
        return entry(type).name();
    }

    public static void TypeMethods_setTypeName(int type, String typeName) {
        set(type, "name", typeName);
    }

    public static String TypeMethods_getLinkName(int type) {
        Schema s = schemaOf(entry(type));
        return s == null ? entry(type).name() : entry(type).name() + "@" + s.name;
    }

    public static int TypeMethods_getSchema(int type) {
        return handle(schemaOf(entry(type)));
    }

    public static void ClassMethods_addBaseClass(int type, String baseClassName, boolean persistent, boolean virtual) {
        if (!memberOf(baseClassName, entry(type).list("bases")))
            entry(type).add("bases", Arrays.asList(baseClassName, persistent, virtual));
    }

    public static int ClassMethods_getBaseClass(int type, int index) {
        List<Object> bases = entry(type).list("bases");
        return index < bases.size() ? handle(resolve(schemaOf(entry(type)), (String) ((List) bases.get(index)).get(0))) : 0;
    }

    /** The classes of the open schemata with this class as a base, latest versions only. */
    public static int ClassMethods_getDerivedClass(int type, int index) {
        Entry base = entry(type);
        for (Schema s : open)
            for (Entry t : s.types())
                if (s.find(t.name()) == t && memberOf(base.name(), t.list("bases")) && index-- == 0)
                    return handle(t);
        return 0;
    }

    public static void ClassMethods_addMember(int type, int member) {
        if (!entry(type).list("members").contains(entry(member)))
            entry(type).add("members", entry(member));
        entry(member).owner = entry(type);
    }

    public static int ClassMethods_getMember(int type, int index) {
        List<Object> members = entry(type).list("members");
        return index < members.size() ? handle(members.get(index)) : 0;
    }

    public static boolean ClassMethods_isAbstractClass(int type) {
        return getFlag(type, "abstract");
    }

    public static void ClassMethods_setAbstractClass(int type, boolean isAbstract) {
        set(type, "abstract", isAbstract);
    }

    public static boolean ClassMethods_isUserDefinedClass(int type) {
        return !entry(type).kind.equals("MetaPersistentSystemClass");
    }

    public static String PersistentClassMethods_getAlias(int type, String language) throws SchemaException {
        Map<String, String> aliases = (Map<String, String>) entry(type).get("aliases");
        if (aliases == null || aliases.get(language) == null)
            throw new SchemaException("no " + language + " alias for " + entry(type).name() + " (error " + NOT_FOUND + ")",
                                      NOT_FOUND);
        return aliases.get(language);
    }

    public static int PersistentClassMethods_getClassId(int type) {
        return getInt(type, "classId");
    }

    public static int PersistentClassMethods_getClassVersion(int type) {
        return getInt(type, "version");
    }

    public static boolean PersistentClassMethods_hasExtent(int type) {
        return getFlag(type, "extent");
    }

    public static void PersistentClassMethods_setHasExtent(int type, boolean hasExtent) {
        set(type, "extent", hasExtent);
    }

    public static void PersistentClassMethods_addIndexDescription(int type, int index) {
        entry(type).add("indexes", entry(index));
    }

    public static int ListMethods_getListType(int list) {
        return getInt(list, "listType");
    }

    public static void ListMethods_setListType(int list, int listType) {
        set(list, "listType", listType);
    }

    public static int ListMethods_getTypeOfListItems(int list) {
        return resolveHandle(entry(list), "itemType");
    }

    public static void ListMethods_setTypeOfListItems(int list, int type) {
        set(list, "itemType", entry(type).name());
    }

    public static int ListMethods_getBaseTypeIdOfListItems(int list) {
        return getInt(list, "baseTypeId");
    }

    public static void ListMethods_setBaseTypeOfListItems(int list, int baseTypeId) {
        set(list, "baseTypeId", baseTypeId);
    }

    public static int ClassListMethods_getItemAccessMethod(int list) {
        return getInt(list, "accessMethod");
    }

    public static void ClassListMethods_setItemAccessMethod(int list, int accessMethod) {
        set(list, "accessMethod", accessMethod);
    }

    public static int OnDemandMethods_getPersistentClass(int onDemand) {
        return resolveHandle(entry(onDemand), "class");
    }

    public static void OnDemandMethods_setPersistentClass(int onDemand, int type) {
        set(onDemand, "class", entry(type).name());
    }

    // ---- members

    public static int BaseTypeMemberMethods_create() {
        return create("MetaBaseTypeMember");
    }

    public static int ContainerMemberMethods_create() {
        return create("MetaContainerMember");
    }

    public static int OnDemandMemberMethods_create() {
        return create("MetaOnDemandMember");
    }

    public static int PersistentClassMemberMethods_create() {
        return create("MetaPersistentClassMember");
    }

    public static int TransientClassMemberMethods_create() {
        return create("MetaTransientClassMember");
    }

    public static String MemberFactoryMethods_getJavaClassName(int member) {
        return entry(member).kind + "Adapter";
    }

    public static String MemberMethods_getMemberName(int member) {
        return entry(member).name();
    }

    public static void MemberMethods_setMemberName(int member, String name) {
        set(member, "name", name);
    }

    public static int MemberMethods_getMemberType(int member) {
        return resolveHandle(entry(member), "typeName");
    }

    public static void MemberMethods_setMemberTypeName(int member, String typeName) {
        set(member, "typeName", typeName);
    }

    public static int MemberMethods_getMemberTypeBaseTypeId(int member) {
        return getInt(member, "baseTypeId");
    }

    public static void MemberMethods_setMemberTypeBaseTypeId(int member, int baseTypeId) {
        set(member, "baseTypeId", baseTypeId);
    }

    public static int MemberMethods_getNumberOfArrayItems(int member) {
        return getInt(member, "arrayItems");
    }

    public static void MemberMethods_setNumberOfArrayItems(int member, int numberOfArrayItems) {
        set(member, "arrayItems", numberOfArrayItems);
    }

    public static boolean MemberMethods_isArray(int member) {
        return getInt(member, "arrayItems") > 0;
    }

    public static int MemberMethods_getAccessMethod(int member) {
        return getInt(member, "accessMethod");
    }

    public static void MemberMethods_setAccessMethod(int member, int accessMethod) {
        set(member, "accessMethod", accessMethod);
    }

    public static int MemberMethods_getAccessSpecifier(int member) {
        return getInt(member, "accessSpecifier");
    }

    public static void MemberMethods_setAccessSpecifier(int member, int accessSpecifier) {
        set(member, "accessSpecifier", accessSpecifier);
    }

    public static int MemberMethods_getStorageClass(int member) {
        return getInt(member, "storageClass");
    }

    public static void MemberMethods_setStorageClass(int member, int storageClass) {
        set(member, "storageClass", storageClass);
    }

    public static boolean MemberMethods_isDependent(int member) {
        return getFlag(member, "dependent");
    }

    public static void MemberMethods_setDependent(int member, boolean dependent) {
        set(member, "dependent", dependent);
    }

    public static boolean MemberMethods_isFinal(int member) {
        return getFlag(member, "final");
    }

    public static void MemberMethods_setFinal(int member, boolean isFinal) {
        set(member, "final", isFinal);
    }

    public static boolean MemberMethods_isInitWithNullValues(int member) {
        return getFlag(member, "initWithNull");
    }

    public static void MemberMethods_setInitWithNullValues(int member, boolean initWithNull) {
        set(member, "initWithNull", initWithNull);
    }

    public static boolean MemberMethods_isTransient(int member) {
        return getFlag(member, "transient");
    }

    public static void MemberMethods_setTransient(int member, boolean isTransient) {
        set(member, "transient", isTransient);
    }

    public static boolean MemberMethods_isVolatile(int member) {
        return getFlag(member, "volatile");
    }

    public static void MemberMethods_setVolatile(int member, boolean isVolatile) {
        set(member, "volatile", isVolatile);
    }

    // ---- indexes

    public static int IndexMethods_createIndexDescription(String name, String className) {
        int index = create("IndexDescription");
        set(index, "name", name);
        set(index, "class", className);
        return index;
    }

    public static void IndexMethods_setIndexServiceName(int index, String serviceName) {
        set(index, "service", serviceName);
    }

    public static void IndexMethods_setIndexEntry(int index, int indexEntry, boolean unique) {
        set(index, "entry", entry(indexEntry));
        set(index, "unique", unique);
    }

    public static int IndexMethods_createIndexMemberEntry() {
        return create("IndexMemberEntry");
    }

    public static int IndexMethods_createClassIndexEntry() {
        return create("ClassIndexEntry");
    }

    public static int IndexMethods_createCompoundIndexEntry() {
        return create("CompoundIndexEntry");
    }

    public static int IndexMethods_createFulltextIndexEntry() {
        return create("FulltextIndexEntry");
    }

    public static void IndexMethods_addIndexEntryToCompoundIndexEntry(int compound, int indexEntry) {
        entry(compound).add("entries", entry(indexEntry));
    }

    public static void IndexMethods_setSubIndexEntry(int indexEntry, int subEntry) {
        set(indexEntry, "sub", entry(subEntry));
    }

    public static void IndexMethods_setIndexMemberName(int indexEntry, String memberName) {
        set(indexEntry, "name", memberName);
    }

    public static void IndexMethods_setIndexMemberSignificance(int indexEntry, short significance) {
        set(indexEntry, "significance", (int) significance);
    }

    public static void IndexMethods_setDescending(int indexEntry, boolean descending) {
        set(indexEntry, "descending", descending);
    }

    public static void IndexMethods_setIndexMemberUseI18N(int indexEntry, boolean useI18N) {
        set(indexEntry, "i18n", useI18N);
    }

    public static void IndexMethods_addParamToFulltextIndexEntry(int indexEntry, String keyword, String value,
                                                                 boolean stopword) {
        entry(indexEntry).add("params", Arrays.asList(keyword, value, stopword));
    }
}
