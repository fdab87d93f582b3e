/*
 * Collects the meta types of one schema in memory, checks them, and then writes them into that
 * Schema and links it. addMetaType files each type into a map for its kind, keyed by strings that
 * the getKey methods build, and a persistent class also gets its on-demand type and list
 * containers. The get methods look in these maps first, then ask the schema, and create a new type
 * if neither has one. registerMetaTypes opens a modification and adds every collected type, and
 * linkSchema then commits or aborts it. closeSchema drops the maps, so the lookup and registration
 * methods cannot be used after it.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.schema.ComplexIndexEntry;
import com.midaza.tools.schema.IndexDescription;
import com.midaza.tools.schema.IndexEntry;
import com.midaza.tools.schema.Inheritance;
import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.MetaBaseTypeList;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaClassList;
import com.midaza.tools.schema.MetaClassOrder;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaOnDemandList;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaPersistentClassList;
import com.midaza.tools.schema.MetaPersistentSystemClass;
import com.midaza.tools.schema.MetaTransientClass;
import com.midaza.tools.schema.MetaTransientClassList;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.MetaTypeRegistrationResultListener;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SchemaLinkException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class RegistrySchemaInformations {
  /**
   * Non-system MetaClass entries queued by addMetaType; resolve() hands them out and empties the
   * queue.
   */
  Vector unresolveds = new Vector();
  private Schema schema;
  private String schemaPath;
  /**
   * Types that the get methods found already stored in the schema rather than created here;
   * isMetaTypeContained counts them as contained.
   */
  private Vector registeredMetaTypes = new Vector();
  /**
   * Filled on first call of getReferencedSchemata and reused after that.
   */
  private Schema[] referencedSchemata;

  /**
   * Keyed by alias, since getKeyForMetaClass returns the alias unchanged; metaClassesByName holds
   * the same objects keyed by getClassName().
   */
  private HashMap metaClasses = new HashMap();
  private HashMap metaClassesByName = new HashMap();

  /**
   * System classes are kept apart from metaClasses and get none of the duplicate checks.
   */
  private HashMap metaSystemClasses = new HashMap();
  private HashMap metaOnDemands = new HashMap();
  private HashMap metaClassLists = new HashMap();
  private HashMap metaOnDemandLists = new HashMap();
  private HashMap metaBaseTypeLists = new HashMap();
  private HashMap metaBaseTypes = new HashMap();
  
  RegistrySchemaInformations(Schema schema, String schemaPath) {
    this.schema = schema;
    this.schemaPath = schemaPath;
  }
  /**
   * The system-class test comes first because a MetaPersistentSystemClass is cast to MetaClass, so
   * it would otherwise fall into the MetaClass branch. A MetaClass is rejected if its class name
   * is already registered as a class name, if its class name is already used as an alias, or if
   * its alias is already taken. For example, a class with alias "P" and name "a.Person" fails once
   * another class has name "a.Person".
   */
  public synchronized void addMetaType(MetaType mt) throws SchemaException {
    if (mt instanceof MetaPersistentSystemClass) {
      metaSystemClasses.put(getKey((MetaClass)mt), mt);
    } else if (mt instanceof MetaClass) {
      MetaClass mc = (MetaClass)mt;
      String className = mc.getClassName();
      if (metaClassesByName.containsKey(className)) {
        MetaClass conflictMetaClass = (MetaClass)metaClassesByName.get(className);
        throw new SchemaException("Duplicate alias " + className + " defined for the classes " + mc.getAlias() + " and " + conflictMetaClass.getAlias() + " in schema " + getSchema().getCompleteName(), mc.getAlias(), null, null);
      } else if (metaClasses.containsKey(className)) {
        throw new SchemaException("Existing class name " + className + " used as alias for the class " + mc.getAlias() + " in schema " + getSchema().getCompleteName(), className, null, null);
      } else if (metaClasses.containsKey(getKey(mc))) {
        MetaClass conflictMetaClass = (MetaClass)metaClasses.get(getKey(mc));
        throw new SchemaException("Duplicate alias " + mc.getAlias() + " defined for the classes " + className + " and " + conflictMetaClass.getClassName() + " in schema " + getSchema().getCompleteName(), mc.getAlias(), null, null);
      }
      metaClassesByName.put(className, mt);
      metaClasses.put(getKey(mc), mt);
      unresolveds.addElement(mt);
    } else if (mt instanceof MetaOnDemand) {
      metaOnDemands.put(getKey((MetaOnDemand)mt), mt);
    } else if (mt instanceof MetaBaseType) {
      metaBaseTypes.put(getKey((MetaBaseType)mt), mt);
    }
    
    // The list kinds are tested in a separate chain, so this filing does not depend on the branch
    // taken above.
    if (mt instanceof MetaOnDemandList) {
      metaOnDemandLists.put(getKey((MetaOnDemandList)mt), mt);
    } else if (mt instanceof MetaClassList) {
      metaClassLists.put(getKey((MetaClassList)mt), mt);
    } else if (mt instanceof MetaBaseTypeList) {
      metaBaseTypeLists.put(getKey((MetaBaseTypeList)mt), mt);
    }

    // Each persistent class gets its MetaOnDemand, an on-demand list with list type 2, and a class
    // list with list type 2 and access method 2. These nested calls come back into addMetaType,
    // which works because synchronized locks are reentrant.
    if (mt instanceof MetaPersistentClass) {
      MetaPersistentClass mpc = (MetaPersistentClass)mt;
      MetaOnDemand mod = getNewMetaOnDemand(mpc);
      // getNewMetaOnDemand runs outside the try, so a failure there still propagates, while
      // failures of the two list registrations are dropped.
      try {
        getNewMetaOnDemandList(mod, 2);
        getNewMetaClassList(mpc, 2, 2);
      } catch (SchemaException e) {
        // co-containers for persistent classes are computed automatically
        // ignore it here !
      }
    }
  }
  
  /**
   * Checks that the entry's member name exists in indexedClass. For a complex entry with a
   * sub-entry, it finds the member of that name and unwraps a class list to its item type. It then
   * recurses into the member's MetaClass with the sub-entry, so "address.city" checks "city" in
   * the class of "address". Any other member type raises an exception naming that type.
   */
  private void checkIndexMember(IndexDescription indexDescription, MetaClass mc, MetaClass indexedClass, IndexEntry entry) throws SchemaException {
    Set memberNames = indexedClass.getAllMetaMemberNames();
    String memberName = entry.getMemberName();
    String indexName = indexDescription.getIndexName();
    if (!memberNames.contains(memberName)) {
      throw new SchemaException("Index '" + indexName + "' uses non-existing field of class '" + indexedClass.getAlias() + "': " + memberName, mc.getAlias(), null, indexName);
    }
    if (entry instanceof ComplexIndexEntry) {
      MetaClass complexPartClass = null;
      String complexPartClassName = null;
      ComplexIndexEntry complexEntry = (ComplexIndexEntry)entry;
      IndexEntry subEntry = complexEntry.getSubEntry(); 
      if (subEntry != null) {
        Set members = indexedClass.getAllMetaMembers();
        for (Iterator iter = members.iterator(); iter.hasNext(); ) {
          MetaMember member = (MetaMember)iter.next();
          MetaType memberType = member.getMemberType();
          if (!member.getMemberName().equals(memberName)) {
            continue;
          }
          if (memberType instanceof MetaClassList) {
            memberType = ((MetaClassList)memberType).getMetaTypeOfListItems();
          }
          if (memberType instanceof MetaClass) {
            complexPartClass = (MetaClass)memberType;
            break;
          }
          if (memberType instanceof MetaOnDemand) {
            complexPartClassName = ((MetaOnDemand)memberType).getMetaPersistentClass().getClassName();
          } else {
            complexPartClassName = memberType.getLogicalTypeName();
          }
          throw new SchemaException("Index '" + indexName + "' uses the field '" + memberName + "." + subEntry.getMemberName() + "' of "
                                  + "non embedded "
                                  + "persistent class " + complexPartClassName + "'. "
                                  + "Indexed fields must be fields of the indexed class, fields of "
                                  + "an embedded "
                                  + "field of the indexed class or fields of a collection/array with "
                                  + "embedded" 
                                  + " elements", mc.getAlias(), null, indexName);
        }
        // Stays null when no member matched the name, and then the sub-entry is not checked.
        if (complexPartClass != null) {
          checkIndexMember(indexDescription, mc, complexPartClass, subEntry);
        }
      }
    }
  }

  /**
   * The index's class name must be mc itself or one of its base classes, and the index needs at
   * least one entry. Each entry is checked against the members of mc, not against the named class.
   */
  private void checkIndexMembers(IndexDescription indexDescription, MetaClass mc) throws SchemaException {
    String className = indexDescription.getClassName();
    if (!isClassOrSuperClass(mc, className)) {
      String indexName = indexDescription.getIndexName();
      throw new SchemaException("Index '" + indexName + "' uses non-existing class '" + className + "'", mc.getAlias(), null, indexName);
    }
    Enumeration entries = indexDescription.getIndexEntries();
    if (!entries.hasMoreElements()) {
      String indexName = indexDescription.getIndexName();
      throw new SchemaException("Index '" + indexName + "' does not have have any members", className, null, indexName);
    }
    while (entries.hasMoreElements()) {
      checkIndexMember(indexDescription, mc, mc, (IndexEntry)entries.nextElement());  
    }
  }

  /**
   * Only persistent classes in metaClasses have their indexes checked; system classes are skipped.
   */
  public void checkIndexes() throws SchemaException {
    for (Iterator iter = metaClasses.values().iterator(); iter.hasNext(); ) {
      MetaClass mc = (MetaClass)iter.next();
      if (mc instanceof MetaPersistentClass) {
        checkIndexes((MetaPersistentClass)mc);
      }
    }
  }
  
  private void checkIndexes(MetaPersistentClass mpc) throws SchemaException {
    Enumeration indexDescriptions = mpc.getIndexDescriptions();
    while (indexDescriptions.hasMoreElements()) {
      checkIndexMembers((IndexDescription)indexDescriptions.nextElement(), mpc);
    }
  }

  /**
   * The schema is closed only if it is still open. unresolveds and the cached referenced schemata
   * are kept, but every map is set to null.
   */
  public synchronized void closeSchema() throws SchemaException {
    if (schema.isOpen()) {
      schema.close();
    }
    registeredMetaTypes = null;
    metaClasses = null;
    metaClassesByName = null;
    metaSystemClasses = null;
    metaOnDemands = null;
    metaClassLists = null;
    metaOnDemandLists = null;
    metaBaseTypeLists = null;
    metaBaseTypes = null;
  }
  /**
   * Lists only the keys of the two class maps, as a diagnostic string.
   */
  String dump() {
    return "metaClasses: " + metaClasses.keySet().toString() + "\n" + "metaClassesByName: " + metaClassesByName.keySet().toString();
  }
  String getKey(MetaBaseType mbt) {
    return getKeyForMetaBaseType(mbt.getBaseTypeId());
  }
  String getKey(MetaBaseTypeList mbl) {
    return getKeyForMetaBaseTypeList((MetaBaseType)mbl.getMetaTypeOfListItems(), mbl.getMetaListType());
  }
  String getKey(MetaClass mc) {
    return getKeyForMetaClass(mc.getAlias());
  }
  String getKey(MetaClassList mcl) {
    return getKeyForMetaClassList((MetaClass)mcl.getMetaTypeOfListItems(), mcl.getMetaListType(), mcl.getItemAccessMethod());
  }
  String getKey(MetaOnDemand mod) {
    return getKeyForMetaOnDemand(mod.getMetaPersistentClass());
  }
  String getKey(MetaOnDemandList mol) {
    return getKeyForMetaOnDemandList((MetaOnDemand)mol.getMetaTypeOfListItems(), mol.getMetaListType());
  }
  /**
   * The key for a base type is its decimal id, so id 7 gives "7".
   */
  String getKeyForMetaBaseType(int mbt) {
    return new Integer(mbt).toString();
  }
  /**
   * Parts are joined by single spaces: base type id 7 with list type 1 gives "7 1".
   */
  String getKeyForMetaBaseTypeList(MetaBaseType mbt, int lt) {
    return "" + getKey(mbt) + " " + getKeyForMetaListType(lt);
  }
  String getKeyForMetaClass(String alias) {
    return alias;
  }
  /**
   * Alias "Person" with list type 2 and access method 2 gives "Person 2 2".
   */
  String getKeyForMetaClassList(MetaClass mc, int lt, int at) {
    return "" + getKey(mc) + " " + getKeyForMetaListType(lt) + " " + at;
  }
  String getKeyForMetaListType(int lt) {
    return new Integer(lt).toString();
  }
  /**
   * An on-demand key is the alias of its persistent class; it lives in its own map, so it does not
   * clash with the class key.
   */
  String getKeyForMetaOnDemand(MetaClass mpc) {
    return getKey(mpc);
  }
  String getKeyForMetaOnDemandList(MetaOnDemand mod, int lt) {
    return "" + getKey(mod) + " " + getKeyForMetaListType(lt);
  }
  /**
   * Returns the cached base type for the id, or creates and registers one on first request.
   */
  public synchronized MetaBaseType getMetaBaseType(int id) throws SchemaException {
    MetaBaseType mt = (MetaBaseType)metaBaseTypes.get(getKeyForMetaBaseType(id));
    if (mt == null) {
      mt = new MetaBaseType(id);
      addMetaType(mt);
    }
    return mt;
  }
  public synchronized MetaBaseTypeList getMetaBaseTypeList(MetaBaseType mbt, int lt) throws SchemaException {
    MetaBaseTypeList mbl = (MetaBaseTypeList)metaBaseTypeLists.get(getKeyForMetaBaseTypeList(mbt, lt));
    if (mbl == null) {
      mbl = new MetaBaseTypeList(mbt, lt);
      addMetaType(mbl);
    }
    return mbl;
  }
  public synchronized MetaClass getMetaClass(String alias) {
    return (MetaClass)metaClasses.get(getKeyForMetaClass(alias));
  }
  /**
   * Tries the class name first and then treats the name as an alias.
   */
  synchronized MetaClass getMetaClassByName(String name) {
    MetaClass mc = (MetaClass)metaClassesByName.get(name);
    if (mc == null) {
      mc = getMetaClass(name);
    }
    return mc;
  }
  /**
   * If the map has no list, a class that was defined here rather than found in the schema gets a
   * new list. Otherwise the schema is asked for a list with the logical type name of a throwaway
   * probe container. The finally block creates a new list whenever the probe found nothing or
   * threw, so a schema lookup failure never reaches the caller.
   */
  public synchronized MetaClassList getMetaClassList(MetaPersistentClass mpc, int lt, int at) throws SchemaException {
    MetaClassList mcl = (MetaClassList)metaClassLists.get(getKeyForMetaClassList(mpc, lt, at));
    if (mcl == null) {
      if (isMetaTypeContained(mpc) && !registeredMetaTypes.contains(mpc)) {
        mcl = getNewMetaClassList(mpc, lt, at);
      } else {
        try {
          MetaPersistentClassList probeContainer = new MetaPersistentClassList(mpc, lt, at);
          mcl = (MetaClassList)schema.getMetaType(probeContainer.getLogicalTypeName());
          if (mcl != null) {
            registeredMetaTypes.addElement(mcl);
          }
        } catch (SchemaException e) {
          // do nothing: MetaPersistentClassList can be created later
        } finally {
          if (mcl == null) {
            mcl = getNewMetaClassList(mpc, lt, at);
          }
        }
      }
    }
    return mcl;
  }
  /**
   * Same lookup-then-create flow as the persistent variant. Here at is used only in the map key;
   * the probe and any new list are built from the class and list type alone. A schema lookup
   * failure is printed to standard error.
   */
  public synchronized MetaClassList getMetaClassList(MetaTransientClass mpc, int lt, int at) throws SchemaException {
    MetaClassList mcl = (MetaClassList)metaClassLists.get(getKeyForMetaClassList(mpc, lt, at));
    if (mcl == null) {
      if (isMetaTypeContained(mpc) && !registeredMetaTypes.contains(mpc)) {
        mcl = getNewTransMetaClassList(mpc, lt);
      } else {
        try {
          MetaTransientClassList probeContainer = new MetaTransientClassList(mpc, lt);
          mcl = (MetaClassList)schema.getMetaType(probeContainer.getLogicalTypeName());
          if (mcl != null) {
            registeredMetaTypes.addElement(mcl);
          }
        } catch (SchemaException e) {
          // MetaTransientClassList can be created later
          e.printStackTrace(System.err);
        } finally {
          if (mcl == null) {
            mcl = getNewTransMetaClassList(mpc, lt);
          }
        }
      }
    }
    return mcl;
  }
  /**
   * The iterator is live on the map, so it must not be used while types are still being added.
   */
  public synchronized Iterator getMetaClasses() {
    return metaClasses.values().iterator();
  }
  /**
   * Same three-step flow: the local map, then the schema by the probe's logical type name, then a
   * new on-demand type.
   */
  public synchronized MetaOnDemand getMetaOnDemand(MetaPersistentClass mpc) throws SchemaException {
    MetaOnDemand mod = (MetaOnDemand)metaOnDemands.get(getKeyForMetaOnDemand(mpc));
    if (mod == null) {
      if (isMetaTypeContained(mpc) && !registeredMetaTypes.contains(mpc)) {
        mod = getNewMetaOnDemand(mpc);
      } else {
        try {
          MetaOnDemand probeDemand = new MetaOnDemand(mpc);
          mod = (MetaOnDemand)schema.getMetaType(probeDemand.getLogicalTypeName());
          if (mod != null) {
            registeredMetaTypes.addElement(mod);
          }
        } catch (SchemaException e) {
          // do nothing: MetaOnDemand can be created later
        } finally {
          if (mod == null) {
            mod = getNewMetaOnDemand(mpc);
          }
        }
      }
    }
    return mod;
  }
  /**
   * Same three-step flow for on-demand lists, keyed by the on-demand type and the list type.
   */
  public synchronized MetaOnDemandList getMetaOnDemandList(MetaOnDemand mod, int lt) throws SchemaException {
    MetaOnDemandList mol = (MetaOnDemandList)metaOnDemandLists.get(getKeyForMetaOnDemandList(mod, lt));
    if (mol == null) {
      if (isMetaTypeContained(mod) && !registeredMetaTypes.contains(mod)) {
        mol = getNewMetaOnDemandList(mod, lt);
      } else {
        try {
          MetaOnDemandList probeDemandList = new MetaOnDemandList(mod, lt);
          mol = (MetaOnDemandList)schema.getMetaType(probeDemandList.getLogicalTypeName());
          if (mol != null) {
            registeredMetaTypes.addElement(mol);
          }
        } catch (SchemaException e) {
          // do nothing: MetaOnDemandList can be created later
        } finally {
          if (mol == null) {
            mol = getNewMetaOnDemandList(mod, lt);
          }
        }
      }
    }
    return mol;
  }
  public synchronized MetaPersistentSystemClass getMetaPersistentSystemClass(String alias) {
    return (MetaPersistentSystemClass)metaSystemClasses.get(getKeyForMetaClass(alias));
  }
  public synchronized Iterator getMetaPersistentSystemClasses() {
    return metaSystemClasses.values().iterator();
  }
  /**
   * The getNew methods always create and register a new type. HashMap.put replaces any earlier
   * entry with the same key, so the newest object wins the lookup.
   */
  synchronized MetaClassList getNewMetaClassList(MetaPersistentClass mpc, int lt, int at) throws SchemaException {
    MetaPersistentClassList mcl = new MetaPersistentClassList(mpc, lt, at);
    addMetaType(mcl);
    return mcl;
  }
  public synchronized MetaOnDemand getNewMetaOnDemand(MetaPersistentClass mpc) throws SchemaException {
    MetaOnDemand mod = new MetaOnDemand(mpc);
    addMetaType(mod);
    return mod;
  }
  synchronized MetaOnDemandList getNewMetaOnDemandList(MetaOnDemand mod, int lt) throws SchemaException {
    MetaOnDemandList mol = new MetaOnDemandList(mod, lt);
    addMetaType(mol);
    return mol;
  }
  synchronized MetaClassList getNewTransMetaClassList(MetaTransientClass mpc, int lt) throws SchemaException {
    MetaTransientClassList mcl = new MetaTransientClassList(mpc, lt);
    addMetaType(mcl);
    return mcl;
  }
  /**
   * Not synchronized; two threads arriving together may both fetch the array before one of them is
   * cached.
   */
  public Schema[] getReferencedSchemata() {
    if (referencedSchemata == null) {
      referencedSchemata = schema.getReferencedSchemata();
    }
    return referencedSchemata;
  }
  public Schema getSchema() {
    return schema;
  }
  public String getSchemaPath() {
    return schemaPath;
  }
  /**
   * Walks the base-class chain recursively and returns false once a class has no inheritance info.
   */
  private boolean isClassOrSuperClass(MetaClass mc, String className) {
    boolean result = false;
    if (mc == null) {
      result = false;
    } else if (mc.getClassName().equals(className)) {
      result = true;
    } else {
      Inheritance inheritance = mc.getBaseClassInfo();
      if (inheritance == null) {
        result = false;
      } else {
        result = isClassOrSuperClass(inheritance.getMetaClass(), className);
      }
    }
    return result;
  }
  /**
   * Compares by identity (==) after looking up the type's own key. An equal but different object
   * stored under the same key counts as not contained, and types of no listed kind give false.
   */
  public synchronized boolean isMetaTypeContained(MetaType mt) {
    if (registeredMetaTypes.contains(mt)) {
      return true;
    } else if (mt instanceof MetaPersistentSystemClass) {
      if (metaSystemClasses.get(getKey((MetaClass)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaClass) {
      if (metaClasses.get(getKey((MetaClass)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaOnDemand) {
      if (metaOnDemands.get(getKey((MetaOnDemand)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaBaseType) {
      if (metaBaseTypes.get(getKey((MetaBaseType)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaOnDemandList) {
      if (metaOnDemandLists.get(getKey((MetaOnDemandList)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaClassList) {
      if (metaClassLists.get(getKey((MetaClassList)mt)) == mt) {
        return true;
      }
      return false;
    } else if (mt instanceof MetaBaseTypeList) {
      if (metaBaseTypeLists.get(getKey((MetaBaseTypeList)mt)) == mt) {
        return true;
      }
      return false;
    }
    return false;
  }
  /**
   * After a successful link, the interaction decides between endModify and abortModify. A
   * SchemaLinkException is reported as one error plus one info line per description, and the
   * modification is aborted if still active. Other SchemaExceptions propagate.
   */
  public synchronized void linkSchema(LateRegistrationInteraction interaction) throws SchemaException {
    try {
      schema.link();
      boolean acceptChanges = interaction.wantCommitModification(getSchema().getName()); 
      if (acceptChanges) {
        schema.endModify();
      } else {
        schema.abortModify();
      }
    } catch (SchemaLinkException e) {
      interaction.error("Can not link schema because of: " + e.getMessage());
      for (Enumeration enumeration = e.getErrorDescriptions(); enumeration.hasMoreElements(); ) {
        Object description = enumeration.nextElement();
        interaction.info(description.toString());
      }
      if (schema.isModifyActive()) {
        schema.abortModify();
      }
    }
  }
  /**
   * The listener is attached only while linking, and finally removes it even when linking throws.
   */
  public synchronized void linkSchema(MetaTypeRegistrationResultListener listener, LateRegistrationInteraction interaction) throws SchemaException {
    schema.addMetaTypeRegistrationResultListener(listener);
    try {
      linkSchema(interaction);
    } finally {
      schema.removeMetaTypeRegistrationResultListener(listener);
    }
  }
  private void register(Iterator iter) throws SchemaException {
    for (; iter.hasNext(); ) {
      MetaType mt = (MetaType)iter.next();
      schema.addMetaType(mt);
    }
  }
  /**
   * Opens the schema modification that linkSchema later ends or aborts, so linkSchema is meant to
   * follow. System classes go first, then classes in the order MetaClassOrder gives, then base
   * types, on-demand types, class lists, base type lists and on-demand lists. A cycle of embedded
   * fields is turned into a SchemaException that names the class causing it.
   */
  public synchronized void registerMetaTypes() throws SchemaException {
    schema.beginModify();
    register(metaSystemClasses.values().iterator());
    try {
      MetaClassOrder classOrder = new MetaClassOrder(metaClasses.values().iterator());
      Iterator iter = classOrder.getInOrder();
      register(iter);
    } catch (MetaClassOrder.CycleException e) {
      String cycleAlias = e.getCausingMetaClass().getAlias();
      throw new SchemaException("Detected a cycle of embedded fields through class ' " + cycleAlias + "'.", cycleAlias, null, null);
    }
    register(metaBaseTypes.values().iterator());
    register(metaOnDemands.values().iterator());
    register(metaClassLists.values().iterator());
    register(metaBaseTypeLists.values().iterator());
    register(metaOnDemandLists.values().iterator());
  }
  /**
   * Each queued class is returned once, because the queue is emptied after being copied.
   */
  public final synchronized MetaClass[] resolve() {
    MetaClass[] metaClasses = new MetaClass[unresolveds.size()];
    unresolveds.copyInto(metaClasses);
    unresolveds.removeAllElements();
    return metaClasses;
  }
  /**
   * Keeps the elements of c1 that c2 does not contain, in c1's iteration order. Duplicates in c1
   * are kept, and membership uses c2's own contains.
   */
  static List setminus(Collection c1, Collection c2) {
    List c = new ArrayList();
    for (Iterator iter = c1.iterator(); iter.hasNext(); ) {
      Object o = iter.next();
      if (!c2.contains(o)) {
        c.add(o);
      }
    }
    return c;
  }
}
