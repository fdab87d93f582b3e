package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.DatabaseMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.KeyExtractor;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class manager of a database of the native kernel: the class ids are those of the schema
 * of the database, and the readers and writers of a class are prepared once and lent out.
 */
public class POETClassManager extends ClassManager {
	private final POETDatabase db;
	private final Map classIds = new HashMap();
	/** Readers and writers that are not lent out, by class name. */
	private final Map readers = new HashMap();
	private final Map writers = new HashMap();

	public POETClassManager(POETDatabase db) {
		super(db.getLocalPersManagerFactory());
		this.db = db;
	}

	public String[] databaseClasses() {
		try {
			return DatabaseMethods._getClassesWithObjects(db.hdl);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManagerFactory().bindingSupport());
		}
	}

	/**
	 * @throws RuntimeException the binding's runtime exception if the class is not in the schema
	 */
	public synchronized int getClassId(String className) {
		Integer id = (Integer) classIds.get(className);
		if (id == null) {
			try {
				id = new Integer(DatabaseMethods._getClassId(db.hdl, className));
			} catch (LibraryRuntimeException e) {
				throw ExceptionConverter.convert(e, getPersistenceManagerFactory().bindingSupport());
			}
			classIds.put(className, id);
		}
		return id.intValue();
	}

	public String getClassName(int classId) {
		try {
			return DatabaseMethods._getClassName(db.hdl, classId);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManagerFactory().bindingSupport());
		}
	}

	public LocalDatabase getDatabase() {
		return db;
	}

	/**
	 * None: the kernel keeps the indexes of its classes itself.
	 */
	public KeyExtractor getKeyExtractor(int classId) {
		return null;
	}

	public synchronized ObjectReader getObjectReader(int classId) {
		ClassMetaData cmd = getClassMetaData(classId);
		List pool = (List) readers.get(cmd.getName());
		if (pool != null && !pool.isEmpty())
			return (ObjectReader) pool.remove(pool.size() - 1);
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeObjectReader(cmd) : new POETObjectReader(db, cmd);
	}

	public synchronized void ungetObjectReader(ObjectReader reader) {
		String name = ((AbstractObjectReader) reader).getClassMetaData().getName();
		List pool = (List) readers.get(name);
		if (pool == null)
			readers.put(name, pool = new ArrayList());
		pool.add(reader);
	}

	public synchronized ObjectWriter getObjectWriter(int classId) {
		ClassMetaData cmd = getClassMetaData(classId);
		List pool = (List) writers.get(cmd.getName());
		if (pool != null && !pool.isEmpty())
			return (ObjectWriter) pool.remove(pool.size() - 1);
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeObjectWriter(cmd) : new POETObjectWriter(db, cmd);
	}

	public synchronized void ungetObjectWriter(ObjectWriter writer) {
		String name = ((AbstractObjectWriter) writer).getClassMetaData().getName();
		List pool = (List) writers.get(name);
		if (pool == null)
			writers.put(name, pool = new ArrayList());
		pool.add(writer);
	}

	/**
	 * A collection of references or values stored in an object.
	 */
	public POETCollection makeCollection(LocalPersistenceManager pm, int collectionHdl, int classId) {
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeCollection(pm, collectionHdl, classId) : new POETCollection(pm, collectionHdl, classId);
	}

	public POETCollectionOfEmbedded makeCollectionOfEmbedded(int collectionHdl, String itemType, LocalStateManager owner) {
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeCollectionOfEmbedded(collectionHdl, itemType, owner)
						 : new POETCollectionOfEmbedded(collectionHdl, itemType, owner);
	}

	public POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData cmd) {
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeEmbeddedReader(cmd) : new POETEmbeddedObjectReader(db, cmd);
	}

	public POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData cmd) {
		ReconnectAdapter r = db.getReconnectAdapter();
		return r != null ? r.makeEmbeddedWriter(cmd) : new POETEmbeddedObjectWriter(db, cmd);
	}

	/**
	 * The map entry classes have no Java class: their fields come with them, or from the
	 * database while the manager is generic.
	 */
	protected void loadRuntimeClass(ClassMetaData cd)
		throws ClassNotFoundException, IOException {
		if (cd.getName().startsWith(MapEntry.CLASS_PREFIX) && !isGeneric())
			return;
		super.loadRuntimeClass(cd);
	}

	/**
	 * The entry class of a map field of a class read from the database (generic), as its objects
	 * were written.
	 */
	public synchronized ClassMetaData getMapEntryClassMetaData(FieldMetaData fmd) {
		String entryClass = (String) mapEntryClasses.get(fmd);
		return entryClass != null ? getClassMetaData(entryClass) : super.getMapEntryClassMetaData(fmd);
	}

	/** The entry class names of the map fields of generic classes. */
	private final Map mapEntryClasses = new IdentityHashMap();

	private static final String[] BASIC_TYPES = { null, null, "byte", "char", "int", "short", "long",
		"java.lang.String", "float", "double", "boolean", "java.util.Date", "com.midaza.jdo.Blob", null, null, null,
		null, null, null, "java.math.BigDecimal", "java.math.BigInteger", "java.util.Locale", null, null,
		"com.midaza.jdo.Time", "com.midaza.jdo.Date", "com.midaza.jdo.Storage" };

	private static final String[] WRAPPERS = { null, null, "java.lang.Byte", "java.lang.Character",
		"java.lang.Integer", "java.lang.Short", "java.lang.Long", null, "java.lang.Float", "java.lang.Double",
		"java.lang.Boolean" };

	/**
	 * The Java type of a member as the writers prepared it (type id, item type, class of an
	 * embedded object).
	 */
	static String typeName(int typeId, String itemType, String embeddedClass) {
		if (typeId == -1)
			return embeddedClass;
		if (typeId == 1 || typeId == 18)
			return itemType;
		if (typeId == 17)
			return "java.util.ArrayList";
		if (typeId == 22)
			return "java.util.HashMap";
		if (typeId == 257)
			return itemType + "[]";
		if (typeId > 256)
			return BASIC_TYPES[typeId - 256] + "[]";
		if ((typeId & 0x80) != 0)
			return WRAPPERS[typeId & 0x7f];
		return BASIC_TYPES[typeId];
	}

	/**
	 * Fills the meta data of a class from the database while the manager is generic: its base
	 * class from the schema and its fields as the writers of its objects were prepared.
	 */
	protected void fillWithMostRecentDatabaseClass(ClassMetaData cd)
		throws ClassNotFoundException {
		if (cd.isJavaLangObject() || cd.isBuiltIn() && !cd.getName().startsWith(MapEntry.CLASS_PREFIX))
			return;
		String[] rows;
		String base;
		try {
			rows = DatabaseMethods._getClassDescription(db.hdl, cd.getName());
			base = cd.getName().startsWith(MapEntry.CLASS_PREFIX) ? null : DatabaseMethods._getBaseClass(db.hdl, cd.getName());
		} catch (LibraryRuntimeException e) {
			throw new ClassNotFoundException(cd.getName() + ": " + e.getMessage());
		}
		if (rows == null)
			throw new ClassNotFoundException(cd.getName() + ": no object of the class was written");
		ClassMetaData baseCmd = getClassMetaData(base != null ? base : GlobalMetaData.OBJECT_CLASS_NAME);
		cd.setBaseClass(baseCmd);
		int inherited = baseCmd.getNumberOfFields();
		FieldMetaData[] fields = new FieldMetaData[rows.length];
		for (int i = 0; i < rows.length; i++) {
			if (i < inherited) {
				fields[i] = baseCmd.getFieldMetaData(i);
				continue;
			}
			String[] row = rows[i].split("\t", -1);
			int typeId = Integer.parseInt(row[1]);
			String itemType = row[2].length() == 0 ? null : row[2];
			FieldMetaData fmd = new FieldMetaData(cd, row[0]);
			fmd.setTypeMetaData(getTypeMetaData(typeName(typeId, itemType, row[3])));
			if (typeId == -1) {
				fmd.setEmbedded(true);
				fmd.setEmbeddedIsDefault(false);
			}
			if (typeId == 18) {
				fmd.setSerialized(true);
				fmd.setSerializedIsDefault(false);
			}
			if (typeId == 17 && itemType != null) {
				fmd.setItemType(getTypeMetaData(itemType));
				fmd.setItemTypeIsDefault(false);
			}
			if (typeId == 22)
				mapEntryClasses.put(fmd, itemType);
			fields[i] = fmd;
		}
		cd.setFieldMetaData(fields);
		cd.propagateValues();
	}
}
