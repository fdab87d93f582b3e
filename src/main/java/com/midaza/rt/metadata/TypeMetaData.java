package com.midaza.rt.metadata;

/**
 * The type of a field: a basic type ({@link BasicTypeMetaData}), an array
 * ({@link ArrayMetaData}) or a class ({@link ClassMetaData}).
 * <p>
 * The type id tells the runtime how a value is stored:
 * <ul>
 * <li>1 object reference, 2-10 byte, char, int, short, long, String, float,
 * double, boolean</li>
 * <li>11 Date, 12 blob, 17 collection, 19 BigDecimal, 20 BigInteger,
 * 21 Locale, 22 map, 24 time, 25 date without time, 26 storage</li>
 * <li>130-138 the nullable wrappers (0x80 plus the primitive id)</li>
 * <li>an array id is 256 plus the id of its basic item type, or 257 for
 * arrays of anything else</li>
 * </ul>
 */
public abstract class TypeMetaData
    extends MetaData
{
    public static final int ID_OBJECT = 1;
    public static final int ID_DATE = 11;
    public static final int ID_BLOB = 12;
    public static final int ID_COLLECTION = 17;
    public static final int ID_MAP = 22;
    public static final int ID_STORAGE = 26;
    /**
     * Set in the id of nullable wrapper types.
     */
    public static final int WRAPPER_FLAG = 0x80;
    /**
     * Added to the item id for array types.
     */
    public static final int ARRAY_OFFSET = 256;

    private ArrayMetaData arrayOf;

    protected TypeMetaData(String name)
    {
        super(name);
    }

    /**
     * Returns the class meta data of this type, or null if it is no class.
     */
    public ClassMetaData asClassMetaData()
    {
        return null;
    }

    /**
     * The type of an array of this type. The same instance is returned for
     * each call.
     */
    public final synchronized TypeMetaData getArrayOf()
    {
        if(arrayOf == null) {
            arrayOf = new ArrayMetaData(this);
        }
        return arrayOf;
    }

    /**
     * Whether a field of this type is embedded unless the user says
     * otherwise.
     */
    public abstract boolean getEmbedded();

    public abstract int getId();

    /**
     * The innermost item type of an array, or this type itself.
     */
    public TypeMetaData getInnerType()
    {
        return this;
    }

    public boolean isArray()
    {
        return false;
    }

    public abstract boolean isBuiltIn();

    public boolean isCollection()
    {
        return false;
    }

    public boolean isMap()
    {
        return false;
    }

    /**
     * Whether values of this type are held by reference (classes and
     * arrays), not by value (basic types).
     */
    public boolean isReference()
    {
        return true;
    }

    /**
     * Whether this type is no class (a basic type or an array).
     */
    public boolean isSimpleType()
    {
        return true;
    }
}
