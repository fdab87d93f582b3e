package com.midaza.rt.generic;

import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.ExtendedPersistenceCapable;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 *  Implements all methods necessary to implement a value object
 *  according to the JDO contract.
 *  Supports all primitive types including coercion from wrapped
 *  types like Integer and supports reference types
 */
public class GenericObject 
        implements PersistenceCapable, ExtendedPersistenceCapable {
    // database metadata object contains field names and field data types

    /** database metadata object, which contains field names and field data types */
    private ClassMetaData        desc;           
    
    // field data
    /** list of field values */
    private Object[]             data;           
    
    // class managing functions
    /** some functions need a class manager */
    private     ClassManager    classManager;     
    

    // pseudo JDO state vector
    
    /**
     *  interface to a persistence manager.
     */
    transient protected     StateManager jdoStateManager;

    /**
     *  undocumented JDO 1 extension specifying the current status
     */
    transient protected     byte jdoFlags;
    
    public static long _pt_enhancerVersion = 576460760898207744L;
    
    
    /**
     *  Creates a value object of the given class.
     * @param desc definition of the class this object should belong to
     * @param jdoStateManager the state manager this object should be associated with
     * @param parent the class manager creating this object
    */
    protected GenericObject(ClassMetaData     desc, StateManager jdoStateManager, ClassManager parent) {
        if (this.desc == null){
            if (desc != null) {
                this.desc = desc;
                // There is one slot per field, and field indexes from the metadata address this
                // array. Its length is fixed for the object's lifetime.
                data = new Object[desc.getNumberOfFields()];
            } else {
                // A generic object cannot exist without class metadata, so a null desc is an
                // internal error.
                throw parent.getPersistenceManagerFactory().exception()
                    .internal("no class given for generic object", null);
            }
        } else if (this.desc != desc) {
            throw parent.getPersistenceManagerFactory().exception()
                .internal("object morphing not available", null);
        }

        this.classManager = parent;
        
        this.jdoStateManager = jdoStateManager;
        // LOAD_REQUIRED is positive. Until the state manager replaces the flags, reads go through
        // the state manager when one is attached, and so do writes.
        this.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
    }

    /**
    *  return the value of the field _pt_seal if the class is verifiable
    *  otherwise return zero
    *
    *  @return the value for the seal attribute or zero
    */
    public final long GetSeal() {
        // Only verifiable classes carry a _pt_seal field. It must hold a Number and is read
        // through the normal load path.
        if (desc.getVerifiable()) {
            return ((Number) getField("_pt_seal")).longValue();
        } else {
            return 0;
        }
    }

    /**
    * set the value of the field _pt_seal if the class is verifiable
    *
    *  @param  seal    new value for seal
    */
    public final void SetSeal(long seal) {
        if (desc.getVerifiable()) {
            // The seal is stored as a Long, so _checkWrapperType must accept a Long for the
            // _pt_seal field's type id. That means id 6 or an id that falls to the default branch.
            setField("_pt_seal", new Long(seal));
        }
    }
    
    /**
     *  Check whether a wrapper class has the correct type for a given field type.
     *  A class cast exception is thrown otherwise
     *  
     *  @param typeId      type code of the field
     *  @param value  new value for the field
     */
    
    private final void _checkWrapperType(int typeId, Object value) {
        // check wrapper field type
        switch (typeId) {
        // The casts exist only to raise ClassCastException for a wrong wrapper, and the locals are
        // unused. Null passes every cast, and unlisted type ids accept any value. Example: a Short
        // given for type id 4 fails.
        case 2: { Byte     x = (Byte)    value; break; }
        case 3: { Character x = (Character) value; break; }
        case 4: { Integer  x = (Integer) value; break; }
        case 5: { Short    x = (Short)   value; break; }
        case 6: { Long     x = (Long)    value; break; }
        case 7: { String   x = (String)  value; break; }
        case 8: { Float    x = (Float)   value; break; }
        case 9: { Double   x = (Double)  value; break; }
        case 10: { Boolean x = (Boolean) value; break; }
        default: { Object x = value; break; }
        }    
    }
    
    /**
     *  The value, or for a field of a primitive type the zero of that type
     *  in place of null, as the JDO setters of primitive fields take no null.
     *
     *  @param typeId  type code of the field
     *  @param value   a value of the field
     */
    private static Object orZero(int typeId, Object value) {
        if (value != null) {
            return value;
        }
        switch (typeId) {
        case 2: return Byte.valueOf((byte) 0);
        case 3: return Character.valueOf('\0');
        case 4: return Integer.valueOf(0);
        case 5: return Short.valueOf((short) 0);
        case 6: return Long.valueOf(0L);
        case 8: return Float.valueOf(0f);
        case 9: return Double.valueOf(0d);
        case 10: return Boolean.FALSE;
        default: return null;
        }
    }

    /**
     *  return the internal field index of a given field
     *  
     *  @param  fieldName  field name to look up
     *  @return the field index
     */
    private final int _getFieldIndex(String fieldName) {
       // An unknown name is an internal error; it never yields a null or -1 index.
       FieldMetaData fd = desc.getFieldMetaData(fieldName);
       if (fd != null) {
           return fd.getFieldIndex();
       } else {
            throw classManager.getPersistenceManagerFactory().exception()
                    .internal("Field " + fieldName + " not found", null);
       }
    }

    
    /** 
     *  retrieve the value of a given field.
     *  If the field is not yet loaded (hollow or new object) JDO load functions
     *  are called.
     *  @param fieldIndex   number of the field
     *  @return the value of the field
     */
    private final Object _jdoGetField(int fieldIndex) {
        // Positive flags mean LOAD_REQUIRED. READ_OK and READ_WRITE_OK read the local slot
        // directly.
        if (jdoFlags > 0) {
            StateManager sm = jdoStateManager;
            if (sm != null) {
                // if field is loaded there is no problem
                if (sm.isLoaded(this, fieldIndex)) {
                    return data[fieldIndex];
                } else {
                    return sm.getObjectField(this, fieldIndex,
                                                data[fieldIndex]);
                }
            } else {
                // Without a state manager the local slot is the only source of the value.
                return data[fieldIndex];
            }
        } else {
            return data[fieldIndex];
        }    
    }

    /** 
     *  assign a new value to a given field.
     *  If the object is managed, the assignment is passed to the state manager.
     *  @param fieldIndex   number of the field
     *  @param value        the new value of the field
     */
    private final void _jdoSetField(int fieldIndex, Object value) {
        int        typeId;
        StateManager sm;
        
        // The type check runs before any write, so a mismatched value reaches neither data nor the
        // state manager.
        typeId = desc.getFieldTypeMetaData(fieldIndex).getId();
        try {
            _checkWrapperType(typeId, value);
        } catch (ClassCastException e) {
            throw classManager.getPersistenceManagerFactory().exception()
                .internal("Field " + fieldIndex + " type mismatch: ", e);
        }            
        // Any nonzero flags with a state manager attached route the write through it. Only
        // READ_WRITE_OK or a missing state manager stores directly.
        if ((jdoFlags != 0) && (jdoStateManager != null)) {
            sm = jdoStateManager;
            Object oldv = orZero(typeId, data[fieldIndex]);
            value = orZero(typeId, value);

            // object is loaded in -> store and mark dirty
            switch(typeId) {
            
            // Old and new values go to the state manager so it can record the change. data is not
            // written in this branch; it changes only if the state manager calls back
            // jdoReplaceField.
            case 2:  sm.setByteField(this, fieldIndex,
                                        (Byte) oldv, (Byte) value); break;
            case 3:  sm.setCharField(this, fieldIndex,
                                        (Character) oldv, (Character) value); break;
            case 4:                            
            			sm.setIntField(this, fieldIndex,
                                        (Integer) oldv, (Integer) value); break;
            case 5:    sm.setShortField(this, fieldIndex, 
													 (Short) oldv, (Short) value);
                                        break;
            case 6:    sm.setLongField(this, fieldIndex, 
                                 		   (Long) oldv, (Long) value);
                                       break;
            case 7:    sm.setStringField(this, fieldIndex,
                                 			  (String) oldv, (String) value);
                                       break;
            case 8:    sm.setFloatField(this, fieldIndex,
                                 			 (Float) oldv, (Float) value);
                                       break;
            case 9:    sm.setDoubleField(this, fieldIndex,
                                 			  (Double) oldv, (Double) value);
                                       break;
            case 10:    sm.setBooleanField(this, fieldIndex,
                                 			  (Boolean) oldv, (Boolean) value);
                                       break;
            default:   sm.setObjectField(this, fieldIndex,
                                 			  oldv, value);
                                } // end of switch
        } else {
            // object is not cached so just assign the new value without 
            // additional processing
            data[fieldIndex] = value;
        }
    }

    /**
     *  return a string containing all the values of this value object.
     *  Each value is preceded by the name of the field
     *  Fields are separated by blanks
     *  
     *  @return the string of values
     */
    private final String _values() {
        StringBuffer s = new StringBuffer(256);
        // This reads data directly without loading, so unloaded fields show their local value.
        // Field names are looked up by array position.
        for (int i=0; i < data.length; ++i) {
            if (i != 0) s.append(" ");
            s.append(desc.getFieldMetaData(i).getName());
            s.append("=");
            Object o = data[i];
            if (o != null) {
                s.append(o.toString());
            } else {
                s.append("null");
            }
        }
        return s.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    // first block in alphabeth
    //////////////////////////////////////////////////////////////////////////

    /**
     *  returns the name of the database class associated with this object
     * @return the name
     */
    public final String getClassName() {
        return desc.getName();
    }

    /**
     *  enquiry database metadata object of the class instance of this persistence
     * capable object
     * @return class metadata object from database
     */
    public final ClassMetaData getDatabaseClass() { return desc;}

    /** 
     * retrieve the value of a given field. Calls JDO access functions if 
     * field is not yet loaded.
     * @param  fieldIndex   index of the field
     */

    public final Object getField(int fieldIndex) {
       return _jdoGetField( fieldIndex);
    }

    /** 
     * retrieve the value of a given field. 
     * @param  key   name of the field
     */
    public final Object getField(String key) {
       // The name is resolved through the metadata on every call, before any loading.
       return _jdoGetField(_getFieldIndex(key));
    }

    /**
     *  enquiry number of fields in this instance
     * @return number of fields
     */
    public final int getNumberOfFields() {
        // The count comes from the array sized at construction.
        return data.length;
    }

    /**
     *  Returns the identity hash code of this instance
     */
    public int hashCode() {
        // Equality is identity-based, so the hash is too; it stays the same when
        // jdoReplaceStateManager swaps the state manager.
        return System.identityHashCode(this);
    }

    /**
     *  method used by JDO handler to copy a field contents from 
     *  another generic object of the same class to this one.
     */
    protected final void jdoCopyField(Object from, int index) {
        // The index is validated first. A source that is not a GenericObject then fails with
        // ClassCastException at the cast.
        if ((index < 0) || (index >= data.length)) {
            throw classManager.getPersistenceManagerFactory().exception()
                .internal("Illegal Field", null);
        }
        GenericObject from2 = (GenericObject) from;
        // Same class means the same ClassMetaData instance, not an equal name. The copy bypasses
        // the state manager.
        if (from2.desc != desc) {
            throw classManager.getPersistenceManagerFactory().exception()
                .internal("Incompatible classes", null);
        }
        data[index] = from2.data[index];
    }
    
    /**
     *  method used by JDO handler to copy field contents form from 
     *  another generic object of the same class to this one.
     */
    public final void jdoCopyFields(Object from, int indexList[]) {
        for (int i = 0; i < indexList.length; ++i) {
                // Copying stops at the first invalid index; fields copied before it stay copied.
                jdoCopyField(from, indexList[i]);
        }
    }
      
    /**
     * @see PersistenceCapable.jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer, Object)
     */
    public void jdoCopyKeyFieldsFromObjectId(
                ObjectIdFieldConsumer fc, Object oid) {
        // NOP: no key fields
    }

    /**
     * @see PersistenceCapable.jdoCopyKeyFieldsFromObjectId(Object)
     */
    public void jdoCopyKeyFieldsFromObjectId(Object oid) {
    }

    /**
     * @see PersistenceCapable.jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier, Object)
     */
    public void jdoCopyKeyFieldsToObjectId(
            ObjectIdFieldSupplier fm, Object oid) {
        // NOP: no key fields
    }

    /**
     * @see PersistenceCapable.jdoCopyKeyFieldsToObjectId(Object)
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    /**
     * @see PersistenceCapable.jdoGetObjectId()
     */
    public final Object jdoGetObjectId() {
        return (jdoStateManager == null) ? null : 
                jdoStateManager.getObjectId(this);
    }

    /**
     * @see PersistenceCapable.jdoGetPersistenceManager()
     */
    public final PersistenceManager jdoGetPersistenceManager() {
        return (jdoStateManager == null) ? null :
                jdoStateManager.getPersistenceManager(this);
    }

    /**
     * @see PersistenceCapable.jdoGetTransactionalObjectId()
     */
    public final Object jdoGetTransactionalObjectId() {
        return (jdoStateManager == null) ? null : 
                jdoStateManager.getTransactionalObjectId(this);
    }

    /**
     *  @return true if the instance is deleted
     *  @see  javax.jdo.PersistenceCapable#jdoIsDeleted
     */
    public final boolean jdoIsDeleted() {
        return (jdoStateManager == null) ? false : 
                jdoStateManager.isDeleted(this);
    }

    /**
     *  @return true if the instance is dirty during
     *  the current transaction
     *  
     *  @see  javax.jdo.PersistenceCapable#jdoIsDirty
     */
    public final boolean jdoIsDirty() {
        return (jdoStateManager == null) ? false :
                jdoStateManager.isDirty(this);
    }

    /**
     * 
     * @see javax.jdo.PersistenceCapable#jdoIsNew()
     * @return true if the instance is new during the current transaction
     */
    public final boolean jdoIsNew() {
        return (jdoStateManager == null) ? false :
                jdoStateManager.isNew(this);
    }

    /**
     *  @return true if the instance is persistent
     *  @see javax.jdo.PersistenceCapable#jdoIsPersistent()
     */
    public final boolean jdoIsPersistent() {
        return (jdoStateManager == null) ? false :
                jdoStateManager.isPersistent(this);
    }

    /** @see javax.jdo.PersistenceCapable#jdoIsTransactional()
     * @return true if the instance is persistent and transactional
     */
    public final boolean jdoIsTransactional() {
        return (jdoStateManager == null) ? false : 
                jdoStateManager.isTransactional(this);
    }

    /** @see javax.jdo.PersistenceCapable#jdoMakeDirty(String)
     *  mark object as dirty i.e. modified
     *@param   field    name of the field that is modified
     */
    public final void jdoMakeDirty(String field) {
        if (jdoStateManager != null) {
            jdoStateManager.makeDirty(this, field);
        }
    }

    /**
     * @see PersistenceCapable.jdoNewInstance(StateManager)
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        // The new instance shares this object's class metadata and is bound to sm.
        return classManager.newInstance(desc, sm);
    }

    /**
     * @see PersistenceCapable.jdoNewInstance(StateManager, Object)
     */
    public PersistenceCapable 
            jdoNewInstance(StateManager sm, Object oid) {
        GenericObject instance = (GenericObject)jdoNewInstance(sm);
        // Copying key fields is a no-op for generic objects, so oid does not affect the result.
        instance.jdoCopyKeyFieldsFromObjectId(oid);
        return instance;
    }

    /** @see javax.jdo.spi.PersistenceCapable#jdoNewObjectIdInstance()
     * @return null, as this is a class without a JDO Object ID
     */
    public Object jdoNewObjectIdInstance() {
        return null; // no Object Id class
    }

    /** @see javax.jdo.spi.PersistenceCapable#jdoNewObjectIdInstance
     * @return always returns null 
     */
    public Object jdoNewObjectIdInstance(String s) {
        return null; // no Object Id class
    }

    /**
     * Called by 
     * @see javax.jdo.spi.StateManager#preSerialize during serialization. 
     * To support efficient JDO serialization boundaries, 
     * jdoPrepareForSerialization
     *      is called on an instance before it is serialized into a byte 
     * stream.
     *  @see javax.jdo.PersistenceCapable#jdoPreSerialize
     *  @see com.midaza.odmg.util.PList#jdoPreSerialize
     */
    public final void jdoPreserialize() {
        if (jdoStateManager != null) {
                jdoStateManager.preSerialize(this);
        }
    }

    /**
     * @see PersistenceCapable.jdoProvideField(int)
     */

    public final void jdoProvideField(int field) {
        // This is only a range check. Providing also requires an attached state manager, since
        // every provided call goes to it.
        if ((field < 0) || (field >= data.length)) {
            throw classManager.getPersistenceManagerFactory().exception()
                .internal("Illegal Field", null);
        }
        providingWrappedField(field);
    }

    /**
     * @see PersistenceCapable.jdoProvideFields(int[])
     */
    public final void jdoProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; ++i) {
            jdoProvideField(fields[i]);
        }
    }

    /**
     * @see PersistenceCapable.jdoReplaceField(int)
     */
    public final void jdoReplaceField(int field) {
        if ((field < 0) || (field >= data.length)) {
            throw classManager.getPersistenceManagerFactory().exception()
                .internal("Illegal Field", null);
        }
        // The state manager's value, boxed according to the field's type id, replaces the local
        // value directly.
        data[field] = replacingWrappedField(field);
    }

    /**
     * @see PersistenceCapable.jdoReplaceFields(int[])
     */
    public final void jdoReplaceFields(int[] indexList) {
        for (int i = 0; i < indexList.length; ++i) {
            jdoReplaceField(indexList[i]);
        }
    }

    /**
     * @see PersistenceCapable.jdoReplaceFlags()
     */
    public final void jdoReplaceFlags() {
        if (jdoStateManager != null) {
            // Without a state manager the flags keep their current value.
            jdoFlags = (jdoStateManager.replacingFlags(this));
        }
    }

    /**
     *  To support efficient deserialization boundaries,
     *  jdoNewStateManager is called to create and attach a StateManager to 
     *  newly serialized instances.
     * 
     *  @param sm the state manager to use
     *  @see javax.jdo.spi.StateManager
     *  @throws SecurityException     Serializing this object prohibited by the 
     *  persistence capable class specification  
     *@see     javax.jdo.PersistenceCapable#jdoReplaceStateManager
     *@see     com.midaza.odmg.util.PList#jdoReplaceStateManager
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm)
            throws SecurityException {
        // An attached state manager decides on the replacement and returns the one to keep. Only
        // the first attachment is checked by JDOImplHelper, which throws SecurityException for an
        // unauthorized caller.
        if (jdoStateManager != null) {
                jdoStateManager = jdoStateManager.
                                            replacingStateManager(this, sm);
        } else {
                JDOImplHelper.checkAuthorizedStateManager(sm);
                jdoStateManager = sm;
        }
    }
  
    /**
     *  Returns the lock flags currently set for the object.
     *  In non PEER JDO implementations, this will be "?".
     */
    public String lockToString() {
        return ((jdoStateManager == null) ? ""
                                    : "?");
    }

    /**
     *  helper function to marshall wrapped fields efficiently
     *  all cases must be implemented, as the field type is known
     *  @param fieldIndex    field to provide
     */
    private final void providingWrappedField(int fieldIndex) {
        StateManager sm;
        
        sm = jdoStateManager;
        // Null wrappers of primitive types are provided as 0, '\0' or false, while strings and
        // objects pass null through. Example: an Integer field holding null is provided as 0, so a
        // later replace yields Integer 0, not null.
        Object v = data[fieldIndex];
        boolean isNull = v == null;
        switch(desc.getFieldTypeMetaData(fieldIndex).getId()) {
            case 2: sm.providedByteField(this, fieldIndex,
                    isNull ? 0 : ((Byte) v).byteValue()); break;
            case 3: sm.providedCharField(this, fieldIndex,
                    isNull ? '\0' : ((Character) v).charValue()); break;
            case 4: sm.providedIntField(this, fieldIndex,
                    isNull ? 0 : ((Integer) v).intValue()); break;
            case 5: sm.providedShortField(this, fieldIndex,
                    isNull ? (short)0 : ((Short) v).shortValue()); break;
            case 6: sm.providedLongField(this, fieldIndex,
                    isNull ? 0 : ((Long) v).longValue()); break;
            case 7: sm.providedStringField(this, fieldIndex, (String) v);
                    break;
            case 8: sm.providedFloatField(this, fieldIndex,
                    isNull ? 0 : ((Float) v).floatValue()); break;
            case 9: sm.providedDoubleField(this, fieldIndex,
                    isNull ? 0 : ((Double) v).doubleValue()); break;
            case 10: sm.providedBooleanField(this, fieldIndex,
                    isNull ? false : ((Boolean) v).booleanValue()); break;
            default: sm.providedObjectField(this, fieldIndex, v);
        }
    }
    
    /**
     *  helper function to marshall wrapped fields efficiently
     *  all cases must be implemented, as the field type is known
     *  @param fieldIndex    field to replace
     */

    private final Object replacingWrappedField(int fieldIndex) {
        StateManager sm; 
        Object value;
        
        int typeId = desc.getFieldTypeMetaData(fieldIndex).getId();
        sm = jdoStateManager;
        switch(typeId) {
            // Primitive results are always boxed into a new wrapper, so a replaced primitive field
            // is never null.
            case 2: value = new Byte(sm.replacingByteField(this, fieldIndex)); 
                        break;
            case 3: value = new Character(sm.replacingCharField(this, fieldIndex)); 
                        break;
            case 4: value = new Integer(sm.replacingIntField(this, fieldIndex)); 
                        break;
            case 5: value = new Short(sm.replacingShortField(this, fieldIndex)); 
                        break;
            case 6: value = new Long(sm.replacingLongField(this, fieldIndex)); 
                        break;
            case 7: value = sm.replacingStringField(this, fieldIndex);
                        break;
            case 8: value = new Float(sm.replacingFloatField(this, fieldIndex));
                        break;
            case 9: value = new Double(sm.replacingDoubleField(this, fieldIndex)); 
                        break;
            case 10: value = new Boolean(sm.replacingBooleanField(this, fieldIndex)); 
                        break;
            default: value = sm.replacingObjectField(this, fieldIndex);
        }    
        return value;
    }
    
    /**
     *  set the value of a field by index
     *  @param fieldIndex  index of the field
     *  @param value new value of the field
     *  @return the previous value of the field
     */    
    public final Object setField(int fieldIndex, Object value) {
        // The old value is read before the write, which may load it through the state manager.
        // Reversing the order would return the new value.
        Object ret = _jdoGetField(fieldIndex);
        _jdoSetField(fieldIndex, value);
        return ret;
    }
       
    /**
     *  set the value of a field. Key is the field name, value the new value of the field
     *  @param key   name of the field
     *  @param value new value of the field w
     */
    public final Object setField(String key, Object value) {
        // An unknown name throws before any field is read or written.
        return setField(_getFieldIndex(key), value);
    }

    /**
     * @return the state of the state manager, or 'transient' if there is no state 
     *         manager
     * @see  javax.jdo.PersistenceCapable#stateToString
     */
    public String stateToString() {
        return (jdoStateManager == null) ? "TRANSIENT":
                jdoStateManager.toString();
    }
    
    /**
     *  return string representation of the objects current status
     */
    public String toString() {
        return (jdoStateManager == null) ? "NO-OID"
                                : jdoStateManager.toString();
    }
    
    /**
     *  Returns the field values of this instance, or " Hollow " if they are
     *  not loaded.
     */
    public String valuesToString() {
        // Values are shown unless a load is required with a state manager attached. In that case
        // field 0 being loaded stands for the whole object.
        return (jdoFlags <= 0) ? _values()
                        : jdoStateManager == null ? _values()
                        : jdoStateManager.isLoaded(this, 0) ? _values() :
                            " Hollow ";
    }


    
    // JDO 2 methods

    /**
     * @return null, as this is a class without a JDO Object ID
     */
    public Object jdoNewObjectIdInstance(Object key) {
        return null; // no Object Id class
    }

    public Object jdoGetVersion() {
        return (jdoStateManager == null) ? null :
                jdoStateManager.getVersion(this);
    }

    /**
     * @return false, as generic objects are never detached
     */
    public boolean jdoIsDetached() {
        return false;
    }
}
