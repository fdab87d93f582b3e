package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.SchemaPeer;
import com.midaza.tools.schema.util.SchemaURL;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema is the root object for schema definition and modification. 
 * Besides a unique name and some properties, it contains a collection of MetaTypes. 
 * This MetaTypes define the meta information for all user classes and  types.
 * <br><br>
 * A schema is identified by a URL, e.g.
 * <ul>
 * <li> "poet://host/SchemaName" </li>
 * </ul>
 * All MetaTypes within this name space are exclusively owned by this scheme object. 
 * 
 * <p>This class is thread safe.
 * 
 * @see com.midaza.tools.schema.StorageClass
 */
public class Schema  {
	/**
	 * for determining, if beginModify was executed
	 */
	int modifyStarted = 0;
	/**
	 * all opennend schemas in this system
	 * (key = url, value = schema)
	 */
	static Hashtable schemata = new Hashtable(10);
	/**
	 * the location of this schema
	 */
	SchemaURL url;
	/**
	 * config file for poet engine (mostly for testing)
	 */
	private String configFileName;
	/**
	 * the open mode of this schema (0 if not opened)
	 */ 
	int openMode = 0;
	/**
	 * the peer implementation for this schema
	 */
	SchemaPeer peer;
	/**
	 * all metatypes inside the scheme; the contained metatypes shall NOT
	 * be in any other scheme.
	 */
	java.util.Vector metaTypes = new java.util.Vector(10, 10);
	/**
	 * true, if metaTypes are loadeed from schema
	 */
	boolean metaTypesLoaded = false;
	/**
	 * synchron access to listeners is necessary; So Vector is used
	 */
	Vector resultListeners = new Vector();
	
	/**
	 * creates an local object for an open schema
	 */
	Schema (SchemaPeer aPeer) {
		// Wraps an existing peer. url and openMode stay unset until initFromPeer() reads them from
		// that peer.
		peer = aPeer;
	}
	/**
	 * Creates a new schema with the given URL.
	 * 
	 * @param anURL URL of the schema
	 */
	public Schema(String anURL)
				throws SchemaException
	{
		url= new SchemaURL(anURL);
	}

	/**
	 * Creates a new schema with the given URL and a config file name.
	 * The config file is a file for the poet engine which can be used for the configuration of the
	 * poet engine.
	 * 
	 * @param anURL URL of the schema
	 * @param configFileName The name of the poet config file if any. This can be used to configure the poet engine.
	 */
	public Schema(String anURL, String configFileName)
			throws SchemaException
	{
		url= new SchemaURL(anURL);
		this.configFileName=configFileName;
	}
	
	/**
	 * Single access point for the peer field. isOpen() treats a null peer as closed.
	 */
	private final SchemaPeer PEER() {
		return peer;
	}

	/**
	 * Undo all modifications made within the current begin modify block.
     * Works only for the mose recent beginModify() call.
	 * 
	 * <br>Error-Code: SchemaNoBeginModifyException, e.g. forgotten beginModify()
	 */
	public final synchronized void abortModify()
			throws SchemaException {
		// The counter drops only after the peer abort returns, so a failing peer call leaves the
		// block counted as active.
		checked();
		checkModify();
		PEER().abortModify();
		modifyStarted--;
	}
	/**
	 * adds a metatype to this schema without checking of names etc.
	 */
	final void addBoundMetaType(MetaType mt) throws SchemaRuntimeException {
		// Accepts only types already bound to this schema. No open or modify-block check is made
		// here.
		if (mt.getSchema()!=this)
			throw new SchemaRuntimeException("MetaType is not bound to this schema");
		metaTypes.addElement(mt);
	}
	
	/**
	 * Adds a MetaType to the schema. This function may only be called
	 * within a beginModify() endModify() block.
	 * <p>A MetaType may be added to only one schema.
     * 
     * <br>Error-Code: SchemaNoBeginModifyException, MetaType already bound to another schema
	 */
	public final synchronized void addMetaType(MetaType mt)
			throws SchemaException {
		// Re-adding a type already bound to this schema does nothing, so this path never puts a
		// duplicate into metaTypes.
		if (mt.isBound()) {
			if (mt.getSchema()!=this) {
				String llt = mt.getLogicalTypeName();
				throw new SchemaException("Could not add \""+ mt + "\" to schema \"" +
					getCompleteName() + "\", because it is already bound to schema \"" + 
					mt.getSchema().getCompleteName() + "\"",llt,null,null);
			}
		} else {
			checked();
			checkModify();
			// Binding comes before peer creation, so the new peer is made for a type that already
			// knows its schema.
			mt.bind(this);
			mt.createPeer();
			metaTypes.addElement(mt);
		}
	}
	/**
	 * adds a MetaTypeRegistrationListener on behalf of this schema.
	 */
	public final synchronized void addMetaTypeRegistrationResultListener(MetaTypeRegistrationResultListener l) {
		// A listener that is already registered is not added again, so it is notified once per
		// registration.
		if (!resultListeners.contains(l)) resultListeners.addElement(l);
	}

	/**
	 * Starts a schema modification block. After the call of this method,
	 * several schema modifications may be made. To make all of them permanent,
     * the method endModify() must be called.
     * Undo can be done by calling the abortModify method.
	 */
	public final synchronized void beginModify() throws SchemaException {
		checked();
		PEER().beginModify();
		// Blocks nest. Each call raises the count and needs its own endModify() or abortModify().
		modifyStarted++;
	}
	/**
	 * @throws SchemaNoBeginModifyException
	 */
	final void checkModify() throws SchemaNoBeginModifyException {
		if (!isModifyActive())
			throw new SchemaNoBeginModifyException();
	}
	/**
	 * @throws SchemaOpenedException
	 */
	private final void checkOpened() throws SchemaOpenedException {
		// The key is the complete name, so a second Schema object for the same URL cannot open
		// while one is registered.
		if (schemata.get(url.getCompleteName())!=null)
			throw new SchemaOpenedException();
	}
	/**
	 * @return this schema
	 * @throws SchemaClosedException
	 */
	final Schema checked() throws SchemaClosedException {
		if (!isOpen())
			throw new SchemaClosedException();
		return this;
	}
	/**
	 * Closes the schema.
	 * <br>If beginModify() has been called, abortModify() will be
     * automatically executed for every active modification block.
	 * <br>Error-Code: SchemaClosedException, e.g. call on a closed schema
	 */
	public final synchronized void close() throws SchemaException {
		closeSchema();
	}
	/**
	 * internal close
	 */
	void closeSchema() throws SchemaException {
		checked();
		while (isModifyActive()) abortModify();
		PEER().close(); 
		// Destroying the peer also unbinds and drops all local meta types.
		destroyPeer();
		schemata.remove(url.getCompleteName());
		openMode=0;
	}
	/**
	 * Creates a new schema. Wraps PEER().create. Manages the peer and
	 * controls the successful creation of a schema.
	 */
	public final synchronized void create(int openMode, boolean ephemeral)
			throws SchemaException {
		// Refuses to create a schema when the same URL is already registered as open.
		checkOpened();
		setOpenMode(openMode);
		try {
			createPeer();
			try {
				PEER().create(ephemeral);
				// Registered in the global table only after the peer reports success.
				markOpened();
			} catch (SchemaException e) {
				// The peer is torn down on failure, so isOpen() stays false.
				destroyPeer();
				throw e;
			}
		} catch (SchemaException e) {
			// Resets to the closed mode for any failure after validation, including a peer
			// failure.
			openMode = 0;
			throw e;
		}
	}

	/**
	 * Creates a new database located at the given filepath at the given location. 
     * The location must be between 0 and 2.
	 */
	public final synchronized void createDatabase(String filepath, int location, boolean _autoExtend)
			throws SchemaException {
		checked();
		if (location < 0 || location > 2) {
			throw new SchemaException("invalid create location");
		}
		PEER().createDatabase(filepath, location, _autoExtend);
	}
	/**
	 * creates the fitting peer
	 */
	synchronized void createPeer() throws SchemaRuntimeException, SchemaException {
		// An existing peer is reused. Only a null peer leads to a factory call.
		if (PEER()==null) peer = getFactory().createSchema(this);
	}
	/**
	 * destroys the peers of this schema and of all its metatypes
	 */
	void destroyPeer() {
		if (PEER()==null) return;
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			mt.destroyPeer();
			mt.unbind();
		}
		metaTypes.removeAllElements();
		metaTypesLoaded = false;
		PEER().destroyPeer();
		peer=null;
	}
	/**
	 * Ends modification.
	 * <br>Schema objects with schema modifications
     * which are not linked will throw an exception.
	 * <br>See beginModify() for more information.
	 */
	public final synchronized void endModify() throws SchemaException {
		checked();
		checkModify();
		// Refuses to commit while any meta type is unlinked. The counter is left unchanged in that
		// case.
		if (!isLinked()) {
			throw new SchemaException("Schema was modified without linking");
		}
		// The counter drops only after the peer commit returns, so if the peer throws, the block
		// still counts as active.
		PEER().endModify();
		modifyStarted--;
	}
	final synchronized void fireMetaTypeRegistered(MetaType mt, MetaTypeRegistrationResult result) {
		// Runs under the schema lock. Listeners are called in registration order.
		for (int i=0; i<resultListeners.size(); i++) {
			((MetaTypeRegistrationResultListener) resultListeners.elementAt(i)).metaTypeRegistered(this, mt, result);
		}
	}
	/**
	 * @param mc
	 * @return Vector with the MetaClass objects of this schema which are base classes for mc
	 */
	Vector getBaseClasses(MetaClass mc) {
		Vector baseclasses = new java.util.Vector();
		// Only bases owned by this schema count. Types of other schemata do not affect the local
		// sort order.
		if (mc.getBaseClassInfo() != null &&
			mc.getBaseClassInfo().getMetaClass() != null &&
			mc.getBaseClassInfo().getMetaClass().getSchema() == this) {
			baseclasses.addElement(mc.getBaseClassInfo().getMetaClass());
		}
		Enumeration e = mc.getInterfaceInfos();
		while (e.hasMoreElements()) {
			Inheritance inh = (Inheritance) e.nextElement();
			if (inh == null) {
				continue;
			}
			if (inh.getMetaClass() == null || inh.getMetaClass().getSchema() != this) {
				continue;
			}
			baseclasses.addElement(inh.getMetaClass());
		}
		return baseclasses;
	}
	/**
	 * returns the namespace of this scheme including the host name of this schema
	 * 
	 * @return String
	 */
	public final synchronized String getCompleteName() {
		return url.getCompleteName();
	}
	/**
	 * @return String
	 */
	public final synchronized String getConfigFileName() {
		return configFileName;
	}
	/**
	 * returns the adequate Factory for this schema
	 */
	final Factory getFactory() throws SchemaRuntimeException {
		// Until a peer exists, the factory is chosen by the URL protocol.
		return PEER()!=null?PEER().getFactory(): Factory.getFactory(url.getProtocol());
	}
	/**
	 * @return String
	 */
	public final synchronized String getHost() {
		return url.getHost();
	}
	/**
	 * returns the MetaPersitentClass with the given class id and class version.
	 * 
	 * @return MetaPersistentClass, null if no appropriate MetaClass exists
     * in this schema.
	 * <br>Error-Code: SchemaClosedException
	 */
	public final synchronized MetaPersistentClass getMetaPersistentClass(int classId,int classVersion)
			throws SchemaException {
		checked();
		// local modified list has priority
		for (int i = 0; i < metaTypes.size(); i++) {
			Object o = metaTypes.elementAt(i);
			if (!(o instanceof MetaPersistentClass))
				continue;
			MetaPersistentClass mpc = (MetaPersistentClass) o;
			// Both id and version must match. Locally added types shadow what the peer holds.
			if (mpc.getClassVersion()!=classVersion) continue;
			if (mpc.getClassId()!=classId) continue;
			return mpc;
		}
		// Returns null rather than failing when there is no peer.
		return PEER()!=null? PEER().getMetaPersistentClass(classId, classVersion): null;
	}
	/**
	 * returns a list of all MetaPersistentClasses of this
     * schema.
	 * 
	 * @return java.util.Enumeration containing MetaPersistentClass objects.
	 */
	public final synchronized Enumeration getMetaPersistentClasses()
			throws SchemaException {
		// beilen, wenn Schema schon geschlossen!!
		checked();
		loadMetaTypesFromSchema();
		Vector mpc = new Vector();
		
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (mt instanceof MetaPersistentClass)
				mpc.addElement(mt);
		}
		return mpc.elements();
	}
	/**
	 * returns a list of all MetaTransientClasss of this
     * schema.
	 * 
	 * @return java.util.Enumeration containing MetaTransientClass objects.
	 */
	public final synchronized Enumeration getMetaTransientClasses()
			throws SchemaException {
		// beilen, wenn Schema schon geschlossen!!
		checked();
		loadMetaTypesFromSchema();
		Vector mtc = new Vector();
		
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (mt instanceof MetaTransientClass)
				mtc.addElement(mt);
		}
		return mtc.elements();
	}
	/**
	 * Returns a meta type object for the given logical type name. 
     * All locally added data structures will be searched first,
	 * then the peer is asked.
	 * If more than one local type matches (i.e. different versions of a MetaPersistentClass),
     * the one with the highest class version is chosen.
	 * 
	 * <br>Error-Code: SchemaClosedException
	 */
	public final synchronized MetaType getMetaType(String typeName) throws SchemaException {
		// beilen, wenn Schema schon geschlossen!!
		checked();
		// local modified list has priority
		// and take max version on persistents
		MetaType lastFound = null;
		// Starting at -1 lets any version, including 0, win the first comparison. For example,
		// versions 2 and 5 under one name return the version 5 type.
		int mpcvers = -1;
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (!mt.getLogicalTypeName().equals(typeName))
				continue;
			if (mt instanceof MetaPersistentClass &&
				((MetaPersistentClass) mt).getClassVersion() > mpcvers) {
				mpcvers = ((MetaPersistentClass) mt).getClassVersion();
				lastFound = mt;
			} else if (lastFound == null) {
				// A non-persistent match is kept only if nothing matched earlier, and a later
				// persistent match still replaces it.
				lastFound = mt;
			}
		}
		if (lastFound != null)
			return lastFound;

		return PEER()!=null?PEER().getMetaType(typeName):null;
	}
	/**
	 * returns a list of all MetaType-s of this
     * schema.
	 * 
	 * @return java.util.Enumeration containing MetaType objects.
	 */
	public final synchronized Enumeration getMetaTypes() throws SchemaException {
		// beilen, wenn Schema schon geschlossen!!
		checked();
		loadMetaTypesFromSchema();
		
		// The enumeration is backed by the live Vector. Later adds, sorting or close change or
		// empty what it yields.
		return metaTypes.elements();
	}
	/**
	 * returns the name of this scheme
	 * 
	 * @return String
	 */
	public final synchronized String getName() {
		return url.getName();
	}
	/**
	 * Returns the open mode of the schema after open() has been called.
	 * 
	 * @return int
	 * <br>Error-Code: SchemaClosedException
	 */
	public final synchronized int getOpenMode() throws SchemaClosedException {
		checked();
		return openMode;
	}

	/**
	 * Returns the peer implementation for this schema. 
     * After a close call, this peer will be destroyed.
	 * <br> The method is intended for package internal use only.
	 * 
	 */
	final SchemaPeer getPeer() {
		return PEER();
	}
	/**
	 * @return String
	 */
	public final synchronized String getProtocol() {
		return url.getProtocol();
	}
	/**
	 * This method provides a list of all schemata referenced from this one.
	 * 
	 * <br>Note: Schemata are referenced if a base class, interface
     * or member type is declared.
	 */
	public final synchronized Schema[] getReferencedSchemata() {
		MetaType mt;
		// The size is a capacity hint only. The result holds each foreign schema once and never
		// this one.
		Vector v = new Vector(schemata.size());
		for (Enumeration e = metaTypes.elements(); e.hasMoreElements();) {
			mt = (MetaType) e.nextElement();
			if (mt instanceof MetaClass) {
				MetaClass mc = (MetaClass) mt;
				Schema _schema =null;
				if (mc.getBaseClassInfo() != null) {
					if ((_schema = mc.getBaseClassInfo().getMetaClass().getSchema()) != null) {
						if ((_schema != this) && (!v.contains(_schema))) {
							v.addElement(_schema);
						}
					}
				}
				for (Enumeration interfaces = mc.getInterfaceInfos(); interfaces.hasMoreElements();) {
					Inheritance inh = (Inheritance) interfaces.nextElement();
					if ((_schema = inh.getMetaClass().getSchema()) != null) {
						if ((_schema != this) && (!v.contains(_schema))) {
							v.addElement(_schema);
						}
					}
				}
				for (Enumeration members = mc.getMetaMembers();	members.hasMoreElements();) {
					MetaMember mm = (MetaMember) members.nextElement();
					MetaType mtm = mm.getMemberType();
					if (mtm != null) {
						if ((_schema = mtm.getSchema()) != null) {
							if ((_schema != this) && (!v.contains(_schema))) {
								v.addElement(_schema);
							}
						}
					}
				}
			}
		}
		Schema[] retVal = new Schema[v.size()];
		v.copyInto(retVal);
		return retVal;
	}

	/**
	 * Returns a url object for this schema.
	 * 
	 * @return SchemaURL
	 */
	
	public final synchronized SchemaURL getSchemaURL() {
		return url;
	}
	/**
	 * Returns a list of all schemata, which are opened
     * within this process.
	 * 
	 * @return Schema[]
	 */
	
	public static final Schema[] getSchemata() {
		Schema[] schemataArray = new Schema[schemata.size()];
		int i = 0;
		for (Enumeration e = schemata.elements(); e.hasMoreElements();) {
			schemataArray[i++] = (Schema) e.nextElement();
		}
		return schemataArray;
	}
	/**
	 * loads data from peer
	 */
	synchronized void initFromPeer() {
		try {
			// A failure to build the URL is swallowed and the previous url is kept.
			url=new SchemaURL("poet://"+PEER().getHost()+"/"+PEER().getName());
		} catch (Exception e) {
		}
		openMode = PEER().getOpenMode();
		// Only a nonzero mode reported by the peer registers this schema as open.
		if (openMode!=0)
			markOpened();
	}
	/**
	 * ask all metatypes for linked
	 */
	boolean isLinked() {
		// A schema with no meta types counts as linked.
		boolean linked = true;
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			linked = mt.isLinked();
			if (!linked) break;
		}
		return linked;
	}
	
	/**
	 * Returns an indication whether beginModify() has been called. If
     * the method endModify() has been called,
     * the modification mode is ended.
	 * 
	 * @return boolean
     */
	public final synchronized boolean isModifyActive() {
		return (modifyStarted>0);
	}
	/**
	 * Returns an indication whether the schema is opened or not.
	 * 
	 * @return boolean
	 */
	public final synchronized boolean isOpen() {
		return PEER()!=null;
	}
	/**
	 * Links all added meta type data structures within this schema
     * and registers the types which are not read-only at the peer.
	 * <br>Error-Code: SchemaException, e.g. circular inheritance
	 */
	public final synchronized void link()
			throws SchemaException {
		linkSchema();
	}
	/**
	 * real work for linking
	 */
	void linkSchema() throws SchemaException {
		checked();
		checkModify();
		// Returns early if every type is already linked, including when there are no types.
		if (isLinked())
			return;
		// sort meta clasess by inheritance
		sortMetaTypesByInheritance();
		// prelinking (for circular class references and logical links)
		for (int i = 0; i < metaTypes.size(); i++) {
			// Every type is prelinked before any members are, so members can refer to types later
			// in the list, even circularly.
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (!mt.isPrelinked())
				mt.prelink();
		}
		// Member prelinking starts only after all types have been prelinked.
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (mt instanceof MetaClass)
				((MetaClass) mt).prelinkMembers();
		}
		// linking
		SchemaPeer cache = PEER();
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			// Linking follows the sorted order, so a local base class is linked before its
			// subclasses.
			if (!mt.isLinked())
				mt.link();
			// type is now linked, so create it 
			if (!mt.isReadOnly()) {
				// Only types that are not read-only are registered. Each result goes to all
				// listeners.
				MetaTypeRegistrationResult mtrr = 
								cache.addMetaType(mt.getPeer());
				fireMetaTypeRegistered(mt, mtrr);
			}
		}
	}
	/**
	 * loads all metatypes in memory
	 */
	final synchronized void loadMetaTypesFromSchema() throws SchemaException {
		// Loads from the peer at most once per open, because the flag is cleared only when the
		// peer is destroyed.
		if (metaTypesLoaded)
			return;
		checked();
		Vector metas = PEER().getMetaTypes();
		for (int i = 0; i < metas.size(); i++) {
			MetaType mt =(MetaType) metas.elementAt(i);
			// Types already added locally are not duplicated.
			if (!metaTypes.contains(mt))
				metaTypes.addElement(mt);
		}
		metaTypesLoaded = true;
	}
	/**
	 * adds the schema to the pool of open schemas
	 */
	private final void markOpened() {
		schemata.put(url.getCompleteName(), this);
	}
	/**
	 * Opens an existing  schema.
	 * 
	 * @param openMode the open mode (1 to 5)
	 */
	public final synchronized void open(int openMode)
			throws SchemaException {
		openSchema(openMode);
	}
	/**
	 * opens the schema
	 */
	void openSchema(int _openMode) throws SchemaException {
		checkOpened();
		try {
			// Rejects modes outside 1 to 5 before any peer is created.
			setOpenMode(_openMode);// also validates open modes
			createPeer();
			try {
				PEER().open();
				markOpened();
			} catch (SchemaException e) {
				destroyPeer();
				throw e;
			}
		} catch (SchemaException e) {
			openMode=0;
			throw e;
		}
	}
	/**
	 * removes a MetaTypeRegistrationListener
	 */
	public final synchronized void removeMetaTypeRegistrationResultListener(MetaTypeRegistrationResultListener l) {
		resultListeners.removeElement(l);
	}
	/**
	 * validates and sets the open mode
	 */
	private final void setOpenMode(int _openMode) throws SchemaException {
		// Valid modes are 1 to 5, because 0 marks the closed state.
		if (_openMode < 1 || _openMode > 5)
			throw new SchemaException("invalid open mode");
		openMode = _openMode;
	}
	/**
	 * Sets the space name at the peer.
	 */
	public final synchronized void setSpaceName(String spaceName) {
		PEER().setSpaceName(spaceName);
	}
	/**
	 * sorts metatypes by inheritance
	 */
	final synchronized void sortMetaTypesByInheritance() throws SchemaException {
		// (0) separate MetaClass instances from other types
		Vector ignored;
		// Non-class types keep their relative order and are placed after all classes.
		ignored = new Vector(metaTypes.size());
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (!(mt instanceof MetaClass))
				ignored.addElement(mt);
		}
		ignored.trimToSize();
		// For example, 8 types with 3 non-class types leave 5 classes to sort.
		int mcsize = metaTypes.size() - ignored.size();
		Vector copy = new Vector(mcsize);
		Vector c = new Vector(mcsize);
		for (int i = 0; i < metaTypes.size(); i++) {
			MetaType mt = (MetaType) metaTypes.elementAt(i);
			if (mt instanceof MetaClass)
				copy.addElement(mt);
		}
		// (1) iterate over types and mark them as copied
		while (copy.size() > 0) {
			boolean moved = false;
			Vector bcs;
			String cls;
			// Each pass moves every class whose local bases are no longer pending. Iterating
			// backwards keeps indexes valid while removing.
			for (int i = copy.size() - 1; i >= 0; i--) {
				MetaClass mc = (MetaClass) copy.elementAt(i);
				if (mc == null)
					continue;
				bcs = getBaseClasses(mc);
				boolean allmoved = true;
				for (int j = 0; j < bcs.size(); j++) {
					cls = ((MetaClass) bcs.elementAt(j)).getClassName();
					for (int k = copy.size() - 1; k >= 0; k--) {
						// Matching is by class name, not identity, so any pending class with the
						// base's name blocks the move.
						if (((MetaClass) copy.elementAt(k)).getClassName().equals(cls)) {
							allmoved = false;
							break;
						}
					}
				}
				bcs.removeAllElements();
				bcs = null;
				if (allmoved) {
					c.addElement(mc);
					copy.removeElementAt(i);
					moved = true;
					continue;
				}
			}
			// A pass that moves nothing while classes remain means a cycle. For example, if A
			// extends B and B extends A, neither ever moves.
			if (!moved) {
				if (copy.size() != 0) {
					throw new SchemaException("Circular inheritance found!!");
				}
				break;
			}
		}
		// (3) insert ignored types into new result set
		copy = null;
		// The resulting order is sorted classes first, then the non-class types.
		Vector result = new Vector(metaTypes.size());
		for (int i = 0; i < c.size(); i++)
			result.addElement(c.elementAt(i));
		for (int i = 0; i < ignored.size(); i++)
			result.addElement(ignored.elementAt(i));
		ignored.removeAllElements();
		ignored = null;
		c.removeAllElements();
		c = null;
		// Emptying the old Vector also empties enumerations previously returned over it.
		metaTypes.removeAllElements();
		// (4) move new result set to metaTypes
		metaTypes = result;
	}
	/**
	 * updates the database db to the current schema representation.
	 * 
	 * <br>Error-Code: SchemaClosedException
	 */
	public final synchronized String updateDatabase(String dbName, boolean fix) throws SchemaException {
		checked();
		return PEER().updateDatabase(dbName, fix);
	}
}
