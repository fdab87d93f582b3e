package com.midaza.rt.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A class (or interface) as the tools and the runtime see it: its place in the
 * hierarchy, its slots (the persistent fields), the indexes it uses and its
 * options.
 * <p>
 * Each option is a triplet: the value (getX), the default it would have
 * (getXDefault) and a flag telling whether the user gave it (getXIsDefault).
 * The setters change the value only; the flag is set on its own.
 * {@link #propagateValues()} brings the values whose flag is still set in line
 * with their defaults, which follow the package of the class.
 * <p>
 * The slots are the fields in slot order. For the meta data the tools build
 * from user options and class files, these are the class's own fields, sorted
 * by name; the order in which they were found is kept as well
 * ({@link #getUnsortedFieldsMetaData()}). At run time the slots of the base
 * classes come first.
 * <p>
 * A class is "registered" as another class when its instances are stored as
 * that class (e.g. an interface and its implementation); by default it is
 * registered as itself.
 */
public class ClassMetaData
    extends TypeMetaData
{
    private static final String JAVA_LANG_OBJECT = "java.lang.Object";
    private static final boolean DEFAULT_HAS_EXTENT = true;

    private static final FieldMetaData[] NO_FIELDS = new FieldMetaData[0];
    private static final ClassMetaData[] NO_CLASSES = new ClassMetaData[0];

    /**
     * Orders fields by name, the order of the slots.
     */
    private static final Comparator byName = new Comparator() {
            public int compare(Object a, Object b)
            {
                return ((FieldMetaData)a).getName().compareTo(((FieldMetaData)b).getName());
            }
        };

    private final GlobalMetaData global;

    private int id = ID_OBJECT;
    private int classId;
    private int classVersion;

    private ClassMetaData baseClass;
    private ClassMetaData[] interfaces = NO_CLASSES;
    private boolean isInterface;
    private boolean mergedWithUserOptions;

    private FieldMetaData[] fields = NO_FIELDS;
    private FieldMetaData[] unsortedFields;
    private final List usedIndexes = new ArrayList();

    private ClassMetaData registered = this;
    private boolean registeredIsDefault = true;
    private String alias;
    private boolean aliasIsDefault = true;
    private boolean embedded;
    private boolean embeddedIsDefault = true;
    private boolean hasExtent = DEFAULT_HAS_EXTENT;
    private boolean hasExtentIsDefault = true;
    private boolean incremental;
    private boolean incrementalIsDefault = true;
    private boolean unicode;
    private boolean unicodeIsDefault = true;
    private boolean weak;
    private boolean weakIsDefault = true;
    private boolean verifiable;

    /**
     * Creates class meta data that belongs to the given global meta data but
     * is not entered into it; use
     * {@link GlobalMetaData#getOrCreateClassMetaData(String)} for that.
     */
    public ClassMetaData(GlobalMetaData global, String name)
    {
        super(name);
        this.global = global;
    }

    /**
     * Adds an index to the indexes used by this class.
     * @return false if an index of that name is used already; nothing is
     * changed then
     */
    public boolean addUsedIndex(IndexMetaData index)
    {
        if(getUsedIndex(index.getName()) != null) return false;
        usedIndexes.add(index);
        return true;
    }

    public ClassMetaData asClassMetaData()
    {
        return this;
    }

    /**
     * Copies the user options of this class into the given class meta data,
     * which usually lives in another global meta data: the options the user
     * gave (IsDefault flag not set), the user options of its package, the
     * options of the fields both classes have, the used indexes and the
     * registered class. The destination counts as merged with user options
     * afterwards.
     */
    public void copyUserOptionsInto(ClassMetaData dest)
    {
        GlobalMetaData destGlobal = dest.getGlobalMetaData();

        PackageMetaData pkg = global.getPackageMetaData(getPackageName());
        if(pkg != null && destGlobal != global) {
            pkg.copyUserOptionsInto(destGlobal.getOrCreatePackageMetaData(pkg.getName()));
        }

        if(!aliasIsDefault) {
            dest.alias = alias;
            dest.aliasIsDefault = false;
        }
        if(!embeddedIsDefault) {
            dest.embedded = embedded;
            dest.embeddedIsDefault = false;
        }
        if(!hasExtentIsDefault) {
            dest.hasExtent = hasExtent;
            dest.hasExtentIsDefault = false;
        }
        if(!incrementalIsDefault) {
            dest.incremental = incremental;
            dest.incrementalIsDefault = false;
        }
        if(!unicodeIsDefault) {
            dest.unicode = unicode;
            dest.unicodeIsDefault = false;
        }
        if(!weakIsDefault) {
            dest.weak = weak;
            dest.weakIsDefault = false;
        }
        if(verifiable) dest.verifiable = true;
        if(isInterface) dest.isInterface = true;

        // A class registered as itself stays registered as itself.
        dest.registered = (registered == this)
            ? dest : destGlobal.getOrCreateClassMetaData(registered.getName());
        dest.registeredIsDefault = registeredIsDefault;

        for(Iterator i = usedIndexes.iterator(); i.hasNext(); ) {
            dest.addUsedIndex((IndexMetaData)i.next());
        }

        for(int i = 0; i < fields.length; i++) {
            FieldMetaData destField = dest.getFieldMetaData(fields[i].getName());
            if(destField != null) fields[i].copyUserOptionsInto(destField);
        }
        dest.mergedWithUserOptions = true;
    }

    /**
     * The alias (the name the class is stored under); the class name unless
     * given.
     */
    public String getAlias()
    {
        return alias == null ? getName() : alias;
    }

    public boolean getAliasIsDefault()
    {
        return aliasIsDefault;
    }

    /**
     * The persistent base class, or null. At run time every class but
     * java.lang.Object has one.
     */
    public ClassMetaData getBaseClass()
    {
        return baseClass;
    }

    /**
     * The id of the class in the database, 0 while unknown.
     */
    public int getClassId()
    {
        return classId;
    }

    /**
     * The version of the class in the database, 0 while unknown.
     */
    public int getClassVersion()
    {
        return classVersion;
    }

    /**
     * Whether instances of this class are embedded in their owner instead of
     * being objects of their own.
     */
    public boolean getEmbedded()
    {
        return embedded;
    }

    public boolean getEmbeddedDefault()
    {
        return false;
    }

    public boolean getEmbeddedIsDefault()
    {
        return embeddedIsDefault;
    }

    /**
     * The field in the given slot.
     */
    public FieldMetaData getFieldMetaData(int slot)
    {
        return fields[slot];
    }

    /**
     * The field of the given name, or null. Where a base class slot and an
     * own slot have the same name, the own one is returned.
     */
    public FieldMetaData getFieldMetaData(String fieldName)
    {
        int slot = getSlotOffset(fieldName);
        return slot < 0 ? null : fields[slot];
    }

    /**
     * All slots in slot order.
     */
    public FieldMetaData[] getFieldsMetaData()
    {
        return fields.clone();
    }

    /**
     * The type of the field in the given slot.
     */
    public TypeMetaData getFieldTypeMetaData(int slot)
    {
        return fields[slot].getTypeMetaData();
    }

    public GlobalMetaData getGlobalMetaData()
    {
        return global;
    }

    /**
     * Whether the class has an extent; follows the package unless given.
     */
    public boolean getHasExtent()
    {
        return hasExtent;
    }

    public boolean getHasExtentDefault()
    {
        PackageMetaData pkg = getPackageMetaData();
        return pkg == null ? DEFAULT_HAS_EXTENT : pkg.getHasExtent();
    }

    public boolean getHasExtentIsDefault()
    {
        return hasExtentIsDefault;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The class that is instantiated in place of this one (e.g. the tracked
     * implementation of a standard collection class), or null if this class
     * is instantiated itself.
     */
    public ClassMetaData getImplementator()
    {
        return null;
    }

    public boolean getIncremental()
    {
        return incremental;
    }

    public boolean getIncrementalDefault()
    {
        PackageMetaData pkg = getPackageMetaData();
        return pkg != null && pkg.getIncremental();
    }

    public boolean getIncrementalIsDefault()
    {
        return incrementalIsDefault;
    }

    /**
     * The persistent interfaces the class implements directly.
     */
    public ClassMetaData[] getInterfaces()
    {
        return interfaces;
    }

    public int getNumberOfFields()
    {
        return fields.length;
    }

    public int getNumberOfUsedIndexes()
    {
        return usedIndexes.size();
    }

    /**
     * Returns the field of the given name, adding a new one if there is none.
     */
    public FieldMetaData getOrCreateFieldMetaData(String fieldName)
    {
        FieldMetaData result = getFieldMetaData(fieldName);
        if(result == null) {
            result = new FieldMetaData(this, fieldName);
            if(unsortedFields != null) {
                List all = new ArrayList(Arrays.asList(unsortedFields));
                all.add(result);
                setUnsortedFieldMetaData(all);
            }
            else {
                FieldMetaData[] all = new FieldMetaData[fields.length + 1];
                System.arraycopy(fields, 0, all, 0, fields.length);
                all[fields.length] = result;
                Arrays.sort(all, byName);
                setFieldMetaData(all);
            }
        }
        return result;
    }

    private PackageMetaData getPackageMetaData()
    {
        return global.getPackageMetaData(getPackageName());
    }

    /**
     * The package part of the name, "" for the default package.
     */
    public String getPackageName()
    {
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? "" : getName().substring(0, dot);
    }

    /**
     * The class as which instances of this class are registered (stored); the
     * class itself by default.
     */
    public ClassMetaData getRegisteredClassMetaData()
    {
        return registered;
    }

    /**
     * The schema the class is registered in: the schema of its package, else
     * the first schema of the global meta data, else null.
     */
    public DbOrSchemaMetaData getSchemaMetaData()
    {
        PackageMetaData pkg = getPackageMetaData();
        if(pkg != null && pkg.getSchema() != null) {
            return global.getOrCreateSchemaMetaData(pkg.getSchema());
        }
        Iterator i = global.getAllSchemaMetaData().iterator();
        return i.hasNext() ? (DbOrSchemaMetaData)i.next() : null;
    }

    /**
     * The name of the class in the schema: its alias.
     */
    public String getSchemaTypeName()
    {
        return getAlias();
    }

    /**
     * The name without the package.
     */
    public String getShortName()
    {
        return getName().substring(getName().lastIndexOf('.') + 1);
    }

    /**
     * The slot of the field with the given name, -1 if there is none. Own
     * slots hide base class slots of the same name.
     */
    public int getSlotOffset(String fieldName)
    {
        for(int i = fields.length - 1; i >= 0; i--) {
            if(fields[i].getName().equals(fieldName)) return i;
        }
        return -1;
    }

    /**
     * The type id of the field in the given slot.
     */
    public int getSlotTypeId(int slot)
    {
        return getFieldTypeMetaData(slot).getId();
    }

    public boolean getUnicode()
    {
        return unicode;
    }

    public boolean getUnicodeDefault()
    {
        PackageMetaData pkg = getPackageMetaData();
        return pkg != null && pkg.getUnicode();
    }

    public boolean getUnicodeIsDefault()
    {
        return unicodeIsDefault;
    }

    /**
     * The fields in the order they were found in the class file, or null if
     * the fields were not given that way.
     */
    public FieldMetaData[] getUnsortedFieldsMetaData()
    {
        return unsortedFields == null ? null : unsortedFields.clone();
    }

    /**
     * The used index of the given name, or null.
     */
    public IndexMetaData getUsedIndex(String indexName)
    {
        for(Iterator i = usedIndexes.iterator(); i.hasNext(); ) {
            IndexMetaData index = (IndexMetaData)i.next();
            if(index.getName().equals(indexName)) return index;
        }
        return null;
    }

    /**
     * The names of the used indexes, in the order they were added.
     */
    public Collection getUsedIndexNames()
    {
        List result = new ArrayList(usedIndexes.size());
        for(Iterator i = usedIndexes.iterator(); i.hasNext(); ) {
            result.add(((IndexMetaData)i.next()).getName());
        }
        return result;
    }

    /**
     * The used indexes (IndexMetaData), in the order they were added.
     */
    public Collection getUsedIndexes()
    {
        return new ArrayList(usedIndexes);
    }

    /**
     * The base class as given by the user options.
     */
    public ClassMetaData getUserSpecBaseClass()
    {
        return baseClass;
    }

    /**
     * Whether objects of the class carry a seal (the long field _pt_seal) that
     * lets them be verified.
     */
    public boolean getVerifiable()
    {
        return verifiable;
    }

    public boolean getWeak()
    {
        return weak;
    }

    public boolean getWeakDefault()
    {
        return false;
    }

    public boolean getWeakIsDefault()
    {
        return weakIsDefault;
    }

    /**
     * Whether both describe the same stored class, indexes included.
     * @see #isEqualIndexesMayDiffer(ClassMetaData)
     */
    public boolean isEqual(ClassMetaData other)
    {
        if(!isEqualIndexesMayDiffer(other)) return false;
        if(usedIndexes.size() != other.usedIndexes.size()) return false;
        for(Iterator i = usedIndexes.iterator(); i.hasNext(); ) {
            IndexMetaData index = (IndexMetaData)i.next();
            IndexMetaData otherIndex = other.getUsedIndex(index.getName());
            if(otherIndex == null || !index.isEqual(otherIndex)) return false;
        }
        return true;
    }

    /**
     * Whether both describe the same stored class: the same name, base class
     * name and slots. Slots are compared by name, type, item type and the
     * stored options (serialized, stored embedded, items embedded, unicode,
     * depend).
     */
    public boolean isEqualIndexesMayDiffer(ClassMetaData other)
    {
        if(other == null || !getName().equals(other.getName())) return false;
        if(!sameName(baseClass, other.baseClass)) return false;
        if(fields.length != other.fields.length) return false;
        for(int i = 0; i < fields.length; i++) {
            FieldMetaData a = fields[i];
            FieldMetaData b = other.fields[i];
            if(!a.getName().equals(b.getName())
               || !sameName(a.getTypeMetaData(), b.getTypeMetaData())
               || !sameName(a.getItemType(), b.getItemType())
               || a.getSerialized() != b.getSerialized()
               || a.getStoredEmbedded() != b.getStoredEmbedded()
               || a.getItemsEmbedded() != b.getItemsEmbedded()
               || a.getUnicode() != b.getUnicode()
               || a.getDepend() != b.getDepend()) {
                return false;
            }
        }
        return true;
    }

    public boolean isBuiltIn()
    {
        return false;
    }

    public boolean isCollection()
    {
        return id == ID_COLLECTION;
    }

    public boolean isInterface()
    {
        return isInterface;
    }

    public boolean isJavaLangObject()
    {
        return JAVA_LANG_OBJECT.equals(getName());
    }

    public boolean isMap()
    {
        return id == ID_MAP;
    }

    /**
     * Whether the user options were copied into this class
     * ({@link #copyUserOptionsInto(ClassMetaData)}).
     */
    public boolean isMergedWithUserOptions()
    {
        return mergedWithUserOptions;
    }

    /**
     * Whether instances are persistence capable: classes (not interfaces)
     * merged with user options.
     */
    public boolean isPersistenceCapableType()
    {
        return mergedWithUserOptions && !isInterface;
    }

    /**
     * Whether the class is registered in the schema as a class of its own.
     */
    public boolean isRegisteredInSchema()
    {
        return mergedWithUserOptions && registered == this;
    }

    public boolean isSimpleType()
    {
        return false;
    }

    /**
     * Whether writing an object of this class may need tracked second class
     * objects: it has a slot, not serialized, that holds a class type (which
     * may hold a collection, map or embedded object), a date, a blob or a
     * storage.
     */
    public boolean makeTrackedRequired()
    {
        for(int i = 0; i < fields.length; i++) {
            TypeMetaData type = fields[i].getTypeMetaData();
            if(fields[i].getSerialized() || type == null) continue;
            int typeId = type.getId();
            if(type.asClassMetaData() != null || typeId == ID_DATE
               || typeId == ID_BLOB || typeId == ID_STORAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an instance of the class, or of its implementator if it has
     * one, with the no-argument constructor.
     */
    public Object newInstance()
    {
        ClassMetaData implementator = getImplementator();
        if(implementator != null && implementator != this) {
            return implementator.newInstance();
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class cls = (loader == null)
                ? Class.forName(getName()) : Class.forName(getName(), true, loader);
            return cls.getDeclaredConstructor().newInstance();
        }
        catch(Exception x) {
            throw global.bindingSupport().runtime
                ("Cannot create an instance of " + getName() + ".", x);
        }
    }

    /**
     * Sets the options whose IsDefault flag is set to the defaults of the
     * package, and then does the same for the fields.
     */
    public void propagateValues()
    {
        if(!isBuiltIn()) {
            if(hasExtentIsDefault) hasExtent = getHasExtentDefault();
            if(incrementalIsDefault) incremental = getIncrementalDefault();
            if(unicodeIsDefault) unicode = getUnicodeDefault();
        }
        for(int i = 0; i < fields.length; i++) {
            fields[i].propagateValues();
        }
    }

    /**
     * Makes the class verifiable if a base class is, and gives the topmost
     * verifiable class of the hierarchy the seal field _pt_seal (a long).
     */
    public void propagateVerifiable()
    {
        if(baseClass == null) {
            if(verifiable) addSealField();
            return;
        }
        baseClass.propagateVerifiable();
        if(baseClass.getVerifiable()) {
            verifiable = true;
        }
        else if(verifiable) {
            addSealField();
        }
    }

    private void addSealField()
    {
        FieldMetaData seal = getOrCreateFieldMetaData("_pt_seal");
        if(seal.getTypeMetaData() == null) {
            seal.setTypeMetaData(BasicTypeMetaData.get("long"));
            seal.propagateValues();
        }
    }

    /**
     * Stops using the index of the given name.
     * @return whether the class used it
     */
    public boolean removeUsedIndex(String indexName)
    {
        IndexMetaData index = getUsedIndex(indexName);
        return index != null && usedIndexes.remove(index);
    }

    private static boolean sameName(MetaData a, MetaData b)
    {
        if(a == null || b == null) return a == b;
        return a.getName().equals(b.getName());
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setAliasIsDefault(boolean isDefault)
    {
        this.aliasIsDefault = isDefault;
    }

    public void setBaseClass(ClassMetaData baseClass)
    {
        this.baseClass = baseClass;
    }

    public void setEmbedded(boolean embedded)
    {
        this.embedded = embedded;
    }

    public void setEmbeddedIsDefault(boolean isDefault)
    {
        this.embeddedIsDefault = isDefault;
    }

    /**
     * Replaces the slots, which are taken in the given order; the order they
     * were found in is forgotten.
     */
    public void setFieldMetaData(FieldMetaData[] fields)
    {
        this.fields = fields.clone();
        this.unsortedFields = null;
        for(int i = 0; i < this.fields.length; i++) {
            this.fields[i].setFieldIndex(i);
        }
    }

    public void setHasExtent(boolean hasExtent)
    {
        this.hasExtent = hasExtent;
    }

    public void setHasExtentIsDefault(boolean isDefault)
    {
        this.hasExtentIsDefault = isDefault;
    }

    /**
     * Sets the type id: 17 makes a collection class, 22 a map class.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    public void setIncremental(boolean incremental)
    {
        this.incremental = incremental;
    }

    public void setIncrementalIsDefault(boolean isDefault)
    {
        this.incrementalIsDefault = isDefault;
    }

    public void setInterface(boolean isInterface)
    {
        this.isInterface = isInterface;
    }

    public void setInterfaces(ClassMetaData[] interfaces)
    {
        this.interfaces = interfaces == null ? NO_CLASSES : interfaces;
    }

    public void setRegisteredClassMetaData(ClassMetaData registered)
    {
        this.registered = registered;
    }

    public void setRegisteredClassMetaDataIsDefault(boolean isDefault)
    {
        this.registeredIsDefault = isDefault;
    }

    public void setUnicode(boolean unicode)
    {
        this.unicode = unicode;
    }

    public void setUnicodeIsDefault(boolean isDefault)
    {
        this.unicodeIsDefault = isDefault;
    }

    /**
     * Sets the fields in the order they were found; the slots are the same
     * fields sorted by name.
     * @param fields a list of FieldMetaData
     */
    public void setUnsortedFieldMetaData(List fields)
    {
        FieldMetaData[] unsorted = (FieldMetaData[])fields.toArray(NO_FIELDS);
        FieldMetaData[] sorted = unsorted.clone();
        Arrays.sort(sorted, byName);
        setFieldMetaData(sorted);
        this.unsortedFields = unsorted;
    }

    public void setVerifiable(boolean verifiable)
    {
        this.verifiable = verifiable;
    }

    public void setWeak(boolean weak)
    {
        this.weak = weak;
    }

    public void setWeakIsDefault(boolean isDefault)
    {
        this.weakIsDefault = isDefault;
    }

    /**
     * Whether the slot holds an array.
     */
    public boolean slotIsArray(int slot)
    {
        return getFieldTypeMetaData(slot).isArray();
    }

    /**
     * Whether the slot holds a collection.
     */
    public boolean slotIsCollection(int slot)
    {
        return getFieldTypeMetaData(slot).isCollection();
    }

    /**
     * Whether the slot holds an array or collection whose items are embedded
     * objects of a user class.
     */
    public boolean slotIsItemsUserEmbedded(int slot)
    {
        FieldMetaData field = fields[slot];
        TypeMetaData type = field.getTypeMetaData();
        if(type == null || !(type.isArray() || type.isCollection())
           || !field.getItemsEmbedded()) {
            return false;
        }
        TypeMetaData item = field.getItemType();
        return item != null && item.asClassMetaData() != null && !item.isBuiltIn();
    }

    /**
     * Whether the slot's value is stored inside the object.
     * @see FieldMetaData#getStoredEmbedded()
     */
    public boolean slotIsStoredEmbedded(int slot)
    {
        return fields[slot].getStoredEmbedded();
    }

    /**
     * Reports the class, its slots and its used indexes to the visitor.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        if(visitor.startClass(this)) {
            visitor.startClassFields(this);
            for(int i = 0; i < fields.length; i++) {
                fields[i].visit(visitor);
            }
            visitor.finishedClassFields();
            visitor.startClassIndexes(this);
            for(Iterator i = usedIndexes.iterator(); i.hasNext(); ) {
                ((IndexMetaData)i.next()).visit(visitor);
            }
            visitor.finishedClassIndexes();
        }
        visitor.finishedClass();
    }
}
