package com.midaza.rt.metadata;

import java.lang.reflect.Array;

/**
 * The type of an array field. It is obtained from its item type with
 * {@link TypeMetaData#getArrayOf()}.
 */
public final class ArrayMetaData
    extends TypeMetaData
{
    private final TypeMetaData itemType;

    ArrayMetaData(TypeMetaData itemType)
    {
        super(itemType.getName() + "[]");
        this.itemType = itemType;
    }

    /**
     * Creates an empty array of the basic type that the given array type id
     * stands for, e.g. an empty <code>int[]</code> for 260. The id of the
     * basic item type itself (4 for int) is accepted as well.
     * @return the array, or null if the id stands for no basic type
     */
    public static Object createArrayOfBasicType(int typeId)
    {
        int id = typeId & ~ARRAY_OFFSET;
        // 1 (object) and 257 (array of objects) have no basic item type.
        if(id == ID_OBJECT || id >= ARRAY_OFFSET) return null;
        Class cls = BasicTypeMetaData.getJavaClass(id);
        if(cls == null) return null;
        return Array.newInstance(cls, 0);
    }

    /**
     * Arrays are stored with the object.
     */
    public boolean getEmbedded()
    {
        return true;
    }

    /**
     * 256 plus the id of a basic item type; 257 (array of objects) for
     * any other item type, nested arrays and nullable wrappers included.
     */
    public int getId()
    {
        if(itemType instanceof BasicTypeMetaData
           && (itemType.getId() & WRAPPER_FLAG) == 0) {
            return ARRAY_OFFSET + itemType.getId();
        }
        return ARRAY_OFFSET + ID_OBJECT;
    }

    public TypeMetaData getInnerType()
    {
        return itemType.getInnerType();
    }

    /**
     * The type of the array's items.
     */
    public TypeMetaData getItemType()
    {
        return itemType;
    }

    public boolean isArray()
    {
        return true;
    }

    public boolean isBuiltIn()
    {
        return true;
    }
}
