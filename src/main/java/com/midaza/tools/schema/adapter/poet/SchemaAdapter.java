/*
 * Bridges a Schema object to a native schema reached through static SchemaMethods calls, keyed by
 * the handle that THIS() holds. open() and create() set that handle before loadApplicationClasses
 * runs. close() sets it back to 0, and createTarget() treats 0 as having no native schema. Types
 * found by lookup or enumeration are wrapped through MetaTypeAdapterFactory, and callers receive
 * each adapter's target object. Base type adapters are cached per instance in usedMetaBaseTypes,
 * and each distinct base type id gets one adapter.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.MetaTypeRegistrationResult;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SchemaLinkException;
import com.midaza.tools.schema.lib.SchemaMethods;
import com.midaza.tools.schema.peer.MetaTypePeer;
import com.midaza.tools.schema.peer.SchemaPeer;

import java.util.Vector;

class SchemaAdapter extends Adapter implements SchemaPeer {

   public static final boolean DEBUG = false;

   // cache of base type adapters, looked up by base type id
   Vector usedMetaBaseTypes = new Vector(50, 10);

   /**
    * Default space name passed with every class alias registration; setSpaceName changes it only
    * for aliases registered afterwards.
    */
   String schemaSpaceName = "PtJava";

   SchemaAdapter() {
      super();
   }

   SchemaAdapter(int THIS) {
      super(THIS);
   }

   public SchemaAdapter(Schema tgt) {
      super(tgt);
   }

   /**
    * Casts the inherited target field; it returns null until a target has been set or built by
    * createTarget().
    */
   private final Schema TARGET() {
      return (Schema)target;
   }

   public void abortModify() throws SchemaException {
      SchemaMethods.abortModify(THIS());
   }

   // Base types are not registered at the native schema; all other types are
   // added there after their alias, weak flag and inheritance have been set up.
   public final synchronized MetaTypeRegistrationResult addMetaType(MetaTypePeer tgtPeer) throws SchemaException {
      int resultCode;
      int chgDsc;
      if (tgtPeer instanceof MetaBaseTypeAdapter) {
         chgDsc = 0;
         resultCode = 1;
      }
      else {
         // For class types, inheritance must be built before the alias is registered, and both
         // happen before addType, so the native side sees a complete class.
         if (tgtPeer instanceof MetaClassAdapter) {
            ((MetaClassAdapter)tgtPeer).buildUpInheritance();
            registerClassAlias((MetaClassAdapter)tgtPeer);
         }
         boolean needPersistentBaseClass = false;
         if (tgtPeer instanceof MetaPersistentClassAdapter) {
            needPersistentBaseClass = ((MetaPersistentClassAdapter)tgtPeer).getNeedPersistentBaseClass();
            registerClassWeak((MetaPersistentClassAdapter)tgtPeer);
         }
         // Both values stay at -1 unless the peer is a persistent system class, which supplies its
         // own id and version.
         int classId = -1, classVer = -1;
         if (tgtPeer instanceof MetaPersistentSystemClassAdapter) {
            classId = ((MetaPersistentSystemClassAdapter)tgtPeer).getClassId();
            classVer = ((MetaPersistentSystemClassAdapter)tgtPeer).getClassVersion();
         }
         int retCode = SchemaMethods.addType(THIS(), ((MetaTypeAdapter)tgtPeer).THIS(), needPersistentBaseClass,
               classId, classVer);
         // addType returns one packed result; both fields must be read before releaseAddTypeResult
         // frees it.
         chgDsc = SchemaMethods.getChangeDescriptionFromAddTypeResult(retCode);
         resultCode = SchemaMethods.getResultCodeFromAddTypeResult(retCode);
         SchemaMethods.releaseAddTypeResult(retCode);
      }
      return new MetaTypeRegistrationResultAdapter(resultCode, chgDsc);
   }

   public void beginModify() throws SchemaException {
      SchemaMethods.beginModify(THIS());
   }

   public final void close() throws SchemaException {
      SchemaMethods.close(THIS());
      // Zeroes the handle so later calls see no open schema.
      THIS(0);
   }

   public final void create(boolean overwrite) throws SchemaException {
      // The handle must be stored before loadApplicationClasses runs, because that call reads
      // THIS().
      THIS(createSchema(TARGET().getHost(), TARGET().getName(), TARGET().getOpenMode(), overwrite, TARGET().getConfigFileName()));
      loadApplicationClasses();
   }

   public final void createDatabase(String path, int nSegments, boolean overwrite) throws SchemaException {
      SchemaMethods.createDatabase(THIS(), path, nSegments, overwrite);
   }

   int createSchema(String hostName, String schemaName, int openMode, boolean overwrite, String persistentDatabaseName) throws SchemaException {
      return SchemaMethods.create(hostName, schemaName, openMode, overwrite, persistentDatabaseName);
   }

   void createTarget() {
      // A target is built only when none exists and the handle is non-zero; the factory's accessor
      // then initialises it.
      if (TARGET() == null) {
         if (THIS() != 0) {
            target = getFactory().reverseFactory().createSchema(this);
            getFactory().accessor().init(TARGET());
         }
      }
   }

   public void destroyPeer() {
   }

   public void endModify() throws SchemaException {
      try {
         SchemaMethods.endModify(THIS());
      }
      catch (SchemaException e) {
         // collect all link errors reported by the native schema
         Vector vector = new Vector(5, 5);
         int errDsc;
         int idx = 0;
         while ((errDsc = SchemaMethods.getLinkError(THIS(), idx)) != 0) {
            vector.addElement(getLinkErrorDescription(errDsc));
            ++idx;
         }
         throw new SchemaLinkException(e.getMessage(), vector);
      }
   }

   public final String getHost() {
      return SchemaMethods.getHost(THIS());
   }

   /**
    * The checks run in a fixed order (member, on-demand, list, inheritance, index), and the first
    * that matches decides the description type. A code that matches none becomes an
    * UnknownLinkErrorDsc carrying only the message string.
    */
   private final LinkErrorDsc getLinkErrorDescription(int errDescr) {
      String errString = SchemaMethods.getErrorStringFromLinkError(errDescr);
      if (SchemaMethods.isMemberLinkError(errDescr)) {
         // The failed type is cast to MetaClassAdapter because member errors are assumed to belong
         // to class types.
         MetaTypeAdapter owner = MetaTypeAdapterFactory.getMetaTypeAdapter(this, SchemaMethods.getFailedTypeFromLinkError(errDescr));
         MetaMemberAdapter member = MetaMemberAdapterFactory.getMetaMemberAdapter((MetaClassAdapter)owner, SchemaMethods.getFailedMemberFromLinkError(errDescr));
         return new MetaMemberLinkErrorDsc(errString, (MetaClassAdapter)owner, member);
      }
      if (SchemaMethods.isOnDemandLinkError(errDescr)) {
         MetaTypeAdapter od = MetaTypeAdapterFactory.getMetaTypeAdapter(this, SchemaMethods.getFailedTypeFromLinkError(errDescr));
         return new MetaOnDemandLinkErrorDsc(errString, (MetaOnDemandAdapter)od);
      }
      if (SchemaMethods.isListLinkError(errDescr)) {
         MetaTypeAdapter idmlist = MetaTypeAdapterFactory.getMetaTypeAdapter(this, SchemaMethods.getFailedTypeFromLinkError(errDescr));
         return new MetaListLinkErrorDsc(errString, (MetaListAdapter)idmlist);
      }
      if (SchemaMethods.isInheritanceLinkError(errDescr)) {
         MetaClassAdapter derived = (MetaClassAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, SchemaMethods.getFailedTypeFromLinkError(errDescr));
         // Inheritance and index errors report the missing base class or index by name rather than
         // as an adapter.
         String missingBaseClassName = SchemaMethods.getFailedBaseTypeNameFromLinkError(errDescr);
         return new InheritanceLinkErrorDsc(errString, derived, missingBaseClassName);
      }
      if (SchemaMethods.isIndexLinkError(errDescr)) {
         MetaPersistentClassAdapter owningIndex = (MetaPersistentClassAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, SchemaMethods.getFailedTypeFromLinkError(errDescr));
         String missingIndexName = SchemaMethods.getFailedIndexNameFromLinkError(errDescr);
         return new IndexLinkErrorDsc(errString, owningIndex, missingIndexName);
      }
      return new UnknownLinkErrorDsc(errString);
   }

   /**
    * A linear search over the cache finds an existing adapter for this id, so repeated calls with
    * the same id return the same instance. On a miss a new adapter is created, its target is built
    * against this schema, and it is appended to the cache.
    */
   final MetaBaseTypeAdapter getMetaBaseTypeAdapter(int tid) {
      for (int i = 0; i < usedMetaBaseTypes.size(); ++i) {
         MetaBaseTypeAdapter current = (MetaBaseTypeAdapter)usedMetaBaseTypes.elementAt(i);
         if (current.getBaseTypeId() == tid)
            return current;
      }
      MetaBaseTypeAdapter newMetaBaseTypeAdapter = new MetaBaseTypeAdapter(tid);
      newMetaBaseTypeAdapter.createTarget(this);
      usedMetaBaseTypes.addElement(newMetaBaseTypeAdapter);
      return newMetaBaseTypeAdapter;
   }

   /**
    * Returns null when the native lookup throws for this id and version, instead of passing the
    * exception on.
    */
   public final MetaPersistentClass getMetaPersistentClass(int tid, int version) throws SchemaException {
      int classTypeId = 0;
      try {
         classTypeId = SchemaMethods.getTypeById(THIS(), tid, version);
      }
      catch (SchemaException e) {
         // if tid and version not found
         return null;
      }
      MetaTypeAdapter mpca = MetaTypeAdapterFactory.getMetaTypeAdapter(this, classTypeId);
      return (MetaPersistentClass)mpca.target;
   }

   /**
    * Returns null when no type has the given name, because the lookup exception is caught here.
    */
   public final MetaType getMetaType(String nm) throws SchemaException {
      int classTypeId = 0;
      try {
         classTypeId = SchemaMethods.getTypeByName(THIS(), nm);
      }
      catch (SchemaException e) {
         // if nm not found
         return null;
      }
      MetaTypeAdapter mtpAdptr = MetaTypeAdapterFactory.getMetaTypeAdapter(this, classTypeId);
      return (MetaType)mtpAdptr.target;
   }

   /**
    * Collects types from seven native enumerations in a fixed order: persistent classes, transient
    * classes, on-demand types, persistent class lists, transient class lists, on-demand lists and
    * type lists. Each loop advances its index until the native call returns 0 or throws. A
    * SchemaException ends only that enumeration; the following ones still run, so the result may
    * be partial.
    */
   public final Vector getMetaTypes() throws SchemaException {
      Vector vector = new Vector(10, 10);
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaPersistentClassAdapter pcAdptr;
         while ((curTypeId = SchemaMethods.getPersistentClass(THIS(), 0, idx)) != 0) {
            pcAdptr = (MetaPersistentClassAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            // result unused; called for its side effects
            pcAdptr.getClassName();
            vector.addElement((Object)pcAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
         // Only this first enumeration reports failures: messages containing "-2005" are dropped,
         // and any other failure is printed to standard error.
         if (e.getMessage().indexOf("-2005") < 0)
            System.err.println("SchemaAdapter.getMetaTypes() caught: " + e.toString());
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter mtpAdptr;
         while ((curTypeId = SchemaMethods.getTransientClass(THIS(), 0, idx)) != 0) {
            mtpAdptr = (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)mtpAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter mtpAdptr;
         while ((curTypeId = SchemaMethods.getOnDemand(THIS(), 0, idx)) != 0) {
            mtpAdptr = (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)mtpAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter pcAdptr;
         while ((curTypeId = SchemaMethods.getPersistentClassList(THIS(), 0, idx)) != 0) {
            pcAdptr = MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)pcAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter mtpAdptr;
         while ((curTypeId = SchemaMethods.getTransientClassList(THIS(), 0, idx)) != 0) {
            mtpAdptr = (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)mtpAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter mtpAdptr;
         while ((curTypeId = SchemaMethods.getOnDemandList(THIS(), 0, idx)) != 0) {
            mtpAdptr = (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)mtpAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      try {
         int idx = 0;
         int curTypeId = 0;
         MetaTypeAdapter mtpAdptr;
         while ((curTypeId = SchemaMethods.getTypeList(THIS(), 0, idx)) != 0) {
            mtpAdptr = (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(this, curTypeId);
            vector.addElement((Object)mtpAdptr.target);
            ++idx;
         }
      }
      catch (SchemaException e) {
      }
      return vector;
   }

   public final String getName() {
      return SchemaMethods.getName(THIS());
   }

   public final int getOpenMode() {
      return SchemaMethods.getOpenMode(THIS());
   }

   final int getPtTypeMgr() {
      return SchemaMethods.getTypeManager(THIS());
   }

   public final Schema getSchema() {
      return TARGET();
   }

   public final void loadApplicationClasses() throws SchemaException {
      SchemaMethods.loadApplicationClasses(THIS());
   }

   public final void open() throws SchemaException {
      THIS(openSchema(TARGET().getHost(), TARGET().getName(), TARGET().getOpenMode(), TARGET().getConfigFileName()));
      loadApplicationClasses();
   }

   int openSchema(String hostName, String schemaName, int openMode, String configFileName) throws SchemaException {
      return SchemaMethods.open(hostName, schemaName, openMode, configFileName);
   }

   /**
    * An alias is registered only when it is neither null nor empty, and it is tagged with the
    * current schemaSpaceName.
    */
   private final void registerClassAlias(MetaClassAdapter mca) throws SchemaException {
      mca.getAlias();
      if (mca.getAlias() != null && !mca.getAlias().equals(""))
         SchemaMethods.setClassAlias(THIS(), mca.getClassName(), mca.getAlias(), schemaSpaceName);
   }

   private final void registerClassWeak(MetaPersistentClassAdapter mca) throws SchemaException {
      // The weak flag is always sent, including when hasWeak() is false, so the native setting
      // follows the peer.
      SchemaMethods.setClassWeak(THIS(), mca.getClassName(), mca.hasWeak());
   }

   public void setSpaceName(String name) {
      schemaSpaceName = name;
   }

   public final String updateDatabase(String dbName, boolean overwrite) throws SchemaException {
      // Uses the host from the Schema target, not from the native handle, together with the given
      // database name.
      return SchemaMethods.updateDatabase(THIS(), TARGET().getHost(), dbName, overwrite);
   }
}
