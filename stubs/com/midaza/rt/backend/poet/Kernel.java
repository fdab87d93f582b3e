package com.midaza.rt.backend.poet;

import dictionary.Entry;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the native database kernel (engine and server) behind the *Methods classes of
 * this package, which the poet adapter (rt/db/adapter/poet) calls with int handles. It is plain
 * Java in one process and keeps:
 * <ul>
 * <li>databases: the file that the schema library stand-in (stubs/dictionary) wrote with
 * createDatabase, a map holding "schema" and "types" (the dictionary types the database was made
 * for); the kernel adds "store", the objects, names and counters, and writes the file at each
 * commit. The class ids are those of the persistent classes of "types";</li>
 * <li>transactions: nested begin/commit levels; the changes are kept in the transaction and
 * applied at the outermost commit; write locks and read locks within the process; seals (a
 * version stamp per object) for optimistic verification;</li>
 * <li>records: the values of an object by member name; readers and writers ("accessors") are
 * prepared with the members of a class and move a slot cursor in the order they were
 * prepared;</li>
 * <li>collections, blobs, names, extents and OQL queries (see Oql).</li>
 * </ul>
 * A database opened through a host other than LOCAL (t7) counts as remote: the host must be this
 * machine, directly (localhost or a loopback address) or through the system property
 * com.midaza.poet.server.HOST, which gives the address of HOST. {@link #simulateDisconnect}
 * cuts the remote connections to a host, as a server failure would, until the adapter
 * reconnects them (ReconnectMethods).
 * <p>
 * Errors are LibraryRuntimeExceptions with the numbers below.
 */
final class Kernel {
    static final int NOT_FOUND = -2031, EXISTS = -2035, NAME_NOT_FOUND = -2020, NAME_NOT_UNIQUE = -2021,
        READ_ONLY = -2040, NO_SUCH_OBJECT = -2503, CLASS_NOT_IN_SCHEMA = -2510, QUERY = -3000,
        DISCONNECTED = -4000, NO_CONNECTION = -4001, NO_TRANSACTION = -4011, LOCK_NOT_GRANTED = -4015,
        SEAL_CHANGED = -4020, BAD_HANDLE = -1, END_OF_LIST = -2005;

    static final String CLASS_KEY = "#class";

    private Kernel() {
    }

    static LibraryRuntimeException error(int code, String text) {
        return new LibraryRuntimeException(code, text);
    }

    static String errorString(int code) {
        switch (code) {
        case NOT_FOUND: return "not found";
        case EXISTS: return "already exists";
        case NAME_NOT_FOUND: return "object name not found";
        case NAME_NOT_UNIQUE: return "object name not unique";
        case READ_ONLY: return "database is read only";
        case NO_SUCH_OBJECT: return "object not found";
        case CLASS_NOT_IN_SCHEMA: return "class not in the schema of the database";
        case QUERY: return "query error";
        case DISCONNECTED: return "connection to the server lost";
        case NO_CONNECTION: return "no connection to the server";
        case NO_TRANSACTION: return "no active transaction";
        case LOCK_NOT_GRANTED: return "lock not granted";
        case SEAL_CHANGED: return "object was changed by another transaction";
        default: return "error " + code;
        }
    }

    // ------------------------------------------------------------------ handles

    private static final List<Object> objects = new ArrayList<>(Arrays.asList((Object) null));
    private static final Map<Object, Integer> handles = new IdentityHashMap<>();

    static synchronized int handle(Object o) {
        if (o == null)
            return 0;
        Integer h = handles.get(o);
        if (h == null) {
            handles.put(o, h = objects.size());
            objects.add(o);
        }
        return h;
    }

    static synchronized void release(int h) {
        if (h > 0 && h < objects.size())
            handles.remove(objects.set(h, null));
    }

    static synchronized <T> T get(int h, Class<T> type) {
        Object o = h > 0 && h < objects.size() ? objects.get(h) : null;
        if (!type.isInstance(o))
            throw error(BAD_HANDLE, "invalid " + type.getSimpleName() + " handle " + h);
        return type.cast(o);
    }

    static Db db(int h) {
        return get(h, Db.class).check();
    }

    static Txn txn(int h) {
        Txn t = get(h, Txn.class);
        t.db.check();
        return t;
    }

    /** The transaction of a handle, or null for handle 0 (reads outside transactions). */
    static Txn txnOrNull(int h) {
        return h == 0 ? null : txn(h);
    }

    // ------------------------------------------------------------------ stored state

    /** An object reference: block id, object id (lval, hval) and class id. */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final int blk, l, cls;
        final short hv;

        Ref(int blk, int l, short hv, int cls) {
            this.blk = blk;
            this.l = l;
            this.hv = hv;
            this.cls = cls;
        }

        long oid() {
            return Kernel.oid(l, hv);
        }

        int[] toArray() {
            return new int[] { blk, l, hv, cls };
        }

        void fill(int[] buf) {
            buf[0] = blk;
            buf[1] = l;
            buf[2] = hv;
            buf[3] = cls;
        }
    }

    static long oid(int l, short hv) {
        return ((long) hv << 32) | (l & 0xffffffffL);
    }

    /** A stored object: its class id, seal and values. */
    static final class Rec implements Serializable {
        private static final long serialVersionUID = 1L;
        final int classId;
        long seal;
        final Map<String, Object> values;

        Rec(int classId, long seal, Map<String, Object> values) {
            this.classId = classId;
            this.seal = seal;
            this.values = values;
        }
    }

    /** What the kernel adds to a database file. */
    static final class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        long nextOid = 1;
        long nextSeal = 1;
        final TreeMap<Long, Rec> objects = new TreeMap<>();
        final TreeMap<String, Ref> names = new TreeMap<>();
        /** The member types of each class as its writers were prepared, by class name. */
        final Map<String, Map<String, Integer>> memberTypes = new HashMap<>();
        /**
         * The members of each class as its writers were prepared, by class name: name, type id,
         * item type and, for an embedded member, the class of the embedded object.
         */
        Map<String, List<String[]>> members = new HashMap<>();
    }

    /** A database file as shared by all connections of this process. */
    static final class Shared {
        final File file;
        final Map<String, Object> contents;
        final Store store;
        final Map<String, Integer> classIds = new HashMap<>();
        final Map<Integer, String> classNames = new HashMap<>();
        /** The Java names of a class and its base classes, by class id. */
        final Map<Integer, Set<String>> ancestors = new HashMap<>();
        final Map<Long, Txn> writeLocks = new HashMap<>();
        final Map<Long, Set<Txn>> readLocks = new HashMap<>();
        int connections;

        Shared(File file, Map<String, Object> contents) {
            this.file = file;
            this.contents = contents;
            Store s = (Store) contents.get("store");
            store = s != null ? s : new Store();
            readTypes((List<Entry>) contents.get("types"));
        }

        private void readTypes(List<Entry> types) {
            if (types == null)
                return;
            Map<String, Entry> byJavaName = new HashMap<>();
            for (int i = 0; i < types.size(); i++) {
                Entry t = types.get(i);
                if (!t.kind.endsWith("Class"))
                    continue;
                String javaName = javaName(t);
                byJavaName.put(javaName, t);
                Object id = t.get("classId");
                int classId = id != null ? (Integer) id : 100000 + i;
                classIds.put(javaName, classId);
                classIds.put(t.name(), classId);
                classNames.put(classId, javaName);
            }
            for (Map.Entry<String, Entry> e : byJavaName.entrySet()) {
                Set<String> names = new HashSet<>();
                collect(e.getValue(), byJavaName, types, names);
                names.add("java.lang.Object");
                ancestors.put(classIds.get(e.getKey()), names);
            }
        }

        private void collect(Entry t, Map<String, Entry> byJavaName, List<Entry> types, Set<String> names) {
            if (t == null || !names.add(javaName(t)))
                return;
            for (Object b : t.list("bases")) {
                String base = (String) ((List) b).get(0);
                Entry bt = null;
                for (Entry c : types)
                    if (c.kind.endsWith("Class") && (c.name().equals(base) || javaName(c).equals(base)))
                        bt = c;
                collect(bt, byJavaName, types, names);
            }
        }

        static String javaName(Entry t) {
            Map<String, String> aliases = (Map<String, String>) t.get("aliases");
            if (aliases != null && aliases.get("PtJava") != null)
                return aliases.get("PtJava");
            if (aliases != null && aliases.get("ODMG30") != null)
                return aliases.get("ODMG30");
            return t.name();
        }

        synchronized void save() {
            contents.put("store", store);
            try {
                Entry.write(file, contents);
            } catch (IOException e) {
                throw error(READ_ONLY, "cannot write database " + file + ": " + e.getMessage());
            }
        }
    }

    private static final Map<File, Shared> shared = new HashMap<>();

    /** One connection to a database. */
    static final class Db {
        final Shared shared;
        final String host;
        final boolean readOnly;
        final boolean remote;
        volatile boolean disconnected;
        final List<Txn> txns = new ArrayList<>();

        Db(Shared shared, String host, boolean readOnly, boolean remote) {
            this.shared = shared;
            this.host = host;
            this.readOnly = readOnly;
            this.remote = remote;
        }

        Db check() {
            if (disconnected)
                throw error(DISCONNECTED, "connection to server " + host + " lost");
            return this;
        }

        Store store() {
            return shared.store;
        }

        int classId(String className) {
            Integer id = shared.classIds.get(className);
            if (id == null)
                throw error(CLASS_NOT_IN_SCHEMA, "class " + className + " is not in the schema of database "
                                                 + shared.file.getName());
            return id;
        }

        String className(int classId) {
            String name = shared.classNames.get(classId);
            if (name == null)
                throw error(CLASS_NOT_IN_SCHEMA, "no class with id " + classId + " in the schema of database "
                                                 + shared.file.getName());
            return name;
        }

        /** The first base class of a class of the schema, by Java name; null for none. */
        String baseClass(String className) {
            List<Entry> types = (List<Entry>) shared.contents.get("types");
            Entry found = null;
            for (Entry t : types)
                if (t.kind.endsWith("Class") && (Shared.javaName(t).equals(className) || t.name().equals(className)))
                    found = t;
            if (found == null)
                throw error(CLASS_NOT_IN_SCHEMA, "class " + className + " is not in the schema of database "
                                                 + shared.file.getName());
            for (Object b : found.list("bases")) {
                String base = (String) ((List) b).get(0);
                if (base.equals("PtObject"))
                    continue;
                for (Entry t : types)
                    if (t.kind.endsWith("Class") && t.name().equals(base))
                        return Shared.javaName(t);
                return base;
            }
            return null;
        }

        boolean isA(int classId, String className) {
            Set<String> a = shared.ancestors.get(classId);
            return a != null && a.contains(className);
        }
    }

    static synchronized int open(String host, String path, boolean readOnly, boolean remote) {
        if (remote)
            checkServer(host);
        File file = new File(path).getAbsoluteFile();
        Shared s = shared.get(file);
        if (s == null) {
            if (!file.isFile())
                throw error(NOT_FOUND, "database " + path + " not found");
            Map<String, Object> contents;
            try {
                contents = Entry.read(file);
            } catch (IOException | RuntimeException e) {
                throw error(NOT_FOUND, "database " + path + " cannot be read: " + e.getMessage());
            }
            if (!contents.containsKey("types"))
                throw error(NOT_FOUND, "database " + path + " has no schema");
            s = new Shared(file, contents);
            shared.put(file, s);
        }
        if (!readOnly && !file.canWrite())
            throw error(READ_ONLY, "database " + path + " is write protected");
        s.connections++;
        return handle(new Db(s, host, readOnly, remote));
    }

    static synchronized void close(int dbHdl) {
        Db db = get(dbHdl, Db.class);
        for (Txn t : new ArrayList<>(db.txns))
            t.reset();
        if (--db.shared.connections == 0)
            shared.remove(db.shared.file);
        release(dbHdl);
    }

    /** Refuses a server host that is not this machine, without asking a name service. */
    static void checkServer(String host) {
        String address = System.getProperty("com.midaza.poet.server." + host, host);
        boolean local = address.equalsIgnoreCase("localhost") || address.equals("::1")
            || address.matches("127\\.\\d+\\.\\d+\\.\\d+");
        try {
            local = local && InetAddress.getByName(address).isLoopbackAddress();
        } catch (IOException e) {
            local = false;
        }
        if (!local)
            throw error(NO_CONNECTION, "no connection to server " + host
                                        + " (set com.midaza.poet.server." + host + " to an address of this machine)");
    }

    /** Cuts the connections to the server host: their transactions lose their changes and locks. */
    static synchronized void disconnect(String host) {
        for (Object o : objects)
            if (o instanceof Db && ((Db) o).remote && ((Db) o).host.equalsIgnoreCase(host)) {
                Db db = (Db) o;
                db.disconnected = true;
                for (Txn t : new ArrayList<>(db.txns))
                    t.reset();
            }
    }

    // ------------------------------------------------------------------ transactions

    static final class Txn {
        final Db db;
        final int readLock;
        final boolean optimistic;
        String name;
        int level;
        long startStamp;
        final Map<Long, Rec> written = new LinkedHashMap<>();
        final Set<Long> deleted = new HashSet<>();
        final Map<String, Ref> bound = new HashMap<>();
        final Set<String> unbound = new HashSet<>();
        final Map<Long, Long> readSeals = new HashMap<>();

        Txn(Db db, int readLock, boolean optimistic) {
            this.db = db;
            this.readLock = readLock;
            this.optimistic = optimistic;
        }

        boolean active() {
            return level > 0;
        }

        /** Drops the changes and locks. */
        void reset() {
            synchronized (Kernel.class) {
                written.clear();
                deleted.clear();
                bound.clear();
                unbound.clear();
                readSeals.clear();
                level = 0;
                db.shared.writeLocks.values().removeIf(t -> t == this);
                for (Iterator<Set<Txn>> i = db.shared.readLocks.values().iterator(); i.hasNext();) {
                    Set<Txn> s = i.next();
                    s.remove(this);
                    if (s.isEmpty())
                        i.remove();
                }
            }
        }

        /** The visible record of an object, or null. */
        Rec find(long oid) {
            if (deleted.contains(oid))
                return null;
            Rec r = written.get(oid);
            return r != null ? r : db.store().objects.get(oid);
        }

        void lockRead(long oid) {
            synchronized (Kernel.class) {
                Txn w = db.shared.writeLocks.get(oid);
                if (w != null && w != this)
                    throw error(LOCK_NOT_GRANTED, "object " + oid + " is write locked by another transaction");
                db.shared.readLocks.computeIfAbsent(oid, k -> new HashSet<>()).add(this);
            }
        }

        void lockWrite(long oid) {
            synchronized (Kernel.class) {
                Txn w = db.shared.writeLocks.get(oid);
                if (w != null && w != this)
                    throw error(LOCK_NOT_GRANTED, "object " + oid + " is write locked by another transaction");
                Set<Txn> readers = db.shared.readLocks.get(oid);
                if (readers != null)
                    for (Txn r : readers)
                        if (r != this && r.active())
                            throw error(LOCK_NOT_GRANTED, "object " + oid + " is read locked by another transaction");
                db.shared.writeLocks.put(oid, this);
            }
        }

        void noteRead(long oid, Rec r) {
            if (!active())
                return;
            if (r != null && !written.containsKey(oid) && !readSeals.containsKey(oid))
                readSeals.put(oid, r.seal);
            if (readLock != 0 && !optimistic)
                lockRead(oid);
        }

        void write(long oid, Rec r) {
            if (db.readOnly)
                throw error(READ_ONLY, "database " + db.shared.file.getName() + " is opened read only");
            lockWrite(oid);
            deleted.remove(oid);
            written.put(oid, r);
        }

        void delete(long oid) {
            if (db.readOnly)
                throw error(READ_ONLY, "database " + db.shared.file.getName() + " is opened read only");
            if (find(oid) == null)
                throw error(NO_SUCH_OBJECT, "object " + oid + " not found");
            lockWrite(oid);
            written.remove(oid);
            deleted.add(oid);
        }

        /** Checks the seals of the changed objects that were read, then applies the changes. */
        void apply() {
            synchronized (Kernel.class) {
                Store st = db.store();
                Set<Long> changed = new HashSet<>(written.keySet());
                changed.addAll(deleted);
                for (Long oid : changed) {
                    Long seal = readSeals.get(oid);
                    Rec now = st.objects.get(oid);
                    if (seal != null && (now == null || now.seal != seal))
                        throw error(SEAL_CHANGED, "object (0:" + (short) (oid >>> 32) + "-" + (int) (long) oid
                                                  + ") was changed by another transaction");
                }
                if (changed.isEmpty() && bound.isEmpty() && unbound.isEmpty())
                    return;
                for (Map.Entry<Long, Rec> e : written.entrySet()) {
                    e.getValue().seal = st.nextSeal++;
                    st.objects.put(e.getKey(), e.getValue());
                }
                for (Long oid : deleted)
                    st.objects.remove(oid);
                for (String n : unbound)
                    st.names.remove(n);
                st.names.putAll(bound);
                written.clear();
                deleted.clear();
                bound.clear();
                unbound.clear();
                readSeals.clear();
                db.shared.save();
            }
        }
    }

    static synchronized long newOid(Db db) {
        Store st = db.store();
        long id = st.nextOid++;
        return id;
    }

    // ------------------------------------------------------------------ accessors

    static final class Member {
        final String name;
        final int type;
        final String itemType;
        final Accessor embedded;

        Member(String name, int type, String itemType, Accessor embedded) {
            this.name = name;
            this.type = type;
            this.itemType = itemType;
            this.embedded = embedded;
        }
    }

    /** A prepared reader or writer of the objects of a class. */
    static final class Accessor {
        final Db db;
        final String className;
        final boolean writer;
        final List<Member> members = new ArrayList<>();
        Map<String, Object> record = new HashMap<>();
        int cursor;
        /** The object written or read, for a top-level accessor. */
        Ref target;
        Txn txn;

        Accessor(Db db, String className, boolean writer) {
            this.db = db;
            this.className = className;
            this.writer = writer;
        }

        void add(String name, int type, String itemType) {
            if (type == 18) {
                // a serialized member: its blob, then the references of the objects it holds
                members.add(new Member(name, 12, itemType, null));
                members.add(new Member(name + "$refs", 17, null, null));
            } else {
                members.add(new Member(name, type, itemType, null));
            }
        }

        Member member() {
            if (cursor >= members.size())
                throw error(END_OF_LIST, "no more members to access in " + className);
            return members.get(cursor);
        }

        /** Puts the next value; a writer only. */
        void put(Object value) {
            record.put(member().name, value);
            cursor++;
        }

        /** Takes the next value; a reader only. */
        Object take() {
            Object v = record.get(member().name);
            cursor++;
            position();
            return v;
        }

        /** Starts a new record to write. */
        void fresh() {
            record = new HashMap<>();
            record.put(CLASS_KEY, className);
            cursor = 0;
            for (Member m : members)
                if (m.embedded != null)
                    m.embedded.fresh();
        }

        /** Starts reading the given record. */
        void load(Map<String, Object> values) {
            record = values != null ? values : new HashMap<>();
            cursor = 0;
            position();
        }

        /** Loads the embedded record of the member at the cursor into its accessor. */
        void position() {
            if (!writer && cursor < members.size() && members.get(cursor).embedded != null)
                members.get(cursor).embedded.load((Map<String, Object>) record.get(members.get(cursor).name));
        }

        /** The member types, for queries. */
        Map<String, Integer> types() {
            Map<String, Integer> t = new HashMap<>();
            for (Member m : members)
                t.put(m.name, m.embedded != null ? 0 : m.type);
            return t;
        }

        /** The members as descriptions: name, type id (-1 embedded), item type, embedded class. */
        List<String[]> describe() {
            List<String[]> d = new ArrayList<>();
            for (Member m : members)
                if (!m.name.endsWith("$refs"))
                    d.add(new String[] { m.name, String.valueOf(m.embedded != null ? -1 : m.type), m.itemType,
                                         m.embedded != null ? m.embedded.className : null });
            return d;
        }

        /** The record written so far, replaced by a fresh one. */
        Map<String, Object> takeRecord() {
            Map<String, Object> r = record;
            synchronized (Kernel.class) {
                Store st = db.store();
                st.memberTypes.put(className, types());
                if (st.members == null)
                    st.members = new HashMap<>();
                st.members.put(className, describe());
            }
            fresh();
            return r;
        }
    }

    static Accessor acc(int h) {
        Accessor a = get(h, Accessor.class);
        a.db.check();
        return a;
    }

    static boolean isWrapper(int type) {
        return (type & 0x80) != 0 && type < 256;
    }

    // ------------------------------------------------------------------ collections and blobs

    /** A collection: references (Ref), values, or embedded records. */
    static final class Coll {
        final Db db;
        List<Object> elements;
        final String itemType;
        int readIndex;

        Coll(Db db, List<Object> elements, String itemType) {
            this.db = db;
            this.elements = elements;
            this.itemType = itemType;
        }
    }

    static Coll coll(int h) {
        Coll c = get(h, Coll.class);
        c.db.check();
        return c;
    }

    static final class Blob {
        byte[] bytes = new byte[0];
    }

    static Blob blob(int h) {
        return get(h, Blob.class);
    }

    // ------------------------------------------------------------------ reconnect

    static final class Reconnect {
        final Db db;
        final List<Object[]> locks = new ArrayList<>();

        Reconnect(Db db) {
            this.db = db;
        }
    }
}
