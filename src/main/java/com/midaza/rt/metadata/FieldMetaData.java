package com.midaza.rt.metadata;

/**
 * A persistent field (slot) of a class: its type and the options that tell how
 * it is stored.
 * <p>
 * Each option is held as a value plus an IsDefault flag that tells whether the
 * user gave it. The setters change only the value. A value whose flag is still
 * set is brought in line with its default (getXDefault()) by
 * {@link ClassMetaData#propagateValues()}; the defaults follow the type of the
 * field and the settings of the enclosing class.
 */
public class FieldMetaData
    extends MetaData
{
    /** Null handling (null-value, null-element, null-key): store null. */
    public static final int NULL_VALUE_NONE = 0;
    /** Null handling: store the default value instead. */
    public static final int NULL_VALUE_DEFAULT = 1;
    /** Null handling: reject null. */
    public static final int NULL_VALUE_EXCEPTION = 2;

    public static final int PERSISTENCE_MODIFIER_NONE = 0;
    public static final int PERSISTENCE_MODIFIER_PERSISTENT = 1;
    public static final int PERSISTENCE_MODIFIER_TRANSACTIONAL = 2;

    /** Bit of {@link #getSpecialFlags()}: strings are stored as unicode. */
    public static final int SPECIAL_UNICODE = 1;
    /** Bit of {@link #getSpecialFlags()}: the referenced objects depend on the owner. */
    public static final int SPECIAL_DEPEND = 2;

    private final ClassMetaData enclosing;
    private int fieldIndex = -1;

    private TypeMetaData typeMetaData;
    private String typeLink;
    private String itemTypeLink;

    private TypeMetaData itemType;
    private boolean itemTypeIsDefault = true;
    private TypeMetaData keyType;
    private boolean keyTypeIsDefault = true;
    private TypeMetaData valueType;
    private boolean valueTypeIsDefault = true;

    private boolean depend;
    private boolean dependIsDefault = true;
    private boolean embedded;
    private boolean embeddedIsDefault = true;
    private boolean itemsEmbedded;
    private boolean itemsEmbeddedIsDefault = true;
    private boolean incremental;
    private boolean incrementalIsDefault = true;
    private boolean serialized;
    private boolean serializedIsDefault = true;
    private boolean unicode;
    private boolean unicodeIsDefault = true;

    private int nullElement = NULL_VALUE_NONE;
    private boolean nullElementIsDefault = true;
    private int nullKey = NULL_VALUE_NONE;
    private boolean nullKeyIsDefault = true;
    private int nullValue = NULL_VALUE_NONE;
    private boolean nullValueIsDefault = true;
    private int persistenceModifier = PERSISTENCE_MODIFIER_PERSISTENT;
    private boolean persistenceModifierIsDefault = true;

    /**
     * Creates field meta data for the given class. The field is not added to
     * the class.
     */
    public FieldMetaData(ClassMetaData enclosing, String name)
    {
        super(name);
        this.enclosing = enclosing;
    }

    /**
     * Copies the options the user gave (those whose IsDefault flag is not
     * set) into the given field. Types are looked up by name in the global
     * meta data of the destination.
     */
    void copyUserOptionsInto(FieldMetaData dest)
    {
        GlobalMetaData destGlobal = dest.enclosing.getGlobalMetaData();
        if(!itemTypeIsDefault) {
            dest.itemType = sameType(destGlobal, itemType);
            dest.itemTypeIsDefault = false;
        }
        if(!keyTypeIsDefault) {
            dest.keyType = sameType(destGlobal, keyType);
            dest.keyTypeIsDefault = false;
        }
        if(!valueTypeIsDefault) {
            dest.valueType = sameType(destGlobal, valueType);
            dest.valueTypeIsDefault = false;
        }
        if(!dependIsDefault) {
            dest.depend = depend;
            dest.dependIsDefault = false;
        }
        if(!embeddedIsDefault) {
            dest.embedded = embedded;
            dest.embeddedIsDefault = false;
        }
        if(!itemsEmbeddedIsDefault) {
            dest.itemsEmbedded = itemsEmbedded;
            dest.itemsEmbeddedIsDefault = false;
        }
        if(!incrementalIsDefault) {
            dest.incremental = incremental;
            dest.incrementalIsDefault = false;
        }
        if(!serializedIsDefault) {
            dest.serialized = serialized;
            dest.serializedIsDefault = false;
        }
        if(!unicodeIsDefault) {
            dest.unicode = unicode;
            dest.unicodeIsDefault = false;
        }
        if(!nullElementIsDefault) {
            dest.nullElement = nullElement;
            dest.nullElementIsDefault = false;
        }
        if(!nullKeyIsDefault) {
            dest.nullKey = nullKey;
            dest.nullKeyIsDefault = false;
        }
        if(!nullValueIsDefault) {
            dest.nullValue = nullValue;
            dest.nullValueIsDefault = false;
        }
        if(!persistenceModifierIsDefault) {
            dest.persistenceModifier = persistenceModifier;
            dest.persistenceModifierIsDefault = false;
        }
    }

    /**
     * The class meta data of the field's type if it is a collection class,
     * else null.
     */
    public ClassMetaData getCollectionClassMetaData()
    {
        if(typeMetaData == null || !typeMetaData.isCollection()) return null;
        return typeMetaData.asClassMetaData();
    }

    public boolean getDepend()
    {
        return depend;
    }

    public boolean getDependDefault()
    {
        return false;
    }

    public boolean getDependIsDefault()
    {
        return dependIsDefault;
    }

    public boolean getEmbedded()
    {
        return embedded;
    }

    /**
     * Whether the field's type is embedded by default (basic types, arrays,
     * the standard collections and embedded classes are).
     */
    public boolean getEmbeddedDefault()
    {
        return typeMetaData != null && typeMetaData.getEmbedded();
    }

    public boolean getEmbeddedIsDefault()
    {
        return embeddedIsDefault;
    }

    public ClassMetaData getEnclosingClassMetaData()
    {
        return enclosing;
    }

    /**
     * The slot number of the field in its class, -1 while unknown.
     */
    public int getFieldIndex()
    {
        return fieldIndex;
    }

    /**
     * The class name and the field name, e.g. "com.acme.Person.name".
     */
    public String getFullName()
    {
        return enclosing.getName() + "." + getName();
    }

    public boolean getIncremental()
    {
        return incremental;
    }

    /**
     * Blob fields follow the incremental setting of their class; others are
     * not incremental.
     */
    public boolean getIncrementalDefault()
    {
        return typeMetaData != null && typeMetaData.getId() == TypeMetaData.ID_BLOB
            && enclosing.getIncremental();
    }

    public boolean getIncrementalIsDefault()
    {
        return incrementalIsDefault;
    }

    public boolean getItemsEmbedded()
    {
        return itemsEmbedded;
    }

    /**
     * Whether the item type is embedded by default.
     */
    public boolean getItemsEmbeddedDefault()
    {
        TypeMetaData item = getItemType();
        return item != null && item.getEmbedded();
    }

    public boolean getItemsEmbeddedIsDefault()
    {
        return itemsEmbeddedIsDefault;
    }

    /**
     * The type of the items of a collection or array field. Unless given, it
     * is the field's own type for a serialized field, the item type of an
     * array, and java.lang.Object otherwise.
     */
    public TypeMetaData getItemType()
    {
        if(itemType != null) return itemType;
        if(serialized && typeMetaData != null) return typeMetaData;
        if(typeMetaData instanceof ArrayMetaData) {
            return ((ArrayMetaData)typeMetaData).getItemType();
        }
        return enclosing.getGlobalMetaData().OBJECT;
    }

    public boolean getItemTypeIsDefault()
    {
        return itemTypeIsDefault;
    }

    /**
     * The item type name given with {@link #setTypeLinks(String, String, int)}.
     */
    public String getItemTypeLink()
    {
        return itemTypeLink;
    }

    /**
     * The key type of a map field, or null if not given (java.lang.Object).
     */
    public TypeMetaData getKeyType()
    {
        return keyType;
    }

    public boolean getKeyTypeIsDefault()
    {
        return keyTypeIsDefault;
    }

    /**
     * The class meta data of the field's type if it is a map class, else null.
     */
    public ClassMetaData getMapClassMetaData()
    {
        if(typeMetaData == null || !typeMetaData.isMap()) return null;
        return typeMetaData.asClassMetaData();
    }

    public int getNullElement()
    {
        return nullElement;
    }

    public boolean getNullElementIsDefault()
    {
        return nullElementIsDefault;
    }

    public int getNullKey()
    {
        return nullKey;
    }

    public boolean getNullKeyIsDefault()
    {
        return nullKeyIsDefault;
    }

    public int getNullValue()
    {
        return nullValue;
    }

    public boolean getNullValueIsDefault()
    {
        return nullValueIsDefault;
    }

    public int getPersistenceModifier()
    {
        return persistenceModifier;
    }

    public boolean getPersistenceModifierIsDefault()
    {
        return persistenceModifierIsDefault;
    }

    public boolean getSerialized()
    {
        return serialized;
    }

    public boolean getSerializedDefault()
    {
        return false;
    }

    public boolean getSerializedIsDefault()
    {
        return serializedIsDefault;
    }

    /**
     * The {@link #SPECIAL_UNICODE} and {@link #SPECIAL_DEPEND} bits of the
     * field.
     */
    public int getSpecialFlags()
    {
        int flags = 0;
        if(unicode) flags |= SPECIAL_UNICODE;
        if(depend) flags |= SPECIAL_DEPEND;
        return flags;
    }

    /**
     * Whether the value is stored inside the owning object: an embedded,
     * not serialized field of a class type other than java.lang.Object
     * (embedded objects, collections and maps).
     */
    public boolean getStoredEmbedded()
    {
        if(!embedded || serialized || typeMetaData == null) return false;
        ClassMetaData cmd = typeMetaData.asClassMetaData();
        return cmd != null && !cmd.isJavaLangObject();
    }

    /**
     * The type name given with {@link #setTypeLinks(String, String, int)}.
     */
    public String getTypeLink()
    {
        return typeLink;
    }

    public TypeMetaData getTypeMetaData()
    {
        return typeMetaData;
    }

    public boolean getUnicode()
    {
        return unicode;
    }

    /**
     * The unicode setting of the enclosing class.
     */
    public boolean getUnicodeDefault()
    {
        return enclosing.getUnicode();
    }

    public boolean getUnicodeIsDefault()
    {
        return unicodeIsDefault;
    }

    /**
     * The value type of a map field, or null if not given (java.lang.Object).
     */
    public TypeMetaData getValueType()
    {
        return valueType;
    }

    public boolean getValueTypeIsDefault()
    {
        return valueTypeIsDefault;
    }

    /**
     * Sets the values whose IsDefault flag is set to their defaults.
     */
    void propagateValues()
    {
        if(dependIsDefault) depend = getDependDefault();
        if(serializedIsDefault) serialized = getSerializedDefault();
        if(embeddedIsDefault) embedded = getEmbeddedDefault();
        if(itemsEmbeddedIsDefault) itemsEmbedded = getItemsEmbeddedDefault();
        if(incrementalIsDefault) incremental = getIncrementalDefault();
        if(unicodeIsDefault) unicode = getUnicodeDefault();
    }

    /**
     * The type of the same name in the given global meta data.
     */
    private static TypeMetaData sameType(GlobalMetaData global, TypeMetaData type)
    {
        if(type == null) return null;
        return global.getOrCreateTypeMetaData(type.getName());
    }

    public void setDepend(boolean depend)
    {
        this.depend = depend;
    }

    public void setDependIsDefault(boolean isDefault)
    {
        this.dependIsDefault = isDefault;
    }

    public void setEmbedded(boolean embedded)
    {
        this.embedded = embedded;
    }

    public void setEmbeddedIsDefault(boolean isDefault)
    {
        this.embeddedIsDefault = isDefault;
    }

    void setFieldIndex(int fieldIndex)
    {
        this.fieldIndex = fieldIndex;
    }

    public void setIncremental(boolean incremental)
    {
        this.incremental = incremental;
    }

    public void setIncrementalIsDefault(boolean isDefault)
    {
        this.incrementalIsDefault = isDefault;
    }

    public void setItemsEmbedded(boolean itemsEmbedded)
    {
        this.itemsEmbedded = itemsEmbedded;
    }

    public void setItemsEmbeddedIsDefault(boolean isDefault)
    {
        this.itemsEmbeddedIsDefault = isDefault;
    }

    public void setItemType(TypeMetaData itemType)
    {
        this.itemType = itemType;
    }

    public void setItemTypeIsDefault(boolean isDefault)
    {
        this.itemTypeIsDefault = isDefault;
    }

    public void setKeyType(TypeMetaData keyType)
    {
        this.keyType = keyType;
    }

    public void setKeyTypeIsDefault(boolean isDefault)
    {
        this.keyTypeIsDefault = isDefault;
    }

    public void setNullElement(int nullElement)
    {
        this.nullElement = nullElement;
    }

    public void setNullElementIsDefault(boolean isDefault)
    {
        this.nullElementIsDefault = isDefault;
    }

    public void setNullKey(int nullKey)
    {
        this.nullKey = nullKey;
    }

    public void setNullKeyIsDefault(boolean isDefault)
    {
        this.nullKeyIsDefault = isDefault;
    }

    public void setNullValue(int nullValue)
    {
        this.nullValue = nullValue;
    }

    public void setNullValueIsDefault(boolean isDefault)
    {
        this.nullValueIsDefault = isDefault;
    }

    public void setPersistenceModifier(int persistenceModifier)
    {
        this.persistenceModifier = persistenceModifier;
    }

    public void setPersistenceModifierIsDefault(boolean isDefault)
    {
        this.persistenceModifierIsDefault = isDefault;
    }

    public void setSerialized(boolean serialized)
    {
        this.serialized = serialized;
    }

    public void setSerializedIsDefault(boolean isDefault)
    {
        this.serializedIsDefault = isDefault;
    }

    /**
     * Records the names of the type and item type, to be resolved later into
     * type meta data, and the slot number of the field. A null item type name
     * means none.
     */
    public void setTypeLinks(String typeName, String itemTypeName, int fieldIndex)
    {
        this.typeLink = typeName;
        this.itemTypeLink = itemTypeName;
        this.fieldIndex = fieldIndex;
    }

    public void setTypeMetaData(TypeMetaData typeMetaData)
    {
        this.typeMetaData = typeMetaData;
    }

    public void setUnicode(boolean unicode)
    {
        this.unicode = unicode;
    }

    public void setUnicodeIsDefault(boolean isDefault)
    {
        this.unicodeIsDefault = isDefault;
    }

    public void setValueType(TypeMetaData valueType)
    {
        this.valueType = valueType;
    }

    public void setValueTypeIsDefault(boolean isDefault)
    {
        this.valueTypeIsDefault = isDefault;
    }

    /**
     * Reports this field to the visitor.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        visitor.startField(this);
        visitor.finishedField();
    }
}
