package com.midaza.tools.util.bytecode;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * The constant pool of a ClassFile object.
 * 
 * <P>
 * Except for the "constant_pool_count" all other items in the 
 * "constant pool table" are "cp_info" structures. Each 
 * "cp_info" structure represents a constant representations of 
 * various string constants, class and interface names, field names, 
 * and other constants referred to within the ClassFile structure 
 * and its substructures.
 * 
 * @see ClassFile
 * @see ConstantPoolElement
 */
public class ConstantPool
    extends InfoPool
{
    /* Lookup maps from entry keys to entries, built lazily. */

    private HashMap _stringMap;
    private HashMap _integerMap;
    private HashMap _classInfoMap;
    private HashMap _doubleMap;
    private HashMap _floatMap;
    private HashMap _fieldRefMap;
    private HashMap _interfaceMap;
    private HashMap _longMap;
    private HashMap _methodRefMap;
    private HashMap _nameAndTypeMap;
    private HashMap _utf8Map;

    private boolean hasInitializedHashTables = false;

    /**
     * Builds an empty pool. Slot 0 is reserved as null, so the first entry added gets index 1.
     */
    ConstantPool(ClassInfo owner) 
    {
        super(owner);
        elems.addElement(null);
    }
    public ConstantPool
        (DataInput data, ClassInfo ci)
        throws IOException, InvalidClassFileException
    {
        // Entries are read for indexes 1 up to initialLength() - 1, in file order.
        super(data,ci);

        /* ignore the spot at 0 */

        elems.addElement(null);

        // A long or double counts as two indexes, so i advances by two for those entries. Example:
        // a long read at index 3 makes the next entry index 5.
        for (int i = 1; i < initialLength(); i++) {
            ConstantPoolElement e = readInfo(data);
            add(e);
            if (e instanceof ConstantLongInfo
                || e instanceof ConstantDoubleInfo) {
                // The null placeholder keeps each entry's position in elems equal to the index
                // other entries use to refer to it.
                elems.addElement(null);
                i++;
            }
        }
    }

    /**
     * The index is taken as elems.size() before appending, so it equals the entry's position.
     * Every entry must go through here, or getIndex() will not match its slot.
     */
    private void add(ConstantPoolElement info)
    {
        info.index = elems.size();
        elems.addElement(info);
    }

    /**
     * Try to find the entry for a specified ConstantClassInfo
     * object. If not found such an entry will be created in the
     * pool.
     *
     * @param name the name of the requested entry
     * @return a ConstantClassInfo object matching the specified parameters
     */
    public ConstantClassInfo getClassInfo(String name)
    {
        // This key must equal what key() returns for a ConstantClassInfo already in the pool.
        // Otherwise entries read from the file are not found and get duplicated.
        String key = ConstantClassInfo.key(name);
        // Called before every lookup. On first use it indexes all entries present at that moment.
        initializeHashTables();
        Object info = _classInfoMap.get(key);
        if (info != null) {
            return (ConstantClassInfo)info;
    } else {
            // The UTF8 name entry is created first, so it always has a lower index than the class
            // entry that refers to it.
            int nameIdx = make(name);
            ConstantClassInfo cni = new ConstantClassInfo(nameIdx,this);
            add(cni);
            _classInfoMap.put(key,cni);
            return cni;
        }
    }

    /**
     * Try to find the entry for a specified ConstantFieldRefInfo
     * object. If not found such an entry will be created in the
     * constant pool.
     *
     * @param c the name of the class in which the field lies
     * @param f the name of the field
     * @param t the descriptor (type) of the field
     * @return a ConstantFieldRefInfo object matching the specified parameters
     */
    public ConstantFieldRefInfo getFieldRefInfo
        (String c, String f, String t)
    {
        String key = ConstantFieldMethodRef.key(c, f, t);
        initializeHashTables();
        Object info = _fieldRefMap.get(key);
        if (info != null) {
            return (ConstantFieldRefInfo)info;
    } else {
            // The class entry and the name-and-type entry are found or created before the
            // reference itself is added. Dependencies therefore come before the entry that refers
            // to them.
            int classIdx = getClassInfo(c).getIndex();
            int natIdx  = getNameAndTypeInfo(f, t).getIndex();
            ConstantFieldRefInfo cfi = 
                new ConstantFieldRefInfo(classIdx, natIdx, this);
            add(cfi);
            _fieldRefMap.put(key, cfi);
            return cfi;
        }
    }

    /**
     * Try to find the ConstantInterfaceMethodRefInfo object. If not
     * found such an entry will be created in the constant pool.
     *
     * @param c the name of the interface to which the method belongs
     * @param m the name of the method
     * @param t the type of the method
     * @return a ConstantInterfaceMethodRefInfo object matching the
     *     specified parameters
     */
    public ConstantInterfaceMethodRefInfo getInterfaceMethodRefInfo
        (String c, String m, String t)
    {
        // This uses the same key form as field and method references but its own map. The same
        // triple can therefore exist once as a method reference and once as an interface method
        // reference.
        String key = ConstantFieldMethodRef.key(c, m, t);
        initializeHashTables();
        Object info = _interfaceMap.get(key);
        if (info != null) {
            return (ConstantInterfaceMethodRefInfo)info;
    } else {
            int classIdx = getClassInfo(c).getIndex();
            int natIdx  = getNameAndTypeInfo(m, t).getIndex();
            ConstantInterfaceMethodRefInfo cmi = 
                new ConstantInterfaceMethodRefInfo(classIdx,natIdx,this);
            add(cmi);
            _interfaceMap.put(key, cmi);
            return cmi;
        }
    }

    /**
     * Picks the map for an entry's kind. Used only while building the maps. Any other kind throws
     * a RuntimeException, which aborts initializeHashTables.
     */
    private HashMap getMap(ConstantPoolElement info)
    {
        if (info instanceof ConstantUTF8Info) {
            return _utf8Map;
    } else if (info instanceof ConstantIntegerInfo) {
            return _integerMap;
    } else if (info instanceof ConstantLongInfo) {
            return _longMap;
    } else if (info instanceof ConstantFloatInfo) {
            return _floatMap;
    } else if (info instanceof ConstantDoubleInfo) {
            return _doubleMap;
    } else if (info instanceof ConstantClassInfo) {
            return _classInfoMap;
    } else if (info instanceof ConstantStringInfo) {
            return _stringMap;
    } else if (info instanceof ConstantFieldRefInfo) {
            return _fieldRefMap;
    } else if (info instanceof ConstantMethodRefInfo) {
            return _methodRefMap;
    } else if (info instanceof ConstantInterfaceMethodRefInfo) {
            return _interfaceMap;
    } else if (info instanceof ConstantNameAndTypeInfo) {
            return _nameAndTypeMap;
    } else if (info instanceof ConstantOtherInfo) {
            return new HashMap();
        } else {
            throw new RuntimeException("Unexpected.");
        }
    }

    /**
     * Try to find the ConstantMethodRefInfo object. If not found
     * such an entry will be created in the constant pool.
     *
     * @param c the name of the class to which the method belongs
     * @param m the name of the method
     * @param t the type of the method
     * @return a ConstantMethodRefInfo object matching the specified
     *     parameters
     */
    public ConstantMethodRefInfo getMethodRefInfo
        (String c, String m, String t)
    {
        String key = ConstantFieldMethodRef.key(c, m, t);
        initializeHashTables();
        Object info = _methodRefMap.get(key);
        if (info != null) {
            return (ConstantMethodRefInfo)info;
    } else {
            int classIdx = getClassInfo(c).getIndex();
            int natIdx  = getNameAndTypeInfo(m, t).getIndex();
            ConstantMethodRefInfo cmi =
                new ConstantMethodRefInfo (classIdx,natIdx,this);
            add(cmi);
            _methodRefMap.put(key, cmi);
            return cmi;
        }
    }

    /**
     * Try to find the ConstantNameAndTypeInfo object. If not found
     * such an entry will be created in the constant pool.
     *
     * @param m the name of the field/method
     * @param t the type of the field/method
     * @return a ConstantNameAndTypeInfo object matching the given
     *     parameters
     */
    public ConstantNameAndTypeInfo getNameAndTypeInfo(String m, String t)
    {
        String key = ConstantNameAndTypeInfo.key(m, t);
        initializeHashTables();
        Object info = _nameAndTypeMap.get(key);
        if (info != null) {
            return (ConstantNameAndTypeInfo)info;
    } else {
            // The name is made before the descriptor, so for new strings the name gets the lower
            // index.
            int nameIdx  = make(m);
            int descIdx  = make(t);

            int idx = elems.size();
            
            ConstantNameAndTypeInfo cmi = 
                new ConstantNameAndTypeInfo(nameIdx,descIdx,this);
            add(cmi);
            _nameAndTypeMap.put(key,cmi);
            return cmi;
        }
    }

    /**
     * Try to find the ConstantStringInfo object. If not found, such
     * an entry will be created in the constant pool.
     *
     * @param m the value of the string to be found/created
     * @return a ConstantStringInfo object matching the given
     *     parameters
     */
    public ConstantStringInfo getStringInfo(String m)
    {        
        // The raw string is the key here. This matches ConstantStringInfo.key(), which returns the
        // referenced UTF8 text.
        initializeHashTables();
        Object info = _stringMap.get(m);
        if (info != null) {
            return (ConstantStringInfo)info;
    } else {
            int stringIdx  = make(m);
            ConstantStringInfo cmi =
                new ConstantStringInfo(stringIdx, this);
            add(cmi);
            _stringMap.put(m,cmi);
            return cmi;
        }
    }

    /**
     * Try to look for a class entry with the value of the given index.
     *
     * @param index the index to look for.
     * @return a ConstantClassInfo object matching the value given
     *     index
     */
    public ConstantClassInfo idxClass(int index)
    {
        // Casting the entry throws ClassCastException if the slot holds another kind. The null
        // second slot of a long or double yields null. An index outside the pool throws
        // ArrayIndexOutOfBoundsException.
        return (ConstantClassInfo)elems.elementAt(index);
    }

    /**
     * Try to look for a field entry with the value of the given index.
     *
     * @param index the index to look for.
     * @return a ConstantFieldRefInfo object matching the value given
     *     index
     */
    public ConstantFieldRefInfo idxField(int index)
    {
        return (ConstantFieldRefInfo)elems.elementAt(index);
    }

    /**
     * Try to look for a method entry with the value of the given
     * index.
     *
     * @param index the index to look for.
     * @return a ConstantMethodRefInfo object matching the value given
     *     index
     */
    public ConstantMethodRefInfo idxMethod(int index)
    {
        return (ConstantMethodRefInfo)elems.elementAt(index);
    }

    /**
     * Try to look for a name and type entry with the value of
     * the given index.
     *
     * @param index the index to look for.
     * @return a ConstantNameAndTypeInfo object matching the
     *     value given index
     */
    public ConstantNameAndTypeInfo idxNameAndType(int index)
    {
        return (ConstantNameAndTypeInfo)elems.elementAt(index);
    }

    /**
     * Try to look for a string entry with the value of the given index.
     *
     * @param index the index to look for.
     * @return a String object matching the value given index
     */
    public String idxString(int index)
    {
        ConstantStringInfo info =
            (ConstantStringInfo)elems.elementAt(index);
        // On a null slot (index 0 or the second half of a long or double) this throws
        // NullPointerException.
        return info.get();
    }

    /**
     * Try to look for a utf8 entry with the value of the given index.
     *
     * @param index the index to look for.
     * @return a String object matching the value given index
     */
    public String idxUTF8(int index)
    {
        ConstantUTF8Info info =
            (ConstantUTF8Info)elems.elementAt(index);
        return info.get();
    }

    /**
     * Returns the index of the given entry in the constant pool.
     *
     * @param info the entry whose index is requested.
     * @return the index of the given entry
     */
    public int index(ConstantPoolElement info)
    {
        return info.getIndex();
    }

    /* Builds the lookup maps from the current entries on first use. */

    private void initializeHashTables()
    {
        // The maps are built only once. After that, every method that adds an entry must also put
        // it into its map, or later lookups will create duplicates.
        if (hasInitializedHashTables)
            return;
        _utf8Map = new HashMap();
        _integerMap = new HashMap();
        _longMap = new HashMap();
        _floatMap = new HashMap();
        _doubleMap = new HashMap();
        _classInfoMap = new HashMap();
        _stringMap = new HashMap();
        _fieldRefMap = new HashMap();
        _interfaceMap = new HashMap();
        _methodRefMap = new HashMap();
        _nameAndTypeMap = new HashMap();

        // Starts at 1 to skip the reserved slot 0.
        for (int i = 1; i < elems.size(); i++) {
            ConstantPoolElement info = 
                (ConstantPoolElement)elems.elementAt(i);

            /* This may occur with longs + doubles */
            if (info == null)
                continue;

            HashMap map = getMap(info);
            // If the file holds two entries with equal keys, the later one replaces the earlier
            // here. Lookups then return the higher index.
            map.put(info.key(),info);
        }
        hasInitializedHashTables = true;
    }

    /**
     * Add a double to the ConstantPool. If there is an entry with
     * this value in the ConstantPool, the index of that entry will
     * be returned, otherwise a new entry with the given value is added
     * to the ConstantPool.
     *
     * @param d the value of the new double
     * @return a int element containing the index of the new double in
     *     the ConstantPool
     */
    public int make(double d)
    {
        initializeHashTables();
        // Double.equals compares bit patterns, so NaN finds an earlier NaN entry, while 0.0 and
        // -0.0 get separate entries.
        Double key = new Double(d);
        ConstantDoubleInfo info = 
            ((ConstantDoubleInfo)_doubleMap.get(key));
        if (info == null) {
            info = new ConstantDoubleInfo(d,this);
            add(info);
            _doubleMap.put(key, info);

        /* Long and double occupy two fields in the constant pool */
            elems.addElement(null);
        }
        return info.getIndex();
    }

    /**
     * Add a float to the ConstantPool. If there is an entry with
     * this value in the ConstantPool, the index of that entry will
     * be returned, otherwise a new entry with the given value is added
     * to the ConstantPool.
     *
     * @param f the value of the new float
     * @return a int element containing the index of the new float in
     *     the ConstantPool
     */
    public int make(float f)
    {
        initializeHashTables();
        // Float.equals compares bit patterns, so NaN matches NaN and 0.0f and -0.0f are distinct.
        Float key = new Float(f);
        ConstantFloatInfo info = (ConstantFloatInfo)_floatMap.get(key);
        if (info == null) {
            info = new ConstantFloatInfo(f,this);
            add(info);
            _floatMap.put(key, info);
        }
        return info.getIndex();
    }
    
    /**
     * Add an integer to the ConstantPool. If there is an entry with
     * this value in the ConstantPool, the index of that entry will be
     * returned, otherwise a new entry with the given value is added
     * to the ConstantPool.
     *
     * @param i the value of the new integer
     * @return a int element containing the index of the new integer in
     *     the ConstantPool
     */
    public int make(int i)
    {
        initializeHashTables();
        Integer key = new Integer(i);
        ConstantIntegerInfo info= (ConstantIntegerInfo)_integerMap.get(key);
        if (info == null) {
            info = new ConstantIntegerInfo(i,this);
            add(info);
            _integerMap.put(key, info);
        }
        return info.getIndex();
    }

    /**
     * Add a long to the ConstantPool. If there is an entry with this
     * value in the ConstantPool, the index of that entry will be
     * returned, otherwise a new entry with the given value is added
     * to the ConstantPool.
     *
     * @param l the value of the new long
     * @return a int element containing the index of the new long in
     *     the ConstantPool
     */
    public int make(long l)
    {
        initializeHashTables();
        Long key = new Long(l);
        ConstantLongInfo info = (ConstantLongInfo)_longMap.get(key);
        if (info == null) {
            info = new ConstantLongInfo(l, this);
            add(info);
            _longMap.put(key, info);

        /* Long and double occupy two fields in the constant pool */
            elems.addElement(null);
        }
        return info.getIndex();
    }

    /**
     * Add an string to the ConstantPool. If there is an entry with
     * this value in the ConstantPool, the index of that entry will
     * be returned, otherwise a new entry with the given value is added
     * to the ConstantPool.
     *
     * @param s the value of the new String
     * @return a int element containing the index of the new String in
     *     the ConstantPool
     */
    public int make(String s)
    {
        initializeHashTables();
        // Creates a UTF8 entry, not a String constant; use getStringInfo for the latter. A null s
        // is rejected by ConstantUTF8Info with a RuntimeException.
        ConstantUTF8Info info = (ConstantUTF8Info)_utf8Map.get(s);
        if (info == null) {
            info = new ConstantUTF8Info(s, this);
            add(info);
            _utf8Map.put(s, info);
        }
        return info.getIndex();
    }

    /* This is performing the basic functions of reading the constants
       from the constant pool. */

    private ConstantPoolElement readInfo(DataInput data)
        throws IOException, InvalidClassFileException
    {
        // The tag byte selects the entry kind, following the class file format's constant tags.
        // Each constructor reads only the bytes after the tag. An unknown tag throws
        // InvalidClassFileException and aborts reading the whole pool.
        byte tag = data.readByte();
        switch(tag) {
        case 7:
            return new ConstantClassInfo(data,this);
        case 9:
            return new ConstantFieldRefInfo(data,this);
        case 11:
            return new ConstantInterfaceMethodRefInfo(data,this);
        case 10:
            return new ConstantMethodRefInfo(data,this);
        case ConstantStringInfo.tag:
            return new ConstantStringInfo(data,this);
        case 3:
            return new ConstantIntegerInfo(data,this);
        case 4:
            return new ConstantFloatInfo(data,this);
        case 5:
            return new ConstantLongInfo(data,this);
        case 6:
            return new ConstantDoubleInfo(data,this);
        case 12:
            return new ConstantNameAndTypeInfo(data,this);
        case ConstantUTF8Info.tag:
            return new ConstantUTF8Info(data,this);
        case 15: case 16: case 17: case 18: case 19: case 20:
            return new ConstantOtherInfo(tag,data,this);
        default:
            throw new InvalidClassFileException
                ("Encountered unknown tag: " + tag);
        }
    }

    /**
     * Walks the ConstantPool, asking the given visitor to visit any
     * ConstantClassInfo, ConstantInterfaceMethodRefInfo,
     * ConstantNameAndTypeInfo, ConstantFieldRefInfo and
     * ConstantMethodRefInfo it finds.
     *
     */
    public void visit(ConstantPoolVisitor v)
    {
        // If onStart returns false, neither the entry callbacks nor onEnd are called. Entries are
        // walked in index order. Null slots, UTF8, string and numeric entries match none of the
        // branches and are not reported.
        if (v.onStart(this)) {
            for (Enumeration i = elems.elements(); i.hasMoreElements(); ) {
                ConstantPoolElement info =
                    (ConstantPoolElement)i.nextElement();
                if (info instanceof ConstantClassInfo) {
                    v.on((ConstantClassInfo)info);
            } else if (info instanceof ConstantInterfaceMethodRefInfo) {
                    v.on((ConstantInterfaceMethodRefInfo)info);
            } else if (info instanceof ConstantNameAndTypeInfo) {
                    v.on((ConstantNameAndTypeInfo)info);
            } else if (info instanceof ConstantFieldRefInfo) {
                    v.on((ConstantFieldRefInfo)info);
            } else if (info instanceof ConstantMethodRefInfo) {
                    v.on((ConstantMethodRefInfo)info);
                }
            }
            v.onEnd(this);
        }
    }
}
