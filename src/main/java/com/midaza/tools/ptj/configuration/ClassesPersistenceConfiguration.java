/*
 * Keeps name-keyed registries of database, schema, master schema, package, class, interface and
 * index configurations over one GlobalMetaData, and most single-name getters create and register a
 * configuration, with its metadata, when the lookup misses. Every add method attaches
 * passUpConfigurationChangeListener so changes in a child configuration reach this object's
 * listeners, and the database, schema, master schema and index adds also fire their own change
 * event. Field, package and superclass queries are delegated to a ClassHierarchy that has to be
 * supplied through setClassHierarchy before they are used; the inner field filters decide embedded
 * and indexable fields by reading class configurations held here. visit walks the global
 * configuration and then each registry in a fixed order, and initIndexToClassMap runs two visitor
 * passes over that walk to rebuild which classes use each index.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassHierarchy;
import com.midaza.tools.util.classmodel.ClassNameFilter;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.Field;
import com.midaza.tools.util.classmodel.FieldFilter;
import com.midaza.tools.util.classmodel.PersistentFieldFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Manages the persistence configuration of classes, interfaces, indexes,
 * databases, schemata and packages.
 **/

public class ClassesPersistenceConfiguration extends Configuration
  implements IndexesConfiguration, ClassHierarchy, PcTypeManager,
	SchemataConfiguration, DatabasesConfiguration, GlobalManager
{
    /**
     * Each map is keyed by the configuration's getName() at the time it is added, so adding a
     * second configuration under the same name replaces the first in the map.
     */
    private Map databaseName2Configuration = new HashMap();
    private Map masterSchemaName2Configuration = new HashMap();
    private Map schemaName2Configuration = new HashMap();
    private Map packageName2Configuration = new HashMap();
    private Map className2Configuration = new HashMap();
    private Map interfaceName2Configuration = new HashMap();
    private Map indexName2Configuration = new HashMap();
    /**
     * Built in the constructor from myGlobalData; configurations created later through
     * getGlobalConfiguration() pick up whatever setGlobalConfiguration last stored.
     */
    private GlobalConfiguration globalConf;
    /**
     * Stays null until setClassHierarchy is called; getFields, getSubPackages and
     * getClassesOrInterfacesInPackage then throw a RuntimeException, isInterface returns false,
     * and the other delegating methods fail with a NullPointerException.
     */
    private ClassHierarchy classHierarchy;
    private GlobalMetaData myGlobalData;
    /**
     * Static, so every instance built through the no-argument constructor shares this one binding
     * support.
     */
    private static BindingSupport bindingSupport = BindingSupport.getBindingSupport();
    /**
     * These filters are inner-class instances that read this object's class configurations, and
     * myPcClassNameFilter is handed this object directly.
     */
    private FieldFilter myEmbFieldFilter = new EmbeddedFieldFilter();
    private FieldFilter myIndexableFieldFilter = new IndexableFieldFilter();
    private FieldFilter myPcFieldFilter = new PersistentFieldFilter();
    private ClassNameFilter myPcClassNameFilter = new PcClassNameFilter(this);

    public ClassesPersistenceConfiguration() {
	// Starts from a freshly created, empty GlobalMetaData.
	this(new GlobalMetaData(bindingSupport));
    }

    public ClassesPersistenceConfiguration(GlobalMetaData globalData) {
	super();
	// The metadata must be stored before the global configuration is built from it and before
	// initUserMetaData reads it, and the listener is attached first so events from that initial
	// loading are passed up.
	myGlobalData = globalData;
	globalConf = new GlobalConfiguration(myGlobalData);
	globalConf.addConfigurationChangeListener(passUpConfigurationChangeListener);
	initUserMetaData();
    }

    /**
     * Plain lookups without creation; each returns null when nothing is registered under the name.
     */
    private ClassConfiguration _getClassConfiguration(String className) {
	return (ClassConfiguration)className2Configuration.get(className);
    }

    private IndexConfiguration _getIndexConfiguration(String name) {
	return (IndexConfiguration)indexName2Configuration.get(name);
    }

    private InterfaceConfiguration _getInterfaceConfiguration(String itfName) {
	return (InterfaceConfiguration)interfaceName2Configuration.get(itfName);
    }

    // Adds the <code>ClassConfiguration</code> to this object's internal
    // list of configurations.
    public void addClassConfiguration(ClassConfiguration config) {
	// Unlike the database, schema, master schema and index adds, this add fires no change event of
	// its own.
	className2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
    }

    // Add the <code>DatabaseConfiguration</code> to this object's internal
    // list of configurations.
    public void addDatabaseConfiguration(DatabaseConfiguration config) {
	databaseName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
	// Fired after the put, so listeners that query this object already see the new database.
	fireConfChanged(new ConfigurationChangeEvent(this, 0));
    }

    /**
     * Synchronized on this object together with getIndexConfiguration() and
     * removeIndexConfiguration; the other index methods read the map without that lock.
     */
    public synchronized void addIndexConfiguration(IndexConfiguration config) {
	indexName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
	// getClassConfiguration creates and registers the index's class when it is not yet configured,
	// so adding an index can add a class as a side effect before the index is recorded as used by
	// it.
	getClassConfiguration(config.getClassName()).addUsedIndex(config);
	fireConfChanged(new ConfigurationChangeEvent(this, 0));
    }

    public void addInterfaceConfiguration(InterfaceConfiguration config) {
	interfaceName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
    }

    // Adds the <code>MasterSchemaConfiguration</code> to this object's internal
    // list of configurations.
    public void addMasterSchemaConfiguration(MasterSchemaConfiguration config) {
	masterSchemaName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
	fireConfChanged(new ConfigurationChangeEvent(this));
    }

    private DatabaseConfiguration addNewDatabaseConfiguration(String name) {
	// Metadata is fetched or created in the global metadata under the same name, so the
	// configuration and its metadata stay paired; the add then fires the change event.
	DatabaseMetaData dbData = myGlobalData.getOrCreateDatabaseMetaData(name);
	DatabaseConfiguration result = new DatabaseConfiguration(getGlobalConfiguration(), dbData);
	result.setName(name);
	addDatabaseConfiguration(result);
	return result;
    }

    private MasterSchemaConfiguration addNewMasterSchemaConfiguration(
        String name) {
	// Built the same way as a database configuration, and registering it fires a change event.
	MasterSchemaConfiguration result = new MasterSchemaConfiguration(getGlobalConfiguration(),
									 myGlobalData.getOrCreateSchemaMetaData(name));
	result.setName(name);
	addMasterSchemaConfiguration(result);
	return result;
    }

    private PackageConfiguration addNewPackageConfiguration(String name) {
	// Reads the globalConf field directly, which holds the same object getGlobalConfiguration
	// returns.
	PackageConfiguration result = new PackageConfiguration(globalConf,
							       myGlobalData.getOrCreatePackageMetaData(name));
	addPackageConfiguration(result);
	return result;
    }

    private SchemaConfiguration addNewSchemaConfiguration(String name) {
	// Schema metadata comes from the same getOrCreateSchemaMetaData call used for master schemata.
	DbOrSchemaMetaData sData = myGlobalData.getOrCreateSchemaMetaData(name);
	SchemaConfiguration result = new SchemaConfiguration(getGlobalConfiguration(),
							     sData);
	addSchemaConfiguration(result);
	return result;
    }

    // Add the <code>PackageConfiguration</code> to this object's internal
    // list of configurations.
    public void addPackageConfiguration(PackageConfiguration config) {
	packageName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
    }

    /**
     * Appends, in array order, the name of only those items whose getPersistenceCapable is true;
     * arrays built from the maps follow HashMap iteration order.
     */
    private void addPcClassOrInterfaceNames(List dest, ClassOrInterfaceConfiguration[] items) {
	for (int n = 0; n < items.length; ++n) {
	    ClassOrInterfaceConfiguration cOrIConf = items[n];

	    if (cOrIConf.getPersistenceCapable()) {
		dest.add(cOrIConf.getName());
	    }
	}
    }

    // Add the <code>SchemaConfiguration</code> to this object's internal
    // list of configurations.
    public void addSchemaConfiguration(SchemaConfiguration config) {
	schemaName2Configuration.put(config.getName(), config);
	config.addConfigurationChangeListener(passUpConfigurationChangeListener);
	fireConfChanged(new ConfigurationChangeEvent(this, 0));
    }

    public boolean allowNewIndexName(String name) {
	// True exactly when no index is registered under the name, since the check runs against the
	// index map's key set.
	Set names = getIndexNames();
	return !names.contains(name);
    }

    public void checkClassInfo(ClassOrInterface itm) throws IOException {
	classHierarchy.checkClassInfo(itm);
    }

    public  boolean existsClassConfiguration(String name) {
	return (className2Configuration.get(name) != null);
    }

    public boolean existsIndexConfiguration(String name) {
	return indexName2Configuration.get(name) != null;
    }

    public AbstractField[] getAllFields(ClassOrInterface itm) throws IOException {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getAllFields()");
	// Persistent fields of the item and its superclasses, descending into fields that
	// EmbeddedFieldFilter accepts, within classes that PcClassNameFilter accepts.
	return classHierarchy.getFields(itm, myPcFieldFilter, myEmbFieldFilter, myPcClassNameFilter, true);
    }

    /**
     * Declared before pcBasicNames so that static initialization, which runs in textual order, has
     * filled it when the static block below copies it.
     */
    private static final String[] basicTypeNames = {
	"byte", "char", "double", "float", "int", "long", "short", "boolean"
    };

    public final String[] getBasicTypeNames() {
	// Returns the shared static array itself, so a caller that writes into it changes it for every
	// instance.
	return basicTypeNames;
    }

    private final String getBlobName() {
	return getGlobalConfiguration().getBinding().getPtjBinding().getBlobName();
    }

    public ClassConfiguration[] getClassConfiguration() {
	// A new array on each call, so callers may hold and iterate it while configurations are added
	// or removed.
	return (ClassConfiguration[])className2Configuration.values().toArray(new ClassConfiguration[0]);
    }

    public ClassConfiguration getClassConfiguration(String className) {
	// Get-or-create: an existing metadata entry is reused, and the new class configuration
	// receives this manager while interface configurations receive the global configuration; no
	// change event is fired here.
	ClassConfiguration result = _getClassConfiguration(className);
	if (result != null) {
	    return result;
	}
	// Creates new ClassConfiguration for this class
	ClassMetaData metaData = myGlobalData.getOrCreateClassMetaData(className);
	result = new ClassConfiguration(this, metaData);
	addClassConfiguration(result);
	return result;
    }

    public ClassOrInterfaceConfiguration getClassOrInterfaceConfiguration(String name) {
	// The class map is checked first, so a name registered as both resolves to the class; returns
	// null when neither map has it and creates nothing.
	ClassOrInterfaceConfiguration result = (ClassOrInterfaceConfiguration)className2Configuration.get(name);
	if (result == null) {
	    result = (ClassOrInterfaceConfiguration)interfaceName2Configuration.get(name);
	}
	return result;
    }

    // Gets a filtered array of classes and interfaces in the specified package.
    public ClassOrInterface[] getClassesOrInterfacesInPackage(com.midaza.tools.util.classmodel.Package pack, ClassNameFilter filter) {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getClassesOrInterfacesInPackage() " + pack + ", " +  filter);
	// Checked explicitly so a missing hierarchy gives a named error rather than a
	// NullPointerException.
	if (classHierarchy == null) {
	    throw new RuntimeException("classHierarchy unkown");
	}
	return classHierarchy.getClassesOrInterfacesInPackage(pack, filter);
    }

    private final List getCollectionClassNames() {
	return getGlobalConfiguration().getBinding().getPtjBinding().getCollectionClassNames();
    }

    public String[] getCollectionItemTypeNames() {
	// With one persistence capable class a.B and no interfaces the result is a.B, the eight
	// unqualified wrapper names such as Integer, then java.lang.String, java.util.Date and
	// java.lang.Object: 12 entries.
	List result = new Vector();
	addPcClassOrInterfaceNames(result, getClassConfiguration());
	addPcClassOrInterfaceNames(result, getInterfaceConfiguration());
	result.addAll(Arrays.asList(wrapperTypeNames));
	result.add("java.lang.String");
	result.add("java.util.Date");
	result.add("java.lang.Object");
	return (String[])result.toArray(new String[result.size()]);
    }

    public DatabaseConfiguration[] getDatabaseConfiguration() {
	return (DatabaseConfiguration[])databaseName2Configuration.values().toArray(new DatabaseConfiguration[0]);
    }

    public DatabaseConfiguration getDatabaseConfiguration(String dbName) {
	// Get-or-create; creation goes through addNewDatabaseConfiguration, which fires a change
	// event.
	DatabaseConfiguration result = (DatabaseConfiguration)databaseName2Configuration.get(dbName);
	if (result == null) {
	    result = addNewDatabaseConfiguration(dbName);
	}
	return result;
    }

    public String[] getDatabaseNames() {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getDatabaseNames(): " );
	// Only keys of registered configurations, in HashMap order.
	return (String[])databaseName2Configuration.keySet().toArray(new String[0]);
    }

    public Field getField(ClassOrInterface itm, String fieldName) throws IOException {
	return classHierarchy.getField(itm, fieldName);
    }

    public AbstractField[] getFields(ClassOrInterface itm, FieldFilter fieldFilter, ClassNameFilter filter, boolean withSupers) throws IOException {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getFields() " + itm + ", "  + fieldFilter + "," + filter + ", " + withSupers);
	if (classHierarchy == null) {
	    throw new RuntimeException("ClassesPersistenceConfiguration.getFields(): classHierarchy not set." );
	}
	// Accepts only configured persistence capable classes that also pass the given filter
	ClassNameFilter rsv = new ClassNameFilter(){
	    public boolean include(String s) {
		// existsClassConfiguration is tested first so the short-circuit keeps
		// getClassConfiguration from creating configurations for unknown classes; a null filter
		// leaves only the persistence capable check.
		return existsClassConfiguration(s) && getClassConfiguration(s).getPersistenceCapable() && (filter == null || filter.include(s));
	    }
	};
	// Four-argument hierarchy call, so no recursion filter is applied, unlike getAllFields and
	// getIndexableFields.
	return classHierarchy.getFields(itm, fieldFilter, rsv, withSupers);
    }

    public AbstractField[] getFields(ClassOrInterface itm, FieldFilter fieldFilter, FieldFilter recurseInto, ClassNameFilter filter, boolean withSupers) throws IOException {
	return classHierarchy.getFields(itm, fieldFilter, recurseInto, filter, withSupers);
    }

    public GlobalConfiguration getGlobalConfiguration() {
	return globalConf;
    }

    public GlobalMetaData getGlobalMetaData() {
	return myGlobalData;
    }

    public synchronized IndexConfiguration[] getIndexConfiguration() {
	return (IndexConfiguration[])indexName2Configuration.values().toArray(new IndexConfiguration[0]);
    }

    public IndexConfiguration getIndexConfiguration(String name) {
	// Get-or-create index by name; the fresh index gets new metadata with that name and goes
	// through addIndexConfiguration, which also links it to the class configuration for its class
	// name and fires a change event.
	IndexConfiguration result = _getIndexConfiguration(name);

	if (result != null) {
	    return result;
	}

	IndexMetaData indexMeta = new IndexMetaData(name);
	result = new IndexConfiguration(this);
	result.setIndexMetaData(indexMeta);
	result.setName(name);
	addIndexConfiguration(result);

	return result;
    }

    private Set getIndexNames() {
	// Returns the map's live key view rather than a copy, so it reflects later adds and removals.
	return indexName2Configuration.keySet();
    }

    public String[] getIndexNames(String className) {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getIndexNames(): " +className);
	Vector result = new Vector();
	for (Iterator iter = indexName2Configuration.values().iterator(); iter.hasNext(); ) {
	    IndexConfiguration iConf = (IndexConfiguration) iter.next();
	    if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getIndexNames(): " +  iConf);
	    // className must be non-null because equals is called on it; an index whose class name is
	    // null simply does not match.
	    if (className.equals(iConf.getClassName())) {
		result.add(iConf.getName());
	    }
	}
	return (String[])result.toArray(new String[0]);
    }

    public String[] getIndexableClassesNames() {
	List result = new Vector();
	ClassConfiguration[] classes = getClassConfiguration();
	for (int n = 0; n < classes.length; ++n) {
	    if (classes[n].getPersistenceCapable()) {
		// Starting at 1 keeps a class in the list when its field lookup fails with IOException;
		// only a class whose lookup succeeds with zero persistent fields is dropped.
		int nrOfFields = 1;
		try {
		    // A missing class hierarchy makes getFields throw a RuntimeException, which this catch
		    // does not handle.
		    nrOfFields = getFields(new ClassOrInterface(classes[n].getName()), myPcFieldFilter, null, true).length;
		} catch (IOException ex) {
		    System.err.println("Unable to detemine fields of class '" + classes[n].getName() + "': " + ex);
		}
		if (nrOfFields != 0) {
		    result.add(classes[n].getName());
		}
	    }
	}
	return (String[])result.toArray(new String[result.size()]);
    }

    public AbstractField[] getIndexableFields(ClassOrInterface itm) throws IOException {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getAllFields()");
	// Same traversal as getAllFields, but fields must pass IndexableFieldFilter, so serialized and
	// embedded members are excluded while embedded values are still descended into.
	return classHierarchy.getFields(itm, myIndexableFieldFilter, myEmbFieldFilter, myPcClassNameFilter, true);
    }

    // Get all IndexConfigurations for this class and any of its superclasses
    public IndexConfiguration[] getIndexes(String className, Collection pNames) {

      Vector result = new Vector();
      Set superClasses = new HashSet();
      // pNames is passed as the collection for superclasses outside the persistence capable set,
      // so the caller's collection is filled as a side effect.
      getPcSuperClasses(className, superClasses, pNames);
      // Adding the class itself means its own indexes are returned too; for C with capable
      // superclass B, indexes on C and B are returned and an index on an unrelated class D is not.
      superClasses.add(className);

      for (Iterator iter = indexName2Configuration.values().iterator(); iter.hasNext() ; ) {
          IndexConfiguration iConf = (IndexConfiguration) iter.next();
          if (superClasses.contains(iConf.getClassName())) {
            result.add(iConf);
          }
      }

      IndexConfiguration[] resultArray = new IndexConfiguration[result.size()];
      return (IndexConfiguration[]) result.toArray(resultArray);
    }

    public InterfaceConfiguration[] getInterfaceConfiguration() {
	return (InterfaceConfiguration[])interfaceName2Configuration.values().toArray(new InterfaceConfiguration[0]);
    }

    public InterfaceConfiguration getInterfaceConfiguration(String interfaceName) {
	InterfaceConfiguration result = _getInterfaceConfiguration(interfaceName);
	if (result != null) {
	    return result;
	}
	// Creates new InterfaceConfiguration for this interface
	ClassMetaData metaData = myGlobalData.getOrCreateClassMetaData(interfaceName);
	// New interface metadata comes from getOrCreateClassMetaData, the same call used for classes.
	result = new InterfaceConfiguration(getGlobalConfiguration(), metaData);
	addInterfaceConfiguration(result);
	return result;
    }

    public String[] getInterfaceImplementationClassesNames(String itfName) {
	List result = new Vector();
	// Lists persistence capable class names only, no interfaces, followed by java.lang.Object.
	addPcClassOrInterfaceNames(result, getClassConfiguration());
	result.add("java.lang.Object");
	return (String[])result.toArray(new String[result.size()]);
    }

    public MasterSchemaConfiguration[] getMasterSchemaConfiguration() {
	return (MasterSchemaConfiguration[])masterSchemaName2Configuration.values().toArray(new MasterSchemaConfiguration[0]);
    }

    public MasterSchemaConfiguration getMasterSchemaConfiguration(String name) {
        // Get-or-create; creation goes through addNewMasterSchemaConfiguration, which fires a
        // change event.
        MasterSchemaConfiguration result =
            (MasterSchemaConfiguration)masterSchemaName2Configuration.get(name);
	if (result == null) {
	    result = addNewMasterSchemaConfiguration(name);
	}
	return result;
    }

    public String getName() {
	return myGlobalData.getName();
    }

    public DatabaseConfiguration getNewDatabaseConfiguration() {
	// Returned unregistered; it enters the database map only if the caller passes it to
	// addDatabaseConfiguration.
	DatabaseMetaData metaData = new DatabaseMetaData(myGlobalData, null);
	return new DatabaseConfiguration(globalConf, metaData);
    }

    public IndexConfiguration getNewIndexConfiguration() {
	// Returned unregistered, with metadata named by the empty string until the caller renames it.
	IndexConfiguration ic = new IndexConfiguration(this);
	ic.setIndexMetaData(new IndexMetaData(""));
	return ic;
    }

    public SchemaConfiguration getNewSchemaConfiguration() {
      // Returned unregistered; it is not added to the schema map.
      return new SchemaConfiguration(globalConf, myGlobalData.getOrCreateSchemaMetaData(null));
    }

    public PackageConfiguration[] getPackageConfiguration() {
	return (PackageConfiguration[])packageName2Configuration.values().toArray(new PackageConfiguration[0]);
    }

    public PackageConfiguration getPackageConfiguration(String packageName) {
	// Get-or-create; package configurations fire no change event when added.
	PackageConfiguration result = (PackageConfiguration)packageName2Configuration.get(packageName);
	if (result == null) {
	    result = addNewPackageConfiguration(packageName);
	}
	return result;
    }

    public void getPcSuperClasses(String className, Collection pcSupers, Collection others) {
	// Builds a fresh PcClassNameFilter on each call and asks for exclusive results; matching
	// superclasses go to pcSupers and the rest to others.
	classHierarchy.getSuperClasses(className, new PcClassNameFilter(this), true, pcSupers, others);
    }

    /**
     * Ten entries: the eight primitive names followed by java.lang.String and java.util.Date.
     */
    private static String[] pcBasicNames = new String[basicTypeNames.length + 2];
    static {
	System.arraycopy(basicTypeNames, 0, pcBasicNames, 0, basicTypeNames.length);
	pcBasicNames[basicTypeNames.length] = "java.lang.String";
	pcBasicNames[basicTypeNames.length + 1] = "java.util.Date";
    }

    public final String[] getPersistenceCapableBasicTypeNames() {
	return pcBasicNames;
    }

    public String[] getPersistenceCapableTypeNames() {
	// Collects persistence capable class and interface names, the basic names and java.lang.Object
	// before the array forms are derived.
	List result = new Vector();
	addPcClassOrInterfaceNames(result, getClassConfiguration());
	addPcClassOrInterfaceNames(result, getInterfaceConfiguration());
	result.addAll(Arrays.asList(getPersistenceCapableBasicTypeNames()));
	result.add("java.lang.Object");

	// Adding all PersistenceCapable array types
	for (Iterator iter = new Vector(result).iterator(); iter.hasNext(); ) {
	    // Each collected name gets an array form, such as int[] and java.lang.Object[]; with two
	    // capable classes the 13 names become 26.
	    result.add((String)iter.next() + "[]");
	}
	// Collection class names and the blob name are added after the loop, so they get no array
	// forms.
	result.addAll(getCollectionClassNames());
	result.add(getBlobName());
	return (String[])result.toArray(new String[result.size()]);
    }

    public AbstractField[] getPersistentFields(ClassOrInterface ci, boolean withSupers) throws IOException {
	// Goes through the local getFields, so only configured, persistence capable classes contribute
	// fields.
	return getFields(ci, myPcFieldFilter, null, withSupers);
    }

    // Return an array of the <code>SchemaConfiguration</code> in this object's
    // internal list of configurations.
    public SchemaConfiguration[] getSchemaConfiguration() {
	return (SchemaConfiguration[])schemaName2Configuration.values().toArray(new SchemaConfiguration[0]);
    }

    // Return the <code>SchemaConfiguration</code> for the named schema. If the schema
    // name isn't in the internal list, create a new <code>SchemaConfiguration</code>
    // for it and add to the list.
    public SchemaConfiguration getSchemaConfiguration(String schemaName) {
	SchemaConfiguration result = (SchemaConfiguration)schemaName2Configuration.get(schemaName);
	if (result == null) {
	    result = addNewSchemaConfiguration(schemaName);
	}
	return result;
    }

    public String[] getSchemaNames() {
	// Names of registered schemata only, in HashMap order.
	return (String[])schemaName2Configuration.keySet().toArray(new String[0]);
    }

    public com.midaza.tools.util.classmodel.Package[] getSubPackages(com.midaza.tools.util.classmodel.Package packageName) {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.getSubPackages() " + packageName);
	if (classHierarchy == null) {
	    throw new RuntimeException("classHierarchy unkown");
	}
	// Fails with RuntimeException, like getClassesOrInterfacesInPackage, when no hierarchy is set.
	return classHierarchy.getSubPackages(packageName);
    }

    public void getSuperClasses(String className, ClassNameFilter filter, boolean exclusive, Collection pcSupers, Collection others) {
	classHierarchy.getSuperClasses(className, filter, exclusive, pcSupers, others);
    }


    /**
     * The reset pass must run first so the rebuilt using-class links come only from current class
     * configurations; it visits indexes and skips classes, while the second pass does the
     * opposite.
     */
    public void initIndexToClassMap() {
	ConfigurationVisitor resetVisitor = new ConfigurationVisitorAdapter(){
		public boolean startClasses(){
		    return false;
		}
		public boolean startIndex(IndexConfiguration conf) {
		    conf.resetUsingClasses();
		    return true;
		}
		public boolean startIndexes() {
		    return true;
		}
	    };

	ConfigurationVisitor indexUsageVisitor = new ConfigurationVisitorAdapter() {
		// Holds the class most recently passed to startClass; onClassUseIndexes attributes the
		// reported indexes to it.
		private ClassConfiguration currentClassConfig;

		public void onClassUseIndexes(String[] indexNames, boolean classAndSubs){
		    for(int i=0; i < indexNames.length; i++) {
			// An unknown index name creates and registers a new index configuration; visit
			// iterates snapshot arrays, so that addition during the class section does not disturb
			// the walk.
			IndexConfiguration idx_conf = ClassesPersistenceConfiguration.this.getIndexConfiguration(indexNames[i]);
			idx_conf.addClassConfiguration(currentClassConfig);
		    }
		}
		public boolean startClass (ClassConfiguration conf) {
		    currentClassConfig = conf;
		    return true;
		}
		public boolean startClasses() {
		    return true;
		}
		public boolean startIndexes() {
		    return false;
		}
	    };
	visit(resetVisitor);
	visit(indexUsageVisitor);
    }

    private void initUserMetaData(){
	// Every database and schema entry already in the metadata is wrapped in a configuration, and
	// each add fires a change event.
	Collection dbData = myGlobalData.getAllDatabaseMetaData();
	for(Iterator iter = dbData.iterator(); iter.hasNext(); ) {
	    DatabaseMetaData data = (DatabaseMetaData) iter.next();
	    addDatabaseConfiguration(new DatabaseConfiguration(getGlobalConfiguration(), data));
	}

	Collection schData = myGlobalData.getAllSchemaMetaData();
	for(Iterator iter = schData.iterator(); iter.hasNext(); ) {
	    DbOrSchemaMetaData data = (DbOrSchemaMetaData) iter.next();
	    addSchemaConfiguration(new SchemaConfiguration(getGlobalConfiguration(), data));
	}

	{// Initializing indexes of all classes
	    // Classes are copied out first so the loop does not run on the metadata's own iterator
	    // while addIndexConfiguration, through getClassConfiguration, may create class metadata.
	    List classes = new ArrayList();
	    for(Iterator iter = myGlobalData.getAllClassMetaData(); iter.hasNext(); ) {
		classes.add(iter.next());
	    }
	    for(Iterator iter = classes.iterator(); iter.hasNext(); ) {
		ClassMetaData currentClass = (ClassMetaData) iter.next();
		Collection idx = currentClass.getUsedIndexes();
		for(Iterator i1 = idx.iterator(); i1.hasNext(); ) {
		    IndexMetaData md = (IndexMetaData) i1.next();
		    // Index configurations are rebuilt from each class's used-index metadata and
		    // registered under their getName(), so an index used by several classes ends up with
		    // one map entry.
		    IndexConfiguration ic = new IndexConfiguration(this);
		    ic.setIndexMetaData(md);
		    addIndexConfiguration(ic);
		}
	    }

	}
    }

    public boolean isInterface(ClassOrInterface itm) throws IOException {
	if (DEBUG) System.out.println("ClassesPersistenceConfiguration.isInterface() " + itm);
	// Returns false rather than throwing when no hierarchy is set.
	return (classHierarchy == null) ? false : classHierarchy.isInterface(itm);
    }

    public void makeAllPersistenceCapable() {
	GlobalMetaData global = myGlobalData;
	// Changes the metadata directly, bypassing configurations, so no change event is fired here;
	// built-in classes are left untouched.
	for(Iterator iter = global.getAllClassMetaData(); iter.hasNext();) {
	    ClassMetaData element = (ClassMetaData) iter.next();
	    if (!element.isBuiltIn()) {
		element.setExtension(Boolean.TRUE);
	    }
	}
    }

    public boolean removeClassConfiguration(String cName) {
	// Removes only the map entry; no event is fired and index links are left as they are.
	return (className2Configuration.remove(cName) != null);
    }

    public boolean removeDatabaseConfiguration(String dbName) {
	// The change event is fired only when a configuration was actually removed.
	boolean result = (databaseName2Configuration.remove(dbName) != null);
	if (result) {
	    fireConfChanged(new ConfigurationChangeEvent(this, 0));
	}
	return result;
    }

    public synchronized boolean removeIndexConfiguration(String indexName) {
	boolean result = (indexName2Configuration.remove(indexName) != null);
	if (result) {
	    fireConfChanged(new ConfigurationChangeEvent(this, 0));
	}
	return result;
    }

    public boolean removeInterfaceConfiguration(String interfaceName) {
	return (interfaceName2Configuration.remove(interfaceName) != null);
    }

    public boolean removeSchemaConfiguration(String dbName) {
	boolean result = (schemaName2Configuration.remove(dbName) != null);
	if (result) {
	    fireConfChanged(new ConfigurationChangeEvent(this, 0));
	}
	return result;
    }

    public void setClassHierarchy(ClassHierarchy itm) {
	classHierarchy = itm;
    }

    public void setGlobalConfiguration(GlobalConfiguration gConf) {
	globalConf = gConf;
    }

    public void setMasterSchemaConfiguration(MasterSchemaConfiguration[] configurations) {
    }

    /**
     * Sections run in a fixed order, each only when its start method returns true; only classes,
     * interfaces, indexes and databases get a finished callback.
     */
    public void visit(ConfigurationVisitor visitor) {
	// The superclass part and the global configuration are always visited before any registry,
	// whatever the start methods return.
	super.visit(visitor);
	getGlobalConfiguration().visit(visitor);

	if (visitor.startClasses()) {
	    ClassConfiguration[] classes = getClassConfiguration();
	    for (int i = 0; i < classes.length; i++) {
		classes[i].visit(visitor);
	    }
	    visitor.finishedClasses();
	}

	if (visitor.startInterfaces()) {
	    InterfaceConfiguration[] interfaces = getInterfaceConfiguration();
	    for (int i = 0; i < interfaces.length; i++) {
		interfaces[i].visit(visitor);
	    }
	    visitor.finishedInterfaces();
	}

	if (visitor.startIndexes()) {
	    IndexConfiguration[] indexConf = getIndexConfiguration();
	    for (int n = 0; n < indexConf.length; ++n) {
		indexConf[n].visit(visitor);
	    }
	    visitor.finishedIndex();
	}

	if (visitor.startDatabases()) {
	    DatabaseConfiguration[] dbConf = getDatabaseConfiguration();
	    for (int i = 0; i < dbConf.length; i++) {
		dbConf[i].visit(visitor);
	    }
	    visitor.finishedDatabases();
	}

	if (visitor.startSchemata()) {
	    SchemaConfiguration[] schemaConf = getSchemaConfiguration();
	    for (int i = 0; i < schemaConf.length; i++) {
		schemaConf[i].visit(visitor);
	    }
	}

	if (visitor.startMasterSchemata()) {
	    MasterSchemaConfiguration[] masterSchemaConf = getMasterSchemaConfiguration();
	    for (int i = 0; i < masterSchemaConf.length; i++) {
		masterSchemaConf[i].visit(visitor);
	    }
	}

	if (visitor.startPackages()) {
	    PackageConfiguration[] packageConf = getPackageConfiguration();
	    for (int i = 0; i < packageConf.length; i++) {
		packageConf[i].visit(visitor);
	    }
	}
    }

    class EmbeddedFieldFilter extends PersistentFieldFilter {
	/**
	 * Accepts a persistent field only when its member configuration is marked embedded;
	 * getClassConfiguration creates a configuration for the field's class if none exists.
	 */
	public boolean include(AbstractField field) {
	    try {
		boolean result = super.include(field) &&
		    getClassConfiguration(field.getFullClassName()).getMemberConfiguration(field.getName()).getEmbedded();
		if (DEBUG) System.out.println("recurse " + field + "? " + result);
		return result;
	    } catch (IOException ex) {
		// The IOException is rethrown unchecked, carrying only its toString text, because include
		// cannot declare it.
		throw new RuntimeException(ex.toString());
	    }
	}
    }

    class IndexableFieldFilter extends PersistentFieldFilter {
	/**
	 * Rejects fields failing the persistent check first, so member configurations are looked up,
	 * and possibly created, only for persistent fields.
	 */
	public boolean include(AbstractField field) {
	    try {
		if (!super.include(field)) {
		    return false;
		}

		MemberConfiguration memConf =
		    getClassConfiguration(field.getFullClassName()).getMemberConfiguration(field.getName());
		// Indexable means persistent and neither serialized nor embedded.
		return !memConf.getSerialized() && !memConf.getEmbedded();
	    } catch (IOException ex) {
		throw new RuntimeException(ex.toString());
	    }
	}
    }

    /**
     * Unqualified wrapper names, read only by getCollectionItemTypeNames; being static, it is
     * filled at class initialization, before any instance method can read it.
     */
    private final static String[] wrapperTypeNames = {
	"Byte",
	"Character",
	"Double",
	"Float",
	"Integer",
	"Long",
	"Short",
	"Boolean"
    };

}
