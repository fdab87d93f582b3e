/*
 * Holds one stored version of a persistent class for the Navajo backend: its id, version, slot
 * layout, base class link, derived class ids and index definitions. A version is either built in
 * memory or read from a class buffer, and write stores the same layout that the reading
 * constructor parses, with readProperties and writeProperties handling the key/value pairs. Many
 * public methods first call link, which runs once under the class manager's monitor. It resolves
 * the base class, links the base first and inherits its index descriptions, then adds this class's
 * own descriptions and builds the key extractor. Index additions and removals are pushed down to
 * the most recent version of each registered derived class, and the affected classes are marked
 * modified in the manager.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.backend.Buffer;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.db.DatabaseClass;
import com.midaza.rt.db.KeyExtractor;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.container.PropertyChecker;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

final public class NavajoClass implements DatabaseClass {
	private static final boolean debugEnabled = false;
	/**
	 * Buffer type tag that write passes to getOutputStream when it stores a class.
	 */
	static final int CLASS_BUFFER_TYPE = 60;
	/**
	 * Slot type string for a serialized slot; reading turns it into the name of java.lang.Object
	 * and flags the field as serialized.
	 */
	private static final String STR_SERIALIZED = "$jserialized$";
	/**
	 * Highest layout version the reading constructor accepts, and the layout write always
	 * produces; older buffers lack the UID (below 2) and lack the lowest compatible version and
	 * the base class id and version (below 1).
	 */
	static final int CLASS_BUFFER_VERSION = 2;
	/**
	 * Base version sentinels: UNKNOWN marks a buffer older than layout 1 that stored no base
	 * version, and RUNTIME marks a class built in memory; either makes _setBaseClass take the most
	 * recent base class.
	 */
	static final int UNKNOWN_BASE_CLASS_VERSION = -1;
	static final int RUNTIME_BASE_CLASS_VERSION = -2; 
	public static final String KEY_CLASS = "class";
	public static final String KEY_MEMBERS = "members";
	public static final String KEY_UNIQUE = "unique";
	public static final String KEY_MAX_ENTRIES = "maxEntries";
	public static final String KEY_MAX_DUP_ENTRIES = "maxDupEntries";
	public static final String KEY_INDEX_TYPE = "indexType";
	public static final String KEY_MARK = "mark";
	public static final String TYPE_API = "api";
	public static final String MARK_CHANGED = "changed";
	public static final String MARK_ADDED = "added";
	public static final String MARK_DROPPED = "dropped";

	// property keys
	private static final String KEY_SLOT_TYPE = "slotType";
	private static final String KEY_ITEM_TYPE = "itemType";
	private static final String KEY_ITEMS_EMBEDDED = "itemsEmbedded";
	private static final String KEY_COLLECTION_TYPE = "collectionType";
	private static final String KEY_DEPEND = "depend";
	private static final String KEY_EMBEDDED = "embedded";
	private static final String KEY_UNICODE = "unicode";
	private static final String KEY_SERIALIZED = "serialized";

	/**
	 *  Verification of properties for an index
	 */
	private static PropertyChecker indexChecker = new PropertyChecker();
	static {
		indexChecker.addValidKeys(new String[] {
			KEY_CLASS,
			KEY_MEMBERS,
			KEY_UNIQUE,
			KEY_MAX_ENTRIES,
			KEY_MAX_DUP_ENTRIES,
		});
	};
	/**
	 * Also serves as the monitor that link and setBaseClass synchronize on, so one lock is shared
	 * by every class of this manager.
	 */
	private final transient NavajoClassManager classMgr;
	private int bufferId;
	private final ClassMetaData desc;
	private final int classId;
	private final long persistentClassUID;
	private final int version;
	/**
	 * Only the first nDerivedClassIds entries of derivedClassIds are valid; registerDerivedClass
	 * fills spare slots before calling grow.
	 */
	private int nDerivedClassIds;
	private int[] derivedClassIds;
	/**
	 * Set only at the end of _link, so calls made during linking still see the class as unlinked.
	 */
	private transient boolean linked = false;
	private String baseClassName;
	private final int lowestCompatibleVersion;
	private transient NavajoClass baseClass;
	/**
	 * Holds RUNTIME_BASE_CLASS_VERSION, UNKNOWN_BASE_CLASS_VERSION or a real base version;
	 * _setBaseClass replaces a sentinel with the version it finds.
	 */
	private transient int baseClassVersion;
	private transient int baseClassId;
	/**
	 * All index descriptions, inherited ones first; unmarkedIndexDescriptions is the subset not
	 * yet marked by markIndex, and only that subset feeds the key extractor.
	 */
	private transient ArrayList indexDescriptions;
	private transient ArrayList unmarkedIndexDescriptions;
	private transient KeyExtractor keyExtractor;
	private transient int[] slotOffsetMap;
	private transient boolean derivedClassesChecked = false;

	/**
	 * True only for a version built by the in-memory constructor; _link then registers it with its
	 * base class.
	 */
	private transient boolean newClass;
	/**
	 * Indexes added through addIndex or read back with indexType api; kept apart from the
	 * metadata's used indexes and written after them.
	 */
	private ArrayList apiIndexes;

	private static final int VALUE_NOT_SET = -1;
	private static final int VALUE_TRUE = 1;
	private static final int VALUE_FALSE = 0;
	/**
	 * Tri-state cache for isMostRecent; once set it is never reset in this class.
	 */
	private transient int cachedIsMostRecent = VALUE_NOT_SET;
	/**
	 * Lets getSlotOffsetMap skip recomputation even when the computed map is null.
	 */
	private transient boolean slotOffsetMapCalculated = false;

	/**
	 * Builds a new class version in memory. The base class is known only by name here (id -1,
	 * version RUNTIME), so _setBaseClass later looks up its most recent version; derivedClassIds
	 * starts with room for three ids.
	 */
	NavajoClass(NavajoClassManager classMgr, int classId, long persistentClassUID, int version, int lowestCompatibleVersion, ClassMetaData desc) {
		this.classMgr = classMgr;
		this.classId = classId;
		this.version = version;
		this.persistentClassUID = persistentClassUID;
		this.lowestCompatibleVersion = lowestCompatibleVersion;
		newClass = true;
		nDerivedClassIds = 0;
		derivedClassIds = new int[3];
		baseClassVersion = RUNTIME_BASE_CLASS_VERSION;
		baseClassId = -1;
		if (desc.getBaseClass() != null) {
			baseClassName = desc.getBaseClass().getName();
		}
		this.desc = desc;
		apiIndexes = new ArrayList();
	}

	/**
	 * Reads a class from a buffer in the layout write produces, filling defaults for the fields
	 * that older layouts lack. When desc is null, fresh metadata is obtained from the manager by
	 * the stored class name; the slots and indexes read here are installed into that metadata.
	 */
	NavajoClass(NavajoClassManager classMgr, long position, Buffer buffer, ClassMetaData desc) throws java.io.IOException {
		this.classMgr = classMgr;
		DataInputStream inputStream = buffer.getInputStream(position);
		try {
			newClass = false;
			int bufferVersion = inputStream.readInt();
			// A buffer written with a newer layout cannot be parsed, so it is rejected before
			// anything else is read.
			if (bufferVersion > CLASS_BUFFER_VERSION) {
				throw classMgr
					.getPersistenceManagerFactory()
					.exception()
					.runtime("wrong class buffer version");
			}

			bufferId = buffer.getBufferId();

			this.classId = inputStream.readInt();
			if (bufferVersion >= 2) {
				this.persistentClassUID = inputStream.readLong();
			}else{
				this.persistentClassUID = 0;
			}
			this.version = inputStream.readInt();
			if (bufferVersion >= 1) {
				this.lowestCompatibleVersion = inputStream.readInt();
			} else {
				this.lowestCompatibleVersion = this.version;
			}

			// The array is sized exactly to the count, so the first later registerDerivedClass
			// call grows it (to 3 when the count is zero).
			this.nDerivedClassIds = inputStream.readInt();
			this.derivedClassIds = new int[this.nDerivedClassIds];
			for (int i = 0;i < nDerivedClassIds; i++) {
				this.derivedClassIds[i] = inputStream.readInt();
			}

			String className = inputStream.readUTF();

			this.baseClassName = inputStream.readUTF();
			if (bufferVersion >= 1) {
				this.baseClassVersion = inputStream.readInt();
				this.baseClassId = inputStream.readInt();
			} else {
				this.baseClassVersion = UNKNOWN_BASE_CLASS_VERSION;
				this.baseClassId = -1;
			}
			// The slot count is read here because the layout stores it before the slots, while the
			// metadata is resolved from the class name read above.
			int nSlots = inputStream.readInt();

			if (desc == null) {
				desc = classMgr.getNewClassMetaData(className);
			}
			this.desc = desc;

			if (GlobalMetaData.isOdmgCollection(className) == true) {
				desc.setId(17);
			}

			FieldMetaData[] fields = new FieldMetaData[nSlots];

			for (int i = 0; i < nSlots; i++) {
				String slotName = inputStream.readUTF();
				String baseClassSlotName = null;
				String slotType = null;
				String itemType = null;
				fields[i] = new FieldMetaData(desc, slotName);
				// Layout 2 keeps each slot's attributes as a property list in which a flag appears
				// only when true, so a missing key leaves the default; older layouts store just
				// the type string.
				if (bufferVersion >= 2) {
					Properties props = readProperties(inputStream);

					slotType = (String) props.get(KEY_SLOT_TYPE);

					// not all properties are always set, so be careful when retrieving them
					if ("true".equals(props.get(KEY_EMBEDDED))) {
						fields[i].setEmbedded(true);
					}
					if ("true".equals(props.get(KEY_UNICODE))) {
						fields[i].setUnicode(true);
					}
					if ("true".equals(props.get(KEY_DEPEND))) {
						fields[i].setDepend(true);
					}
					if ("true".equals(props.get(KEY_ITEMS_EMBEDDED))) {
						fields[i].setItemsEmbedded(true);
					}
					if ("true".equals(props.get(KEY_SERIALIZED))) {
						fields[i].setSerialized(true);
					}
					itemType = (String) props.get(KEY_ITEM_TYPE);
				} else {
					slotType = inputStream.readUTF();
				}

				// Strips a descriptor-style wrapper, e.g. Lcom.x.Foo; becomes com.x.Foo.
				if (slotType.endsWith(";") && slotType.startsWith("L")) {
					slotType = slotType.substring(1, slotType.length() - 1);
				}
				// A serialized slot is typed as java.lang.Object; its Class is looked up once and
				// kept in the static objectClass.
				if (slotType.equals(STR_SERIALIZED)) {
					fields[i].setSerialized(true);
					if (objectClass == null) {
						objectClass = NavajoClass.classForName("java.lang.Object");
					}
					slotType = objectClass.getName();
				}
				// A serialized field uses its slot type as item type, so a field read as
				// STR_SERIALIZED gets java.lang.Object for both.
				if (fields[i].getSerialized() == true) {
					itemType = slotType;
				}
				fields[i].setTypeLinks(slotType, itemType, i);
			}
			desc.setFieldMetaData(fields);

			apiIndexes = new ArrayList();

			int nIndexes = inputStream.readInt();
			for (int i = 0;i < nIndexes; i++) {
				String indexName = inputStream.readUTF();
				Properties props = readProperties(inputStream);
				// Entries whose class property names another class are skipped, but their
				// properties are still read so the stream stays aligned for the next entry.
				if (className.equals((String) props.get(KEY_CLASS))) {
					String indexType = (String) props.get(KEY_INDEX_TYPE);

					IndexMetaData indexMeta = new IndexMetaData(indexName);
					if ("true".equals(props.get(KEY_UNIQUE))) {
						indexMeta.setUnique(true);
					}
					String members = (String) props.get(KEY_MEMBERS);
					// Members are split on spaces, commas, tabs and line breaks, e.g. "a, b" gives
					// a then b; unlike addIndex(String, Properties), each member also gets member
					// metadata here.
					StringTokenizer tokenizer =
						new StringTokenizer(members, " ,\t\n\r");
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						IndexMemberMetaData indexMember =
							indexMeta.getOrCreateIndexMemberMetaData(token);
						indexMeta.appendMember(token);
						indexMeta.addIndexMemberMetaData(indexMember);
					}

					// maxEntries and maxDupEntries are parsed with Integer.parseInt, so a
					// non-numeric value throws NumberFormatException.
					if (props.get(KEY_MAX_ENTRIES) != null) {
						indexMeta.setMaxEntries(
							Integer.parseInt((String) props.get(KEY_MAX_ENTRIES)));
					}
					if (props.get(KEY_MAX_DUP_ENTRIES) != null) {
						indexMeta.setMaxDupEntries(
							Integer.parseInt((String) props.get(KEY_MAX_DUP_ENTRIES)));
					}
					indexMeta.setMark((String) props.get(KEY_MARK));

					// api indexes are kept apart from the used indexes of the class
					if (indexType != null && indexType.equals(TYPE_API)) {
						apiIndexes.add(indexMeta);
					} else {
						desc.addUsedIndex(indexMeta);
					}

				}
			}

		} finally {
			// Runs on every exit, including the runtime exception for a newer layout.
			inputStream.close();
		}
	}

	/** Setup and prepare the class -- do not use directly 
	 */
	private void _link() {
		// Reuses a base class that setBaseClass may already have resolved before linking.
		if(baseClass == null){
		  _setBaseClass();
		}
		// Only in-memory versions register themselves with their base; registration walks up the
		// whole base chain.
		if (newClass == true && baseClass != null) {
			baseClass.registerDerivedClass(this);
		}
		indexDescriptions = new ArrayList();
		unmarkedIndexDescriptions = new ArrayList();
		// The base is linked first so its lists are complete; copying them puts inherited
		// descriptions ahead of this class's own, and name lookups meet inherited descriptions
		// first.
		if (baseClass != null) {
			baseClass.link();
			indexDescriptions.addAll(baseClass.indexDescriptions);
			unmarkedIndexDescriptions.addAll(baseClass.unmarkedIndexDescriptions);
		}

		prepareIndexes();
		setupKeyExtractor();
		// The map is cleared so calculateSlotOffsetMap builds it from the now-linked state.
		slotOffsetMap = null;
		linked = true;
	}

	/**
	 * Figure out and set the base class info
	 */
	private void _setBaseClass() {
		// A class with neither base name nor base id keeps baseClass null.
		if ((baseClassName != null && baseClassName.length() > 0) || baseClassId >= 0) {
			if (baseClassVersion == UNKNOWN_BASE_CLASS_VERSION
					|| baseClassVersion == RUNTIME_BASE_CLASS_VERSION) {
		  		if (baseClassId >= 0) {
		  			baseClass = (NavajoClass) classMgr.getMostRecentDatabaseClass(baseClassId);					
		  		}else{
					baseClass = (NavajoClass) classMgr.getMostRecentDatabaseClass(baseClassName);
		  		}
				// A version read from a pre-layout-1 buffer that is not the most recent cannot
				// tell which base version it was built against once the base has a version above
				// 0, so the lookup fails.
				if (baseClass.getVersion() > 0
						&& baseClassVersion == UNKNOWN_BASE_CLASS_VERSION
						&& !isMostRecent()) {
					throw classMgr
						.getPersistenceManagerFactory()
						.exception()
						.runtime("Ambiguous base class version for old version of class "
							+ getClassMetaData().getName() + ".");
				}
				// Recording the resolved id and version means write stores them, and a later read
				// takes the exact-version branch below.
				baseClassId = baseClass.getId();
				baseClassVersion = baseClass.getVersion();
			} else {
				baseClass =
						classMgr.getDatabaseClass(baseClassId, baseClassVersion);
			}
		}
	}

	/**
	 * Adds an api index to this class and to every registered derived class. With copy set, the
	 * stored IndexMetaData is a new object carrying the name, unique flag, mark, limits and
	 * members of the given one. The new description goes into both description lists and the key
	 * extractor is rebuilt. Derived ids are pruned before propagation so only classes that still
	 * derive from this one receive it.
	 */
	void addIndex(IndexMetaData indexMeta, boolean copy) {
		link();
		if(copy){
			IndexMetaData newIndexMeta = new IndexMetaData(indexMeta.getName());
			newIndexMeta.setUnique(indexMeta.getUnique());
			newIndexMeta.setMark(indexMeta.getMark());
			newIndexMeta.setMaxEntries(indexMeta.getMaxEntries());
			newIndexMeta.setMaxDupEntries(indexMeta.getMaxDupEntries());
			String[] members = indexMeta.getMembers();
			for(int i = 0;i < members.length ;i++){
				newIndexMeta.appendMember(members[i]);
			}
			indexMeta = newIndexMeta;
		}
		// makeIndexDesc throws when an index of the same full name already exists or a member
		// cannot be resolved, before any list is changed.
		NavajoIndexDescription indexDescription = makeIndexDesc(indexMeta, true);
		apiIndexes.add(indexMeta);
		indexDescriptions.add(indexDescription);
		unmarkedIndexDescriptions.add(indexDescription);
		setupKeyExtractor();
		checkDerivedClasses();
		for (int i = 0; i < nDerivedClassIds; i++) {
			NavajoClass nc =
				(NavajoClass) classMgr.getMostRecentDatabaseClass(derivedClassIds[i]);
			if(nc != null){
				nc.addIndexDesc(indexDescription);
			}
		}
		classMgr.markModified(this);
	}

	/**
	 * Parses an index spec from properties and adds it as an api index without copying. Only the
	 * exact string "true" makes it unique, e.g. unique=true, members="a, b" gives a unique index
	 * on a then b.
	 */
	public void addIndex(String indexName, Properties props) {
		IndexMetaData indexMeta = new IndexMetaData(indexName);

		if ("true".equals(props.get(KEY_UNIQUE))) {
			indexMeta.setUnique(true);
		}
		String members = (String) props.get(KEY_MEMBERS);
		StringTokenizer tokenizer = new StringTokenizer(members, " ,\t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			indexMeta.appendMember(token);
		}
		if (props.get(KEY_MAX_ENTRIES) != null) {
			indexMeta.setMaxEntries(Integer.parseInt((String) props.get(KEY_MAX_ENTRIES)));
		}
		if (props.get(KEY_MAX_DUP_ENTRIES) != null) {
			indexMeta.setMaxDupEntries(Integer.parseInt((String) props.get(KEY_MAX_DUP_ENTRIES)));
		}
		indexMeta.setMark((String)props.get(KEY_MARK));
		addIndex(indexMeta, false);
	}

	/**
	 * Used on derived classes: the base's description is added to both lists but not to
	 * apiIndexes, so the derived class does not store the index itself.
	 */
	private void addIndexDesc(NavajoIndexDescription indexDesc) {
		link();
		indexDescriptions.add(indexDesc);
		unmarkedIndexDescriptions.add(indexDesc);
		setupKeyExtractor();
	}

	/**
	 * Maps each slot of this older version to the slot offset in the most recent version of the
	 * same class id, matching by full slot name. For a version equal to the most recent one apart
	 * from indexes, the map stays null as _link left it.
	 */
	synchronized private int[] calculateSlotOffsetMap() {
		link();
		if (!isMostRecentIgnoreIndexes()) {
			int nSlots = desc.getNumberOfFields();
			slotOffsetMap = new int[nSlots];
			for (int i = 0; i < nSlots; i++) {
				String fullSlotName = getFullSlotName(i);
				// Example: if this version has slots C.a, C.b and the most recent has C.b, C.c,
				// C.a, the map becomes {2, 0}.
				NavajoClass tmpNc = (NavajoClass) classMgr.getMostRecentDatabaseClass(classId);
				slotOffsetMap[i] = tmpNc.getSlotOffsetForFullName(fullSlotName);
	
				/* Hack for renamed slots */
				if (slotOffsetMap[i] == -1) {
					String slotName = desc.getFieldMetaData(i).getName();
	
					/* if we have a unique slot offset for the slot name */
					if (getUniqueSlotOffset(slotName) != -1) {
						slotOffsetMap[i] = tmpNc.getUniqueSlotOffset(slotName);
					}
				}
			}
		}
		slotOffsetMapCalculated = true;
		return slotOffsetMap;
	}

	/**
	 * Drop the ids of derived classes whose most recent version no longer
	 * derives from this class. Done only once.
	 */
	private void checkDerivedClasses() {
		if (derivedClassesChecked == true)
			return;
		for (int i = 0; i < nDerivedClassIds; i++) {
			NavajoClass nc =
				(NavajoClass) classMgr.getMostRecentDatabaseClass(derivedClassIds[i]);
			if (!nc.hasBaseClass(classId)) {
				nDerivedClassIds--;
				// Swap-remove: with ids {5, 7, 9} and 7 no longer deriving, 9 moves into slot 1
				// and the count drops to 2.
				derivedClassIds[i] = derivedClassIds[nDerivedClassIds];
				// the moved-in id has to be checked as well
				i--;
			}
		}
		derivedClassesChecked = true;
	}


	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need not
	 * handle ClassNotFoundException.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError ne = new NoClassDefFoundError(e.getMessage());
			throw ne;
		}
	}

	/** Get a list of added indexes -- this is a copy
	   */
	Iterator getAddedIndexes(NavajoClass newC) {
		ArrayList indexes = new ArrayList();

		Iterator indexDescIterator = newC.getIndexDescriptions();
		while (indexDescIterator.hasNext()) {
			String indexName = ((NavajoIndexDescription) indexDescIterator.next()).getIndexName();
			if (!hasIndex(indexName)) {
				indexes.add(indexName);
			}
		}
		return indexes.iterator();
	}

	/**
	 * Filters all descriptions, inherited ones included, down to those created as api indexes.
	 */
	Iterator getApiIndexDescriptions() {
		link();
		ArrayList retval = new ArrayList();
		Iterator it = getIndexDescriptions();
		while (it.hasNext()) {
			NavajoIndexDescription desc = (NavajoIndexDescription) it.next();
			if (desc.isApiIndex()) {
				retval.add(desc);
			}
		}
		return retval.iterator();
	}

	public DatabaseClass getBaseClass() {
		link();
		return baseClass;
	}

	/** Get the buffer ID of this class 
	   */
	int getBufferId() {
		return bufferId;
	}

	/** Get a list of changed indexes -- this is a copy
	   */
	Iterator getChangedIndexes(NavajoClass oldC) {
		link();
		ArrayList indexes = new ArrayList();

		int numberOfIndexes = indexDescriptions.size();
		for (int i = 0; i < numberOfIndexes; i++) {
			NavajoIndexDescription indexDescription =
				(NavajoIndexDescription) indexDescriptions.get(i);
			String indexName = indexDescription.getIndexName();
			NavajoIndexDescription tmpDesc = oldC.getIndexDescription(indexName);
			if (tmpDesc != null) {
				if (!indexDescription.isEqual(tmpDesc)) {
					indexes.add(indexName);
				}
			}
		}
		return indexes.iterator();
	}

	
	/**
	 * Returns this id followed by the derived ids left after pruning, e.g. id 4 with derived 8 and
	 * 12 gives {4, 8, 12}.
	 */
	public int[] getClassIds() {
		checkDerivedClasses();

		int[] retval = new int[nDerivedClassIds + 1];
		retval[0] = this.classId;
		System.arraycopy(derivedClassIds, 0, retval, 1, nDerivedClassIds);

		return retval;
	}
	
	public NavajoClassManager getClassManager() {
		return classMgr;
	}

	public ClassMetaData getClassMetaData() {
		return desc;
	}

	/**
	 * The base chain is asked first, so a slot number the base also knows is named after the base,
	 * e.g. slot 0 of D extends B may become B.x. Only when no base names the slot is the name
	 * formed from this class; null results for slot numbers beyond this class's fields.
	 */
	String getFullSlotName(int slot) {
		String fullName = null;
		setBaseClass();
		if (baseClass != null) {
			fullName = baseClass.getFullSlotName(slot);
		}
		if (fullName == null && slot < desc.getNumberOfFields()) {
			fullName = desc.getName() + "." + desc.getFieldMetaData(slot).getName();
		}
		return fullName;
	}

	public int getId() {
		return classId;
	}

	/**
	 * Matches when a description's name ends with the given text; the first match in list order
	 * wins, inherited descriptions before own ones.
	 */
	public NavajoIndexDescription getIndexDescription(String indexName) {
		link();
		Iterator it = getIndexDescriptions();
		while (it.hasNext()) {
			NavajoIndexDescription desc = (NavajoIndexDescription) it.next();
			if (desc.getIndexName().endsWith(indexName)) {
				return desc;
			}
		}
		return null;
	}

	public Iterator getIndexDescriptions() {
		link();
		return indexDescriptions.iterator();
	}

	/**
	 * Does not link itself; callers link first so indexDescriptions exists.
	 */
	private int getIndexPos(String indexName) {
		for (int i = 0; i < indexDescriptions.size(); i++) {
			NavajoIndexDescription desc =
				(NavajoIndexDescription) indexDescriptions.get(i);
			if (desc.getIndexName().endsWith(indexName)) {
				return i;
			}
		}
		return -1;
	}

	public KeyExtractor getKeyExtractor() {
		link();
		return keyExtractor;
	}

	public int getLowestCompatibleVersion() {
		return this.lowestCompatibleVersion;
	}

	public int getNumberOfApiIndexes() {
		return this.apiIndexes.size();
	}

	public int getNumberOfIndexes() {
		link();
		return this.indexDescriptions.size();		
	}

	/**
	 * Linear search over this class's slots; each step walks the base chain through
	 * getFullSlotName.
	 */
	private int getSlotOffsetForFullName(String fullSlotName) {
		for (int i = 0; i < getClassMetaData().getNumberOfFields(); i++) {
			if (fullSlotName.equals(getFullSlotName(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Get the slot offset into the object of the specified slot of the class of the
	   * index.
	   * @param indexName The name of the index
	   * @param className The name of the class in which the member resides
	   * @param memberName The name of the member in the class specified
	   * @return The slot offset into the object of the member, or -1 if not found.
	   */
	private int getSlotOffsetForIndex(String indexName, String className, String memberName) {
		int slotOffset = -1;

		int nSlots = getClassMetaData().getNumberOfFields();
		boolean classNameFound = className.equals(desc.getName());
		// Scans from the last slot backwards; the class counts as found immediately when it is
		// this class, otherwise from the first slot whose full name starts with className plus a
		// dot. The first slot after that ending in a dot plus the member name wins.
		for (int i = nSlots - 1; i >= 0; i--) {
			String fullSlotName = getFullSlotName(i);
			if (classNameFound == false && fullSlotName.startsWith(className + ".")) {
				classNameFound = true;
			}
			if (classNameFound == true && fullSlotName.endsWith("." + memberName)) {
				return i;
			}
		}
		// An unknown class throws here; a known class without the member returns -1, which
		// makeIndexDesc reports as an invalid member.
		if (classNameFound == false) {
			indexSpecError(indexName, "Invalid class " + className);
		}
		return slotOffset;
	}

	/** Get the table of slot offsets.  This table helps to keep the contract between 
	   * derived and base classes by mapping a slot in an instance of a derived class 
	   * to a slot in it's base
	   * 
	   * An element of this array represents a slot in an object.  The slot location 
	   * is the offset within the object (which must be the most recent version of the
	   * object).  The value returned represents an offset in the object itself.
	   * @return int[] Offsets into current objects which represents a slot in 
	   * a derived class instance represented by "this"
	   */
	int[] getSlotOffsetMap() {
		// The first call computes and caches the map; later calls return it unchanged, even when
		// it is null.
		return slotOffsetMapCalculated? slotOffsetMap : calculateSlotOffsetMap();
	}

	/**
	 * Returns -1 both when the name is absent and when it occurs more than once, e.g. fields {x,
	 * y, x} give -1 for x and 1 for y.
	 */
	private int getUniqueSlotOffset(String slotName) {
		int retval = -1;
		int nSlots = desc.getNumberOfFields();
		for (int i = 0; i < nSlots; i++) {
			if (desc.getFieldMetaData(i).getName().equals(slotName)) {
				if (retval != -1) {
					return -1;
				}
				retval = i;
			}
		}
		return retval;
	}

	Iterator getUnmarkedIndexDescriptions() {
		link();
		return unmarkedIndexDescriptions.iterator();
	}

	/**
	 * Matches the name exactly, unlike getIndexPos, which matches by suffix.
	 */
	private int getUnmarkedIndexPos(String indexName) {
		for (int i = 0; i < unmarkedIndexDescriptions.size(); i++) {
			NavajoIndexDescription desc =
				(NavajoIndexDescription) unmarkedIndexDescriptions.get(i);
			if (desc.getIndexName().equals(indexName)) {
				return i;
			}
		}
		return -1;
	}

	public int getVersion() {
		return this.version;
	}

	/** Grow the array of derived classes.  Increase the array size by 2 times or if
	   * allocating 3 elements in the array for the first time.
	   */
	private static int[] grow(int[] oldArray) {
		int oldLength = oldArray.length;
		// Sizes go 0 to 3, 3 to 6, 6 to 12; existing ids keep their positions.
		int[] newArray = new int[oldLength == 0 ? 3 : oldLength * 2];

		System.arraycopy(oldArray, 0, newArray, 0, oldLength);
		return newArray;
	}

	/** Does this class have this base class in its derivation?
	   * @param classId The ID of the base class in question
	   * @return true if this class is derived from the class with the ID specified.
	   */
	private boolean hasBaseClass(int classId) {
		setBaseClass();
		// Walks up the base chain comparing base ids until a match is found or the chain ends.
		if (baseClassId != classId) {
			if (baseClass != null)
				{
				return baseClass.hasBaseClass(classId);
			}
			return false;
		}
		return true;
	}

	/**
	 * Check if the class has the given derived class id registered.
	 */
	public boolean hasDerivedClass(int classId) {
		for (int i = 0; i < nDerivedClassIds; i++) {
			if (derivedClassIds[i] == classId)
				return true;
		}
		return false;

	}

	public boolean hasIndex(String indexName) {
		link();
		return getIndexPos(indexName) >= 0;
	}

	private void indexSpecError(String indexName, String errorString) {
		throw classMgr
			.getPersistenceManagerFactory()
			.exception()
			.runtime(errorString + " in specification of index " + indexName);
	}

	/** is this class the most recent, and are its base classes the most recent */
	public boolean isMostRecent() {
		// Computed on the first call only; later changes in the manager are not seen by this
		// object.
		if (cachedIsMostRecent != VALUE_NOT_SET) {
			return cachedIsMostRecent == VALUE_TRUE;
		}

		setBaseClass();
		boolean retval = false;

		// Compares this version with the manager's current metadata for the same class name, first
		// by used-index count and then by isEqual; the whole base chain must also be most recent.
		ClassMetaData desc = classMgr.getClassMetaData(getClassMetaData().getName());
		retval = desc.getNumberOfUsedIndexes() == getClassMetaData().getNumberOfUsedIndexes();
		if (retval) {
			retval = getClassMetaData().isEqual(desc);
		}
		if (retval && baseClass != null) {
			retval = baseClass.isMostRecent();
		}

		cachedIsMostRecent = (retval ? VALUE_TRUE : VALUE_FALSE);
		return retval;
	}

	/**
	 * Like isMostRecent but ignores index differences and is not cached.
	 */
	boolean isMostRecentIgnoreIndexes() {
		setBaseClass();
		boolean retval = false;

		ClassMetaData tmpDesc = classMgr.getClassMetaData(getClassMetaData().getName());
		retval = getClassMetaData().isEqualIndexesMayDiffer(tmpDesc);
		if (retval && baseClass != null) {
			retval = baseClass.isMostRecentIgnoreIndexes();
		}
		return retval;
	}

	private void link() {
		// Java monitors are reentrant, so _link may link the base class while already holding this
		// lock.
		synchronized(classMgr){
		  if(!linked){
		    _link();
		  }
		}
	}

	private NavajoIndexDescription makeIndexDesc(IndexMetaData indexMeta, boolean isApiIndex) {
		NavajoIndexDescription indexDesc = null;
		// The full name is the class name, a dot and the index name; checking it against current
		// descriptions, inherited ones included, rejects duplicates.
		String fullIndexName = desc.getName() + "." + indexMeta.getName();
		if (getIndexPos(fullIndexName) != -1) {
			throw classMgr
				.getPersistenceManagerFactory()
				.exception()
				.runtime("Index named '" + fullIndexName + "' already exists");
		}

		String className = indexMeta.getClassName();
		String[] members = indexMeta.getMembers();
		int[] slotOffsetMap = new int[members.length];

		// A dotted member is resolved as a full slot name; with an index class name it is searched
		// within that class; otherwise the metadata resolves the plain name.
		for (int i = 0; i < slotOffsetMap.length; i++) {
			if (members[i].indexOf(".") >= 0) {
				slotOffsetMap[i] = getSlotOffsetForFullName(members[i]);
			} else if (className != null) {
				slotOffsetMap[i] = getSlotOffsetForIndex(fullIndexName, className, members[i]);
			} else {
				slotOffsetMap[i] = desc.getSlotOffset(members[i]);
			}

			if (slotOffsetMap[i] == -1) {
				indexSpecError(fullIndexName, "invalid member '" + members[i] + "'");
			}
		}
		// Compound indexes must not contain collection or array slots, while a single-member index
		// may.
		if (members.length > 1) {
			for (int i = 0; i < members.length; i++) {
				if (getClassMetaData().slotIsCollection(slotOffsetMap[i])
					|| getClassMetaData().slotIsArray(slotOffsetMap[i])) {
					indexSpecError(
						fullIndexName,
						"Compound index with array/collection not allowed");
				}
			}
		}

		indexDesc = new NavajoIndexDescription(this, indexMeta, slotOffsetMap, isApiIndex);
		return indexDesc;
	}

	/**
	 * Set the mark of an unmarked index and take it out of the unmarked indexes.
	 * 
	 * @return true if an unmarked index of that name was found
	 */
	boolean markIndex(String indexName, String mark) {
		link();
		int pos = getUnmarkedIndexPos(indexName);
		if (pos >= 0) {
			NavajoIndexDescription desc = (NavajoIndexDescription) unmarkedIndexDescriptions.get(pos);
			desc.setMark(mark);
			unmarkedIndexDescriptions.remove(pos);
			return true;
		}
		return false;
	}

	/** Prepare the indexes for usage */
	private void prepareIndexes() {
		// Used indexes are added before api indexes, both as unmarked descriptions, after the
		// inherited ones copied in _link.
		int nNavajoIndexes = desc.getNumberOfUsedIndexes();
		Collection indexes = (Collection) desc.getUsedIndexes();
		if(indexes != null){
			Iterator iterator = indexes.iterator();
			while (iterator.hasNext()) {
				IndexMetaData indexMeta = (IndexMetaData) iterator.next();
				NavajoIndexDescription descr = makeIndexDesc(indexMeta, false);
				indexDescriptions.add(descr);
				unmarkedIndexDescriptions.add(descr);
			}
		}
		for(int i=0;i < apiIndexes.size();i++){
			IndexMetaData meta = (IndexMetaData) apiIndexes.get(i);
			NavajoIndexDescription descr = makeIndexDesc(meta,true);
			indexDescriptions.add(descr);
			unmarkedIndexDescriptions.add(descr);			
		}
	}

	/**
	 * Layout: a count, then that many key/value pairs, each as a UTF string.
	 */
	private static Properties readProperties(DataInputStream inputStream) throws java.io.IOException {
		Properties props = new Properties();
		int nProps = inputStream.readInt();
		for (int i = 0; i < nProps; i++) {
			String key = inputStream.readUTF();
			String val = inputStream.readUTF();
			props.put(key, val);
		}
		return props;
	}

	/** Register a derived class 
	   */
	private void registerDerivedClass(NavajoClass dc) {
		setBaseClass();
		int derivedClassId = dc.getId();
		// Ids already present are not added twice, and the class is marked modified only when the
		// list changed.
		if (hasDerivedClass(derivedClassId) == false) {
			if (nDerivedClassIds == this.derivedClassIds.length) {
				derivedClassIds = grow(derivedClassIds);
			}
			derivedClassIds[this.nDerivedClassIds++] = derivedClassId;
			// the base class must be updated - see checkDerivedClasses()
			classMgr.markModified(this);
		}

		// Registration continues up the chain, so for C extends B extends A both B and A list C's
		// id.
		if (baseClass != null) {
			baseClass.registerDerivedClass(dc);
		}
	}

	/**
	 * Removes an index from this classes descriptions and from those of the
	 * derived classes.
	 * 
	 * @return true if the index was found
	 */
	public boolean removeIndex(String indexName) {
		boolean retval = false;
		String fullIndexName = getClassMetaData().getName() + "." + indexName;

		link();
		checkDerivedClasses();
		if (removeIndexDesc(fullIndexName)) {
			for (int i = 0; i < this.apiIndexes.size(); i++) {
				IndexMetaData meta = (IndexMetaData) this.apiIndexes.get(i);
				if (meta.getName().equals(indexName)) {
					this.apiIndexes.remove(i);
					break;
				}
			}
			setupKeyExtractor();
			removeIndexFromDerived(fullIndexName);
			retval = true;
		}
		classMgr.markModified(this);
		return retval;
	}

	/**
	 * Finds the description by suffix match but the unmarked entry by exact full name; a marked
	 * index is already absent from the unmarked list.
	 */
	private boolean removeIndexDesc(String fullIndexName) {
		link();
		int pos = getIndexPos(fullIndexName);
		if (pos >= 0) {
			indexDescriptions.remove(pos);
			pos = getUnmarkedIndexPos(fullIndexName);
			if (pos >= 0) {
				unmarkedIndexDescriptions.remove(pos);
			}
			return true;
		}
		return false;
	}

	private void removeIndexFromDerived(String fullIndexName) {
		for (int i = 0; i < nDerivedClassIds; i++) {
			NavajoClass nc =
				(NavajoClass) classMgr.getMostRecentDatabaseClass(derivedClassIds[i]);
			if(nc != null){
			  nc.removeIndexDesc(fullIndexName);
			  classMgr.markModified(nc);
			}
		}
	}

	/**
	 * With a known base id, the base metadata comes from the manager by name for an XML
	 * description, otherwise from the resolved base class. Each stored type name is then resolved
	 * to type metadata, last field first, and an unknown item or slot type throws.
	 */
	void resolveUsedTypes(boolean descriptionFromXML) {
		if (baseClassId >= 0) {
			if (descriptionFromXML) {
				desc.setBaseClass(
					classMgr.getClassMetaData(baseClassName));
			} else {
				setBaseClass();
				desc.setBaseClass(baseClass.getClassMetaData());
			}
		}
		for (int i = desc.getNumberOfFields() - 1; i >= 0; i--) {
			FieldMetaData fieldDesc = desc.getFieldMetaData(i);
			String itemTypeName = fieldDesc.getItemTypeLink();
			String slotTypeName = fieldDesc.getTypeLink();
		
			if (itemTypeName != null) {
				TypeMetaData itemTypeMeta = classMgr.getTypeMetaData(itemTypeName);
				if (itemTypeMeta == null) {
					throw classMgr
						.getPersistenceManagerFactory()
						.exception()
						.runtime("Unknown slot type " + slotTypeName + " for " + desc.getName() + "." + fieldDesc.getName());				
				}
				fieldDesc.setItemType(itemTypeMeta);
			}
			TypeMetaData typeMeta = classMgr.getTypeMetaData(slotTypeName);
			if (typeMeta == null) {
				throw classMgr
					.getPersistenceManagerFactory()
					.exception()
					.runtime("Unknown slot type " + slotTypeName + " for " + desc.getName() + "." + fieldDesc.getName());
			}
			fieldDesc.setTypeMetaData(typeMeta);
		}
	}

	/** Set the base class */
	private void setBaseClass() {
		synchronized(classMgr){
		  // Resolves only before linking and only when not yet resolved; after linking, _link has
		  // already done it.
		  if(!linked && baseClass == null){
			_setBaseClass();
		  }
		}
	}

	/**
	 * Takes over nc's derived ids in an array sized exactly to the count, linking nc first.
	 */
	void setupDerivedClasses(NavajoClass nc) {
		nc.link();

		nDerivedClassIds = nc.nDerivedClassIds;
		derivedClassIds = new int[nDerivedClassIds];
		System.arraycopy(nc.derivedClassIds, 0, derivedClassIds, 0, nDerivedClassIds);
	}

	/**
	 * With no unmarked descriptions there is no key extractor, and getKeyExtractor returns null.
	 */
	private void setupKeyExtractor() {
		if (unmarkedIndexDescriptions.size() > 0) {
			// build a key extractor
			keyExtractor = new NavajoKeyExtractor(desc,unmarkedIndexDescriptions,classMgr.getPersistenceManagerFactory());
		} else {
			keyExtractor = null;
		}
	}

	/**
	 * Convert to human readable format
	 */
	public String toString() {
		StringBuffer retval = new StringBuffer();

		retval.append(
			"/** id "
				+ this.classId
				+ ", version "
				+ this.version
				+ ", lowest compatible version "
				+ this.lowestCompatibleVersion
				+ " */\n");
		retval.append("class " + desc.getName());

		String baseClassName =
			desc.getBaseClass() == null ? null : desc.getBaseClass().getName();

		if (baseClassName != null && baseClassName.length() > 0) {
			retval.append(
				"\n\textends " + baseClassName + " // version: " + baseClassVersion);
		}
		retval.append("\n{\n");
		for (int i = 0; i < desc.getNumberOfFields(); i++) {
			FieldMetaData fieldDesc = desc.getFieldMetaData(i);
			retval.append("\t" + fieldDesc.getTypeMetaData().getName());
			retval.append(" " + fieldDesc.getName() + ";");
			// The props comment is added only when at least one flag is set, and each set flag is
			// followed by a comma.
			if (fieldDesc.getStoredEmbedded()
				|| fieldDesc.getSerialized()
				|| fieldDesc.getUnicode()
				|| fieldDesc.getDepend()) {
				retval.append("\t// props: ");
			}
			if (fieldDesc.getStoredEmbedded())
				retval.append("embedded,");
			if (fieldDesc.getSerialized())
				retval.append("serialized,");
			if (fieldDesc.getUnicode())
				retval.append("unicode,");
			if (fieldDesc.getDepend())
				retval.append("depend,");
			retval.append("\n");
		}
		Collection indexes = (Collection) desc.getUsedIndexes();
		if(indexes != null){
			Iterator iterator = indexes.iterator();
			while (iterator.hasNext()) {
				IndexMetaData indexMeta = (IndexMetaData) iterator.next();
				retval.append("// index " + indexMeta.getName() + " unique=" + indexMeta.getUnique() + " members=");
				String[] members = indexMeta.getMembers();
				for(int i = 0;i < members.length;i++){
					retval.append(members[i] + ",");
				}
				retval.append(" maxEntries=" + indexMeta.getMaxEntries());
				retval.append(" maxDupEntries=" + indexMeta.getMaxDupEntries());
				if(indexMeta.getMark() != null){
					retval.append(" mark=" + indexMeta.getMark());
				}
				retval.append("\n");
			}
		}
		for(int i=0;i < apiIndexes.size();i++){
			IndexMetaData meta = (IndexMetaData) apiIndexes.get(i);
			retval.append("// api-index " + meta.getName() + " unique" + "=" + meta.getUnique() + " " + "members" + "=");
			String[] members = meta.getMembers();
			for(int j= 0; j < members.length;j++){
				retval.append(members[j] + ",");
			}
			retval.append(" maxEntries=" + meta.getMaxEntries());
			retval.append(" maxDupEntries=" + meta.getMaxDupEntries());
			if(meta.getMark() != null){
				retval.append(" mark=" + meta.getMark());
			}
			retval.append("\n");
		}

		retval.append("}\n");

		return retval.toString();
	}

	/** Write the buffer for a class 
	   */
	void write(long position, Buffer buffer) throws java.io.IOException {
		DataOutputStream outputStream =
			new DataOutputStream(buffer.getOutputStream(position, CLASS_BUFFER_TYPE));
		try {

			outputStream.writeInt(CLASS_BUFFER_VERSION);
			outputStream.writeInt(this.classId);
			outputStream.writeLong(this.persistentClassUID);
			outputStream.writeInt(this.version);
			outputStream.writeInt(this.lowestCompatibleVersion);
			outputStream.writeInt(this.nDerivedClassIds);
			for (int i = 0; i < this.nDerivedClassIds; i++) {
				outputStream.writeInt(this.derivedClassIds[i]);
			}

			outputStream.writeUTF(desc.getName());

			// An empty string marks a class without base; _setBaseClass treats it like a missing
			// name.
			outputStream.writeUTF(
				desc.getBaseClass() == null ? "" : desc.getBaseClass().getName());
			outputStream.writeInt(baseClassVersion);
			outputStream.writeInt(baseClassId);
			int nSlots = desc.getNumberOfFields();

			outputStream.writeInt(nSlots);
			for (int i = 0; i < nSlots; i++) {
				FieldMetaData fieldMetaData = desc.getFieldMetaData(i);

				outputStream.writeUTF(fieldMetaData.getName());
				Properties props = new Properties();

				// The slot type is written from the resolved type metadata, so resolveUsedTypes
				// must have set it.
				props.put(KEY_SLOT_TYPE, desc.getFieldTypeMetaData(i).getName());

				// not all properties are always set, so be careful when retrieving them
				if (fieldMetaData.getSerialized()) {
					props.put(KEY_SERIALIZED, "true");
				}
				if (fieldMetaData.getStoredEmbedded()) {
					props.put(KEY_EMBEDDED, "true");
				}
				if (fieldMetaData.getUnicode()) {
					props.put(KEY_UNICODE, "true");
				}
				if (fieldMetaData.getDepend()) {
					props.put(KEY_DEPEND, "true");
				}
				if (fieldMetaData.getItemsEmbedded()) {
					props.put(KEY_ITEMS_EMBEDDED, "true");
				}
				if (fieldMetaData.getItemType() != null) {
					props.put(KEY_ITEM_TYPE, fieldMetaData.getItemType().getName());
				}
				
				writeProperties(outputStream, props);
			}

			int nIndexes = this.apiIndexes.size();
			Collection indexes = (Collection) desc.getUsedIndexes();
			
			// The count covers used indexes plus api indexes, matching the loop that reads them
			// back.
			outputStream.writeInt((indexes == null?0:indexes.size()) + nIndexes);

			// write non optional indexes 
			if(indexes != null){
				Iterator iterator = indexes.iterator();
				while(iterator.hasNext()){
					IndexMetaData meta = (IndexMetaData) iterator.next();
					writeIndexDesc(outputStream,meta,false);
				}
			}

			// write the optional indexes
			for(int i=0;i < apiIndexes.size();i++){
				IndexMetaData meta = (IndexMetaData) apiIndexes.get(i);
				writeIndexDesc(outputStream,meta,true);
			}

		} finally {
			outputStream.close();
		}

		this.bufferId = buffer.getBufferId();
	}

	private void writeIndexDesc(DataOutputStream outputStream,IndexMetaData meta,boolean isApiType) throws java.io.IOException {
		outputStream.writeUTF(meta.getName());
		Properties props = new Properties();
		if (meta.getUnique()) {
			props.put(KEY_UNIQUE, "true");
		} else {
			props.put(KEY_UNIQUE, "false");
		}
		if (isApiType) {
			props.put(KEY_INDEX_TYPE, TYPE_API);
		}
		// Members are joined with commas, e.g. {a, b} gives "a,b", which the reader splits again.
		String members = "";
		String[] membersAsArray = meta.getMembers();
		members = membersAsArray[0];
		for(int i=1;i < membersAsArray.length;i++){
			members = members + "," + membersAsArray[i];
		}
		props.put(KEY_MEMBERS, members);
		// The class property is always this class's name, so the reader keeps the entry for this
		// class.
		props.put(KEY_CLASS, desc.getName());
		props.put(KEY_MAX_ENTRIES, Integer.toString(meta.getMaxEntries()));
		props.put(KEY_MAX_DUP_ENTRIES, Integer.toString(meta.getMaxDupEntries()));
		if(meta.getMark() != null){
			props.put(KEY_MARK,meta.getMark());
		}
		writeProperties(outputStream, props);
	}

	/**
	 * Walks keys() and elements() side by side, writing the i-th key with the i-th value after the
	 * count.
	 */
	private static void writeProperties(DataOutputStream outputStream, Properties props) throws java.io.IOException {
		int nProps = props.size();

		outputStream.writeInt(nProps);
		Enumeration keys = props.keys();
		Enumeration values = props.elements();
		for (int i = 0; i < nProps; i++) {
			String key = keys.nextElement().toString();
			String val = values.nextElement().toString();
			outputStream.writeUTF(key);
			outputStream.writeUTF(val);
		}
	}

	/**
	 * Set lazily to java.lang.Object's Class when the first serialized slot is read, and shared by
	 * all instances.
	 */
	static Class objectClass;

}
