package com.midaza.rt.db.adapter.poet;

import com.midaza.odmg.util.PObject;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;

import javax.jdo.spi.StateManager;

/**
 * One entry of a map that is stored embedded: the element of the collection of embedded
 * objects that holds the map. Its class meta data is the built-in map entry class of the map's
 * key and value types (GlobalMetaData.getOrCreateMapEntryClassMetaData), with the fields "key"
 * (0) and "value" (1); a String key or value is handed over as a string field, any other as an
 * object field, as the entry class tells (a String in an untyped, java.lang.Object, field too).
 */
public class MapEntry extends PObject {
	/** The name prefix of the map entry classes. */
	static final String CLASS_PREFIX = "_pt_MapEntry_";

	private static final int KEY = 0;
	private static final int VALUE = 1;

	private Object key;
	private Object value;

	public MapEntry() {
	}

	public void init(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	protected PObject newEmptyInstance() {
		return new MapEntry();
	}

	/**
	 * Whether the field is a String field of the entry class that the reader or writer handles.
	 */
	private boolean isString(int field, Object current) {
		StateManager sm = jdoStateManager;
		ClassMetaData cmd = null;
		if (sm instanceof AbstractObjectReader)
			cmd = ((AbstractObjectReader) sm).getClassMetaData();
		else if (sm instanceof AbstractObjectWriter)
			cmd = ((AbstractObjectWriter) sm).getClassMetaData();
		if (cmd == null)
			return current instanceof String;
		String type = cmd.getFieldMetaData(field).getTypeMetaData().getName();
		if (!GlobalMetaData.OBJECT_CLASS_NAME.equals(type))
			return "java.lang.String".equals(type);
		// an untyped key or value: a String is handed over as a string, and read back as one
		return sm instanceof AbstractObjectReader ? ObjectReaderMethods._isString(((AbstractObjectReader) sm).getHdl())
												  : current instanceof String;
	}

	protected void provideField(int field) {
		Object v = field == KEY ? key : value;
		if (field != KEY && field != VALUE)
			throw new IllegalArgumentException("no field " + field);
		if (isString(field, v))
			jdoStateManager.providedStringField(this, field, (String) v);
		else
			jdoStateManager.providedObjectField(this, field, v);
	}

	protected void replaceField(int field) {
		if (field != KEY && field != VALUE)
			throw new IllegalArgumentException("no field " + field);
		Object v = isString(field, null) ? jdoStateManager.replacingStringField(this, field)
										 : jdoStateManager.replacingObjectField(this, field);
		if (field == KEY)
			key = v;
		else
			value = v;
	}

	protected void copyField(PObject other, int field) {
		if (field == KEY)
			key = ((MapEntry) other).key;
		else
			value = ((MapEntry) other).value;
	}
}
