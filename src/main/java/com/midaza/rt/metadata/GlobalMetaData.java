package com.midaza.rt.metadata;

import com.midaza.rt.db.BindingSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of the meta data model: all classes, packages, schemata and
 * databases of one view, plus the global options.
 * <p>
 * Tools hold one for the user options they read and one for the registration
 * data they build from them; the runtime holds one per class manager. Each
 * starts with the built-in classes: java.lang.Object ({@link #OBJECT}), the
 * standard collection and map classes, which are implemented by the tracked
 * classes named by the TRACKED_*_NAME constants, and the storage system class.
 * With ODMG enabled the ODMG classes are added, among them the name class with
 * its name index; the global name settings (nameSignificance, nameUnique) are
 * the settings of that index.
 * <p>
 * The model is not synchronized; at run time the class manager serializes
 * the changes.
 */
public class GlobalMetaData
    extends MetaData
{
    public static final String OBJECT_CLASS_NAME = "java.lang.Object";

    private static final String TRACKED_PACKAGE = "com.midaza.rt.db.tracked.";
    public static final String TRACKED_ARRAY_LIST_NAME = TRACKED_PACKAGE + "TrackedArrayList";
    public static final String TRACKED_HASH_SET_NAME = TRACKED_PACKAGE + "TrackedHashSet";
    public static final String TRACKED_TREE_SET_NAME = TRACKED_PACKAGE + "TrackedTreeSet";
    public static final String TRACKED_LINKED_LIST_NAME = TRACKED_PACKAGE + "TrackedLinkedList";
    public static final String TRACKED_VECTOR_NAME = TRACKED_PACKAGE + "TrackedVector";
    public static final String TRACKED_HASH_MAP_NAME = TRACKED_PACKAGE + "TrackedHashMap";
    public static final String TRACKED_TREE_MAP_NAME = TRACKED_PACKAGE + "TrackedTreeMap";
    public static final String TRACKED_HASHTABLE_NAME = TRACKED_PACKAGE + "TrackedHashtable";

    private static final String STORAGE_CLASS_NAME = "com.midaza.jdo.Storage";
    private static final String NAME_CLASS_NAME = "com.midaza.odmg.adapter.poet.Name";
    private static final String NAME_INDEX_NAME = "PtName_nameIdx";
    private static final String NAME_INDEX_MEMBER = "name";

    private static final String ODMG_PACKAGE = "com.midaza.odmg.util.";
    private static final String[] ODMG_COLLECTION_NAMES = {
        ODMG_PACKAGE + "ArrayOfObject",
        ODMG_PACKAGE + "BagOfObject",
        ODMG_PACKAGE + "LargeArrayOfObject",
        ODMG_PACKAGE + "ListOfObject",
        ODMG_PACKAGE + "SetOfObject",
    };
    private static final String ODMG_MAP_NAME = ODMG_PACKAGE + "MapOfStringToObject";

    /**
     * The standard collection and map classes, each with its tracked
     * implementation and whether it is an interface.
     */
    private static final Object[][] STANDARD_COLLECTIONS = {
        { "java.util.Collection", TRACKED_ARRAY_LIST_NAME, Boolean.TRUE },
        { "java.util.List", TRACKED_ARRAY_LIST_NAME, Boolean.TRUE },
        { "java.util.Set", TRACKED_HASH_SET_NAME, Boolean.TRUE },
        { "java.util.SortedSet", TRACKED_TREE_SET_NAME, Boolean.TRUE },
        { "java.util.ArrayList", TRACKED_ARRAY_LIST_NAME, Boolean.FALSE },
        { "java.util.LinkedList", TRACKED_LINKED_LIST_NAME, Boolean.FALSE },
        { "java.util.Vector", TRACKED_VECTOR_NAME, Boolean.FALSE },
        { "java.util.HashSet", TRACKED_HASH_SET_NAME, Boolean.FALSE },
        { "java.util.TreeSet", TRACKED_TREE_SET_NAME, Boolean.FALSE },
    };
    private static final Object[][] STANDARD_MAPS = {
        { "java.util.Map", TRACKED_HASH_MAP_NAME, Boolean.TRUE },
        { "java.util.SortedMap", TRACKED_TREE_MAP_NAME, Boolean.TRUE },
        { "java.util.HashMap", TRACKED_HASH_MAP_NAME, Boolean.FALSE },
        { "java.util.TreeMap", TRACKED_TREE_MAP_NAME, Boolean.FALSE },
        { "java.util.Hashtable", TRACKED_HASHTABLE_NAME, Boolean.FALSE },
    };

    private static final Comparator byName = new Comparator() {
            public int compare(Object a, Object b)
            {
                return ((MetaData)a).getName().compareTo(((MetaData)b).getName());
            }
        };

    /**
     * The class meta data of java.lang.Object, the root of the hierarchy and
     * the type of fields whose type is not known.
     */
    public final ClassMetaData OBJECT;

    private final BindingSupport bindingSupport;
    private final boolean registration;

    private final Map classes = new LinkedHashMap();
    private final Map packages = new LinkedHashMap();
    private final Map schemata = new LinkedHashMap();
    private final Map databases = new LinkedHashMap();

    private File defaultDatabasePath = new File(".");
    private boolean defaultDatabasePathIsDefault = true;
    private boolean enableOdmg;
    private boolean enableOdmgIsDefault = true;
    private int nameSignificance;
    private boolean nameSignificanceIsDefault = true;
    private boolean nameUnique = true;
    private boolean nameUniqueIsDefault = true;

    /**
     * Same as <code>GlobalMetaData(bindingSupport, false)</code>.
     */
    public GlobalMetaData(BindingSupport bindingSupport)
    {
        this(bindingSupport, false);
    }

    /**
     * Same as <code>GlobalMetaData(bindingSupport, registration, false)</code>.
     */
    public GlobalMetaData(BindingSupport bindingSupport, boolean registration)
    {
        this(bindingSupport, registration, false);
    }

    /**
     * @param bindingSupport makes the exceptions of the model
     * @param registration true for meta data that is registered in a schema:
     * the built-in system classes then come with the fields they are
     * registered with. Otherwise (user options, run time) they come without;
     * at run time the fields are taken from the Java classes.
     * @param enableOdmg whether the ODMG built-in classes are included
     */
    public GlobalMetaData(BindingSupport bindingSupport, boolean registration, boolean enableOdmg)
    {
        super("");
        this.bindingSupport = bindingSupport;
        this.registration = registration;

        OBJECT = addBuiltIn(OBJECT_CLASS_NAME, TypeMetaData.ID_OBJECT, false, true, true);
        addStandard(STANDARD_COLLECTIONS, TypeMetaData.ID_COLLECTION);
        addStandard(STANDARD_MAPS, TypeMetaData.ID_MAP);
        addBuiltIn(STORAGE_CLASS_NAME, TypeMetaData.ID_OBJECT, false, true, true);
        if(enableOdmg) setEnableOdmg(true);
    }

    private BuiltInClassMetaData addBuiltIn(String className, int id, boolean embedded,
                                            boolean persistenceCapable,
                                            boolean registeredInSchema)
    {
        BuiltInClassMetaData result = new BuiltInClassMetaData
            (this, className, id, embedded, persistenceCapable, registeredInSchema);
        classes.put(className, result);
        return result;
    }

    /**
     * Adds the ODMG built-in classes: the ODMG collections and map, and the
     * name class with its name index.
     */
    private void addOdmgBuiltIns()
    {
        for(int i = 0; i < ODMG_COLLECTION_NAMES.length; i++) {
            addBuiltIn(ODMG_COLLECTION_NAMES[i], TypeMetaData.ID_COLLECTION, false, true, true);
        }
        addBuiltIn(ODMG_MAP_NAME, TypeMetaData.ID_MAP, false, true, true);

        BuiltInClassMetaData nameClass = addBuiltIn(NAME_CLASS_NAME, TypeMetaData.ID_OBJECT, false, true, true);
        if(registration) {
            List fields = new ArrayList();
            FieldMetaData name = new FieldMetaData(nameClass, NAME_INDEX_MEMBER);
            name.setTypeMetaData(BasicTypeMetaData.get("java.lang.String"));
            fields.add(name);
            FieldMetaData object = new FieldMetaData(nameClass, "object");
            object.setTypeMetaData(OBJECT);
            fields.add(object);
            nameClass.setUnsortedFieldMetaData(fields);
            nameClass.propagateValues();
        }
        IndexMetaData index = new IndexMetaData(NAME_INDEX_NAME);
        index.setBuiltIn(true);
        index.appendMember(NAME_INDEX_MEMBER);
        nameClass.addUsedIndex(index);
        applyNameSettings();
    }

    /**
     * Adds the standard collection or map classes of the table, each
     * implemented by its tracked class.
     */
    private void addStandard(Object[][] table, int id)
    {
        for(int i = 0; i < table.length; i++) {
            String trackedName = (String)table[i][1];
            BuiltInClassMetaData tracked = (BuiltInClassMetaData)classes.get(trackedName);
            if(tracked == null) {
                tracked = addBuiltIn(trackedName, id, true, true, false);
                tracked.setImplementator(tracked);
            }
            BuiltInClassMetaData standard = addBuiltIn((String)table[i][0], id, true, false, false);
            standard.setInterface(((Boolean)table[i][2]).booleanValue());
            standard.setImplementator(tracked);
        }
    }

    /**
     * Applies nameSignificance and nameUnique to the name index, if there is
     * one.
     */
    private void applyNameSettings()
    {
        ClassMetaData nameClass = getClassMetaData(NAME_CLASS_NAME);
        IndexMetaData index = nameClass == null ? null : nameClass.getUsedIndex(NAME_INDEX_NAME);
        if(index == null) return;
        index.setUnique(nameUnique);
        index.setUniqueIsDefault(nameUniqueIsDefault);
        IndexMemberMetaData member = index.getOrCreateIndexMemberMetaData(NAME_INDEX_MEMBER);
        member.setSignificance(nameSignificance);
        member.setSignificanceIsDefault(nameSignificanceIsDefault);
    }

    BindingSupport bindingSupport()
    {
        return bindingSupport;
    }

    /**
     * All classes, built-in ones included. The iterator's remove takes a class
     * out of the global meta data.
     */
    public Iterator getAllClassMetaData()
    {
        return classes.values().iterator();
    }

    /**
     * All databases (DatabaseMetaData), in the order they were entered.
     */
    public Collection getAllDatabaseMetaData()
    {
        return Collections.unmodifiableCollection(databases.values());
    }

    /**
     * All packages (PackageMetaData), in the order they were entered.
     */
    public Collection getAllPackageMetaData()
    {
        return Collections.unmodifiableCollection(packages.values());
    }

    /**
     * All schemata (DbOrSchemaMetaData), in the order they were entered.
     */
    public Collection getAllSchemaMetaData()
    {
        return Collections.unmodifiableCollection(schemata.values());
    }

    /**
     * The class of the given name, or null.
     */
    public ClassMetaData getClassMetaData(String className)
    {
        return (ClassMetaData)classes.get(className);
    }

    /**
     * The directory that relative database and schema names refer to.
     */
    public File getDefaultDatabasePath()
    {
        return defaultDatabasePath;
    }

    public boolean getDefaultDatabasePathIsDefault()
    {
        return defaultDatabasePathIsDefault;
    }

    /**
     * A readable listing of the settings and of all classes but the built-in
     * ones, for checking what was read.
     */
    public String getDump()
    {
        StringBuffer b = new StringBuffer();
        b.append("global: defaultDatabasePath=").append(defaultDatabasePath)
            .append(" enableOdmg=").append(enableOdmg)
            .append(" nameSignificance=").append(nameSignificance)
            .append(" nameUnique=").append(nameUnique).append('\n');
        for(Iterator i = schemata.values().iterator(); i.hasNext(); ) {
            DbOrSchemaMetaData s = (DbOrSchemaMetaData)i.next();
            b.append("schema ").append(s.getName())
                .append(": physicalName=").append(s.getPhysicalName())
                .append(" oneFile=").append(s.getOneFile()).append('\n');
        }
        for(Iterator i = databases.values().iterator(); i.hasNext(); ) {
            DatabaseMetaData d = (DatabaseMetaData)i.next();
            b.append("database ").append(d.getName())
                .append(": physicalName=").append(d.getPhysicalName())
                .append(" oneFile=").append(d.getOneFile())
                .append(" schema=").append(d.getSchemaName()).append('\n');
        }
        for(Iterator i = sorted(packages.values()).iterator(); i.hasNext(); ) {
            PackageMetaData p = (PackageMetaData)i.next();
            b.append("package ").append(p.getName())
                .append(": schema=").append(p.getSchema())
                .append(" hasExtent=").append(p.getHasExtent())
                .append(" incremental=").append(p.getIncremental())
                .append(" unicode=").append(p.getUnicode()).append('\n');
        }
        for(Iterator i = sorted(classes.values()).iterator(); i.hasNext(); ) {
            ClassMetaData c = (ClassMetaData)i.next();
            if(!c.isBuiltIn()) dumpClass(b, c);
        }
        return b.toString();
    }

    private static void dumpClass(StringBuffer b, ClassMetaData c)
    {
        b.append(c.isInterface() ? "interface " : "class ").append(c.getName());
        if(c.getBaseClass() != null) {
            b.append(" extends ").append(c.getBaseClass().getName());
        }
        ClassMetaData[] interfaces = c.getInterfaces();
        for(int i = 0; i < interfaces.length; i++) {
            b.append(i == 0 ? " implements " : ", ").append(interfaces[i].getName());
        }
        b.append(": alias=").append(c.getAlias())
            .append(" registered=").append(c.getRegisteredClassMetaData().getName())
            .append(" embedded=").append(c.getEmbedded())
            .append(" hasExtent=").append(c.getHasExtent())
            .append(" incremental=").append(c.getIncremental())
            .append(" unicode=").append(c.getUnicode())
            .append(" weak=").append(c.getWeak())
            .append(" verifiable=").append(c.getVerifiable())
            .append(" merged=").append(c.isMergedWithUserOptions()).append('\n');
        for(int i = 0; i < c.getNumberOfFields(); i++) {
            FieldMetaData f = c.getFieldMetaData(i);
            b.append("  field ").append(f.getName())
                .append(": type=").append(f.getTypeMetaData())
                .append(" itemType=").append(f.getItemType())
                .append(" keyType=").append(f.getKeyType())
                .append(" valueType=").append(f.getValueType())
                .append(" embedded=").append(f.getEmbedded())
                .append(" itemsEmbedded=").append(f.getItemsEmbedded())
                .append(" depend=").append(f.getDepend())
                .append(" serialized=").append(f.getSerialized())
                .append(" incremental=").append(f.getIncremental())
                .append(" unicode=").append(f.getUnicode())
                .append(" nullValue=").append(f.getNullValue())
                .append(" persistenceModifier=").append(f.getPersistenceModifier())
                .append('\n');
        }
        for(Iterator i = c.getUsedIndexes().iterator(); i.hasNext(); ) {
            IndexMetaData x = (IndexMetaData)i.next();
            b.append("  index ").append(x.getName())
                .append(": class=").append(x.getClassName())
                .append(" unique=").append(x.getUnique())
                .append(" fulltext=").append(x.getFulltext())
                .append(" explicit=").append(x.getExplicit())
                .append(" service=").append(x.getService())
                .append(" maxEntries=").append(x.getMaxEntries())
                .append(" maxDupEntries=").append(x.getMaxDupEntries())
                .append('\n');
            IndexMemberMetaData[] members = x.getOrCreateIndexMemberMetaData();
            for(int m = 0; m < members.length; m++) {
                b.append("    member ").append(members[m].getName())
                    .append(": descending=").append(members[m].getDescending())
                    .append(" lexicalOrder=").append(members[m].getLexicalOrder())
                    .append(" significance=").append(members[m].getSignificance())
                    .append('\n');
            }
        }
    }

    public boolean getEnableOdmg()
    {
        return enableOdmg;
    }

    public boolean getEnableOdmgIsDefault()
    {
        return enableOdmgIsDefault;
    }

    /**
     * The significance of the name index member.
     */
    public int getNameSignificance()
    {
        return nameSignificance;
    }

    public boolean getNameSignificanceIsDefault()
    {
        return nameSignificanceIsDefault;
    }

    /**
     * Whether the name index is unique.
     */
    public boolean getNameUnique()
    {
        return nameUnique;
    }

    public boolean getNameUniqueIsDefault()
    {
        return nameUniqueIsDefault;
    }

    /**
     * Returns the class of the given name, entering a new one if there is
     * none.
     */
    public ClassMetaData getOrCreateClassMetaData(String className)
    {
        ClassMetaData result = getClassMetaData(className);
        if(result == null) {
            result = new ClassMetaData(this, className);
            classes.put(className, result);
        }
        return result;
    }

    /**
     * Returns the database of the given name, entering a new one if there is
     * none.
     */
    public DatabaseMetaData getOrCreateDatabaseMetaData(String databaseName)
    {
        DatabaseMetaData result = (DatabaseMetaData)databases.get(databaseName);
        if(result == null) {
            result = new DatabaseMetaData(this, databaseName);
            if(databaseName != null) databases.put(databaseName, result);
        }
        return result;
    }

    /**
     * Returns the built-in class that stores the entries of maps with the
     * given key and value types and null settings, entering it if needed. It
     * is embedded and has the fields "key" and "value".
     * @param nullKey whether keys may be null
     * @param nullValue whether values may be null
     */
    public ClassMetaData getOrCreateMapEntryClassMetaData(
        TypeMetaData keyType, TypeMetaData valueType, boolean nullKey, boolean nullValue)
    {
        String className = "_pt_MapEntry_" + mangle(keyType) + "_" + mangle(valueType)
            + (nullKey ? "_n" : "_x") + (nullValue ? "n" : "x");
        ClassMetaData result = getClassMetaData(className);
        if(result == null) {
            BuiltInClassMetaData entry = addBuiltIn(className, TypeMetaData.ID_OBJECT, true, false, false);
            List fields = new ArrayList();
            FieldMetaData key = new FieldMetaData(entry, "key");
            key.setTypeMetaData(keyType);
            key.setNullValue(nullKey ? FieldMetaData.NULL_VALUE_NONE : FieldMetaData.NULL_VALUE_DEFAULT);
            fields.add(key);
            FieldMetaData value = new FieldMetaData(entry, "value");
            value.setTypeMetaData(valueType);
            value.setNullValue(nullValue ? FieldMetaData.NULL_VALUE_NONE : FieldMetaData.NULL_VALUE_DEFAULT);
            fields.add(value);
            entry.setUnsortedFieldMetaData(fields);
            entry.propagateValues();
            result = entry;
        }
        return result;
    }

    /**
     * A type name as part of a class name: "java.lang.String[]" gives
     * "java_lang_String_A".
     */
    private static String mangle(TypeMetaData type)
    {
        String typeName = (type == null) ? OBJECT_CLASS_NAME : type.getName();
        StringBuffer b = new StringBuffer();
        for(int i = 0; i < typeName.length(); i++) {
            char c = typeName.charAt(i);
            if(c == '[') b.append("_A");
            else if(Character.isJavaIdentifierPart(c)) b.append(c);
            else if(c != ']') b.append('_');
        }
        return b.toString();
    }

    /**
     * Returns the package of the given name ("" for the default package),
     * entering a new one if there is none.
     */
    public PackageMetaData getOrCreatePackageMetaData(String packageName)
    {
        PackageMetaData result = getPackageMetaData(packageName);
        if(result == null) {
            result = new PackageMetaData(this, packageName);
            packages.put(packageName, result);
        }
        return result;
    }

    /**
     * Returns the schema of the given name, entering a new one if there is
     * none. For a null name a new schema is returned that is entered when it is
     * named.
     */
    public DbOrSchemaMetaData getOrCreateSchemaMetaData(String schemaName)
    {
        DbOrSchemaMetaData result = getSchemaMetaData(schemaName);
        if(result == null) {
            result = new DbOrSchemaMetaData(this, schemaName);
            if(schemaName != null) schemata.put(schemaName, result);
        }
        return result;
    }

    /**
     * Returns the type of the given name: a basic type, an array type for
     * names ending in "[]", else a class, which is entered if needed.
     */
    public TypeMetaData getOrCreateTypeMetaData(String typeName)
    {
        if(typeName.endsWith("[]")) {
            return getOrCreateTypeMetaData(typeName.substring(0, typeName.length() - 2))
                .getArrayOf();
        }
        TypeMetaData result = BasicTypeMetaData.get(typeName);
        return result != null ? result : getOrCreateClassMetaData(typeName);
    }

    /**
     * The package of the given name, or null.
     */
    public PackageMetaData getPackageMetaData(String packageName)
    {
        return (PackageMetaData)packages.get(packageName);
    }

    /**
     * The schema of the given name, or null.
     */
    public DbOrSchemaMetaData getSchemaMetaData(String schemaName)
    {
        return (DbOrSchemaMetaData)schemata.get(schemaName);
    }

    /**
     * Whether the class of the given name is one of the ODMG collection
     * classes.
     */
    public static boolean isOdmgCollection(String className)
    {
        for(int i = 0; i < ODMG_COLLECTION_NAMES.length; i++) {
            if(ODMG_COLLECTION_NAMES[i].equals(className)) return true;
        }
        return false;
    }

    /**
     * Sets the values whose IsDefault flag is set to their defaults, for all
     * classes and their fields.
     */
    public void propagateValues()
    {
        for(Iterator i = classes.values().iterator(); i.hasNext(); ) {
            ((ClassMetaData)i.next()).propagateValues();
        }
    }

    public void removeSchemaMetaData(DbOrSchemaMetaData schema)
    {
        schemata.values().remove(schema);
    }

    /**
     * Keeps a schema or database entered under its new name.
     */
    void renamed(DbOrSchemaMetaData md, String oldName)
    {
        Map map = (md instanceof DatabaseMetaData) ? databases : schemata;
        if(oldName != null && map.get(oldName) == md) map.remove(oldName);
        if(md.getName() != null) map.put(md.getName(), md);
    }

    public void setDefaultDatabasePath(File defaultDatabasePath)
    {
        this.defaultDatabasePath = defaultDatabasePath;
    }

    public void setDefaultDatabasePathIsDefault(boolean isDefault)
    {
        this.defaultDatabasePathIsDefault = isDefault;
    }

    /**
     * Enabling ODMG adds the ODMG built-in classes; they stay when it is
     * disabled again.
     */
    public void setEnableOdmg(boolean enableOdmg)
    {
        this.enableOdmg = enableOdmg;
        if(enableOdmg && getClassMetaData(NAME_CLASS_NAME) == null) {
            addOdmgBuiltIns();
        }
    }

    public void setEnableOdmgIsDefault(boolean isDefault)
    {
        this.enableOdmgIsDefault = isDefault;
    }

    public void setNameSignificance(int nameSignificance)
    {
        this.nameSignificance = nameSignificance;
        applyNameSettings();
    }

    public void setNameSignificanceIsDefault(boolean isDefault)
    {
        this.nameSignificanceIsDefault = isDefault;
        applyNameSettings();
    }

    public void setNameUnique(boolean nameUnique)
    {
        this.nameUnique = nameUnique;
        applyNameSettings();
    }

    public void setNameUniqueIsDefault(boolean isDefault)
    {
        this.nameUniqueIsDefault = isDefault;
        applyNameSettings();
    }

    private static List sorted(Collection metaData)
    {
        List result = new ArrayList(metaData);
        Collections.sort(result, byName);
        return result;
    }

    /**
     * Reports the global meta data and then its packages, sorted by name.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        if(visitor.startGlobal(this)) {
            visitor.startGlobalPackages();
            for(Iterator i = sorted(packages.values()).iterator(); i.hasNext(); ) {
                ((PackageMetaData)i.next()).visit(visitor);
            }
            visitor.finishedGlobalPackages();
        }
        visitor.finishedGlobal();
    }
}
