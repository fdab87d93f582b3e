/*
 * Turns the runtime class metadata held in a GlobalMetaData into schema meta types: classes, their
 * base classes and interfaces, their members, and their index descriptions. createClass asks the
 * RegistrationAdapter for a new MetaClass and registers it through addMetaType; for persistent
 * classes it then attaches one IndexDescription per used index. addInheritanceInformations and
 * addMembers fill in a registered class afterwards, and buildSystemClasses runs all three steps in
 * that order over the built-in classes. The getPoetType overloads resolve each field's type into a
 * base type, an embedded class, an on-demand reference or a list, and maps become lists of
 * generated map-entry classes. Meta class lookups try the schema first, then the system classes,
 * then the adapter.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.tools.schema.BaseTypeId;
import com.midaza.tools.schema.BaseTypeIndexEntry;
import com.midaza.tools.schema.ComplexIndexEntry;
import com.midaza.tools.schema.FulltextIndexDescription;
import com.midaza.tools.schema.FulltextIndexEntry;
import com.midaza.tools.schema.FulltextIndexExtractorDescription;
import com.midaza.tools.schema.FulltextIndexServiceDescription;
import com.midaza.tools.schema.GenericFulltextIndexExtractorDescription;
import com.midaza.tools.schema.IndexDescription;
import com.midaza.tools.schema.IndexEntry;
import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.MetaBaseTypeMember;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaContainer;
import com.midaza.tools.schema.MetaContainerMember;
import com.midaza.tools.schema.MetaList;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaOnDemandMember;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaPersistentClassMember;
import com.midaza.tools.schema.MetaPersistentSystemClass;
import com.midaza.tools.schema.MetaTransientClass;
import com.midaza.tools.schema.MetaTransientClassMember;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Reads from the global metadata and uses the adapter to create new classes, build lists, find
 * classes it cannot locate itself and report warnings.
 */
class SchemaInfoFromMetaData extends RegistrySchemaInformations {
    private GlobalMetaData myGlobalData;
    private RegistrationAdapter myMetaClassCreator;

    /**
     * Read once, when the class loads, from the system property; when it is true, a transient
     * class deriving from a persistent one produces a warning through the adapter instead of a
     * SchemaException.
     */
    private static boolean  forceTransientDerivedFromPersistent = Boolean.getBoolean("poet.forceTransientDerivedFromPersistent");

    private static final boolean DEBUG = false;
    public SchemaInfoFromMetaData(Schema sch, String packageName, GlobalMetaData globalData, RegistrationAdapter metaClassCreator) {
        super(sch,packageName);
        myGlobalData = globalData;
        myMetaClassCreator = metaClassCreator;
    }


    /**
     * Chooses the description subtype. A fulltext index gets a FulltextIndexDescription with its
     * service and extractor descriptions set, and any other index gets a plain IndexDescription;
     * createIndexDescription fills in the common settings afterwards.
     */
    private IndexDescription _createIndexDescription(IndexMetaData indexMetaData) {
        if (indexMetaData.getFulltext()) {
              FulltextIndexDescription indexDescription  = new FulltextIndexDescription();
              indexDescription.setFulltextIndexServiceDescription( getServiceDescription(indexMetaData));
              indexDescription.setFulltextIndexExtractorDescription(getExtractorDescription(indexMetaData));
              return indexDescription;
        }
        IndexDescription indexDescription  = new IndexDescription();
        return indexDescription;

    }



    /**
     * Add indexes to the meta type.
     */
    private void addIndexes(ClassMetaData cmd, MetaPersistentClass meta) throws SchemaException {
        // Unchecked cast of the used indexes; each one becomes one description, added in the
        // collection's iteration order.
        for (IndexMetaData indexMD : (Collection<IndexMetaData>) cmd.getUsedIndexes()) {
            meta.addIndexDescription(createIndexDescription(cmd, indexMD));
        }
    }

    /**
     * Add inheritance information to the meta class specified.
     */
    final void addInheritanceInformations(MetaClass meta) throws SchemaException {
        // getData throws when the class has no built-in or merged metadata, so inheritance is only
        // recorded for classes the global metadata knows.
        ClassMetaData cmd = getData(meta);

        ClassMetaData baseCls = cmd.getBaseClass();
        // A base class of java.lang.Object is not recorded, so such classes get no base class in
        // the schema.
        if (baseCls != null && !baseCls.isJavaLangObject()) {
            try {
                // A class already registered under the base class's name wins over a full lookup
                // through getMetaClass(ClassMetaData).
                MetaClass baseClass = getMostRecentMetaClass(baseCls);
                checkInheritance(meta, baseClass);
                meta.setBaseClass(baseClass, true);
            } catch (SchemaException ex) {
                ex.printStackTrace();
                // The message is rebuilt to name both classes; the class, field, index and
                // error-code details of the caught exception are not passed on.
                throw new SchemaException("Cannot add super class '" + baseCls.getName() + "' of '" + meta.getClassName() + "': " + ex.getMessage());
            }
        }

        ClassMetaData[] intfcs = cmd.getInterfaces();

        if (intfcs != null) {
            for (int i = 0; i < intfcs.length; i++) {
                try {
                    // An interface is only added when its registered metadata is the same object
                    // as itself; any other interface is skipped without an error.
                    if (intfcs[i].getRegisteredClassMetaData() == intfcs[i]) {
                        MetaClass interfaceClass = getMetaClass(intfcs[i]);
                        checkInheritance(meta, interfaceClass);
                        meta.addInterface(interfaceClass, true);
                    }
                } catch (SchemaException ex) {
                    throw new SchemaException("Cannot add interface '" + intfcs[i].getName() + "' of '" + meta.getClassName() + "': " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Add a record field to the meta structure specified.
     */
    private final void addMember(MetaClass meta, FieldMetaData fmd) throws SchemaException {
        // Serialized fields skip type resolution and become two members: a blob and a list of
        // references.
        if (fmd.getSerialized()) {
                addSerializedMember(meta, fmd);
                return;
        }

        String memberName = fmd.getName();

        MetaType poet_type = getPoetType(fmd);
        // getMetaMember throws a RuntimeException for any meta type kind it does not recognize.
        MetaMember meta_member = getMetaMember(poet_type, memberName);

        if (meta_member instanceof MetaOnDemandMember
                || meta_member instanceof MetaContainerMember) {
            // Only on-demand references and containers can be dependent, so getDepend is ignored
            // for other members; setDependent is called only when the flag is true, leaving the
            // member's default otherwise.
            boolean depend = fmd.getDepend();
            if (depend) {
                if (meta_member instanceof MetaOnDemandMember)
                     ((MetaOnDemandMember) meta_member).setDependent(depend);
                else
                     ((MetaContainerMember) meta_member).setDependent(depend);
            }
        }


        // A null-value setting of 0 means nullable. getPoetType and the collection and map
        // builders apply the same rule to getNullValue, getNullElement and getNullKey.
        if (fmd.getNullValue() == 0)
            meta_member.setInitWithNullValues(true);
        
        meta.addMetaMember(meta_member);
    }

    /**
     * Add all members to the persistent structures specified.
     */
    final void addMembers(MetaClass mc) throws SchemaException {
        // Throws a SchemaException when no usable metadata exists for the class.
        ClassMetaData cmd = getData(mc);

        // don't add members to interfaces
        if (cmd.isInterface())
            return;

        // The unsorted field array is used when the metadata supplies one, and the sorted array
        // otherwise; members are added in that array's order.
        FieldMetaData[] fields = cmd.getUnsortedFieldsMetaData();
        if (fields == null)
            fields = cmd.getFieldsMetaData();
        for (int i = 0; i < fields.length; i++) {
            addMember(mc, fields[i]);
        }
    }
    
    /**
     * For a field named data this adds a blob member serialized_data and a list member
     * serialized_refs_data. The list holds on-demand references to the java.lang.Object type, with
     * the list bounds 2 and 2 that collections also use, and takes the field's dependent flag.
     */
    private final void addSerializedMember(MetaClass meta, FieldMetaData fmd) throws SchemaException {

        String memberName = fmd.getName();
        
        MetaBaseType blob = getMetaBaseType(BaseTypeId
                .getBaseTypeId("com.midaza.odmg.Blob", false));

        meta.addMetaMember(new MetaBaseTypeMember(blob, ("serialized_" + memberName)));
        
        MetaList lst = getMetaList((MetaOnDemand) getPoetType(myGlobalData.OBJECT, false),2,2);
        MetaContainerMember m = new MetaContainerMember(lst, ("serialized_refs_" + memberName));
        m.setDependent(fmd.getDepend());
        meta.addMetaMember(m);
    }
    
    /**
     * Build index entry from index member meta data.
     */
    private final IndexEntry buildIndexEntry(IndexMetaData indexMetaData, IndexMemberMetaData memberData) throws SchemaException {

        // Delegates to the path overload. The lexical-order flag becomes the internationalization
        // setting, and the fulltext flag comes from the member's own index metadata.
        return buildIndexEntry(memberData.getName(), (short)memberData.getSignificance(), memberData.getLexicalOrder(), 
                memberData.getDescending(),memberData.getIndexMetaData().getFulltext());
    }
    /**
     * Build complex index entry.
     */
    private final IndexEntry buildIndexEntry(String memberPath, short significance, boolean int_index, boolean descending, boolean fulltext) throws SchemaException {
        // a dotted member path becomes a chain of ComplexIndexEntry objects,
        // one per path segment, ending in an entry for the last member


        int firstSeparator = memberPath.indexOf('.');
        // The path is split at its first dot. For example, address.city gives a ComplexIndexEntry
        // named address that wraps a leaf named city, and a.b.c gives two nested complex entries.
        // Significance, ordering and the fulltext flag are passed down the chain and used only on
        // the leaf.
        if (firstSeparator > 0) {
            IndexEntry embeddedEntry = buildIndexEntry(memberPath.substring(firstSeparator + 1), significance,
                                int_index, descending, fulltext);
            IndexEntry result        = new ComplexIndexEntry(embeddedEntry);
            result.setMemberName(memberPath.substring(0, firstSeparator));
            return result;
        }

        // A leading dot at any level is rejected; for example, a..b recurses on .b and fails
        // there.
        if (firstSeparator == 0)
            throw new SchemaException("Member name '" + memberPath + "' must not start with dot.");
        // A fulltext leaf keeps only the member name; significance, internationalization and
        // direction are not set on it.
        if (fulltext) {
              IndexEntry result        = new FulltextIndexEntry();
              result.setMemberName(memberPath);
              return result;
        }
        BaseTypeIndexEntry result = new BaseTypeIndexEntry();
        result.setSignificance(significance);
        result.setInternationalization(int_index);
        result.setDescending(descending);
        result.setMemberName(memberPath);
        return result;
    }

    /**
     * Build all build in types.
     */
    final void buildSystemClasses() throws SchemaException {
            // First pass: creates a class for every built-in metadata entry that is registered in
            // the schema. Inheritance and members are added in later passes because a base class
            // or member type may come later in this iteration.
            Iterator systemClasses = myGlobalData.getAllClassMetaData();
            while (systemClasses.hasNext()) {
                ClassMetaData cmd = (ClassMetaData) systemClasses.next();
                if (!cmd.isBuiltIn()) continue;  
                if (cmd.isRegisteredInSchema()) createClass(cmd);
            }

            // Second pass: adds base classes and interfaces for every system class. This can only
            // run once all classes from the first pass exist.
            Iterator sunClasses = getMetaPersistentSystemClasses();
            while (sunClasses.hasNext()) 
                addInheritanceInformations((MetaPersistentSystemClass) sunClasses.next());

            // Third pass: adds members, using a new iterator after all inheritance has been set.
            Iterator sunClassesRo = getMetaPersistentSystemClasses();
            while (sunClassesRo.hasNext()) 
                addMembers((MetaClass) sunClassesRo.next());
    }


    /**
     * Only a transient class with a persistent base class or interface is checked; every other
     * combination passes.
     */
    private void checkInheritance(MetaClass clz, MetaClass baseClz) throws SchemaException {
        if (clz instanceof MetaTransientClass && baseClz instanceof MetaPersistentClass) {
            String msg = "The transient class/interface " + clz.getClassName() +
                         " must not be inherited from the persistent class/interface "
                 + baseClz.getClassName() + ". Please adjust the schema definition. " +
                 "For further questions please contact FastObjects technical support.";
            if (forceTransientDerivedFromPersistent)
                myMetaClassCreator.showWarning(msg);
            else
                throw new SchemaException(msg);
        }

    }

    /**
     * Create a class in meta structures.
     */
    final MetaClass createClass(ClassMetaData cmd) throws SchemaException {
        
        // The adapter may return null, in which case nothing is registered and null is returned to
        // the caller.
        MetaClass cls = myMetaClassCreator.createNewClass(cmd);
        if (cls != null) {
                try {
                    // A registration error is rethrown with the class alias prepended, keeping the
                    // class, field, index and error-code details. The stack trace is printed only
                    // when the ptjavac.debug.printStackTrace system property is true.
                    addMetaType(cls);

                } catch (SchemaException ex) {
                    if (Boolean.getBoolean("ptjavac.debug.printStackTrace"))
                        ex.printStackTrace();
                    throw new SchemaException("Class/Interface " + cls.getAlias() + ": " + ex.getMessage(), ex.getClassName(), ex.getFieldName(), ex.getIndexName(), ex.getErrorCode());
                }
                // Indexes are attached after registration, and only to persistent classes.
                if (cls instanceof MetaPersistentClass) 
                    addIndexes(cmd, (MetaPersistentClass) cls);
            
        }
        return cls;
    }

    /**
     * Takes the subtype from _createIndexDescription, then sets the index name, the owning class's
     * alias and the unique and explicit flags, then adds one entry per index member in array
     * order.
     */
    private IndexDescription createIndexDescription(ClassMetaData cmd, IndexMetaData indexMetaData) throws SchemaException {
        IndexDescription idesc = _createIndexDescription(indexMetaData);
        idesc.setIndexName(indexMetaData.getName());
        idesc.setClassName(cmd.getAlias());
        idesc.setUnique(indexMetaData.getUnique());
        idesc.setExplicit(indexMetaData.getExplicit());

        IndexMemberMetaData[] indexMemberMetaData = indexMetaData.getOrCreateIndexMemberMetaData();
        for (int i = 0; i < indexMemberMetaData.length; i++) {
            IndexEntry indexEntry = buildIndexEntry(indexMetaData, indexMemberMetaData[i]);
            idesc.addIndexEntry(indexEntry);
        }
        return idesc;
    }

    /**
     * Looks the class up by alias first, then by class name. The metadata is accepted only if it
     * is built in or merged with user options; otherwise the error names the alias.
     */
    private ClassMetaData getData(MetaClass meta) throws SchemaException {
        ClassMetaData cmd = myGlobalData.getClassMetaData(meta.getAlias());
        if (cmd == null) cmd = myGlobalData.getClassMetaData(meta.getClassName());

        if (cmd == null || !(cmd.isBuiltIn() || cmd.isMergedWithUserOptions())) {
            String className = meta.getAlias();
            throw new SchemaException("No persistence information found for class '"
                + className+ "'.", className, null, null);
        }
        return cmd;
    }


    /**
     * Builds the list type for arrays and embedded collections. Both bounds start at 2, and the
     * minimum drops to 1 when the enclosing class marks this field's slot as holding user-embedded
     * items.
     */
    private MetaType getEmbeddedCollectionPoetType(FieldMetaData fmd) throws SchemaException {
        int maxNumber = 2;
        int minNumber = 2;
        ClassMetaData enclosingCmd  = fmd.getEnclosingClassMetaData();

        if (enclosingCmd.slotIsItemsUserEmbedded(fmd.getFieldIndex())) {
              minNumber = 1;
        }

        TypeMetaData itemType = fmd.getItemType();
        // don't try to get MetaClass for TypeMetaData of simple types
        if (itemType != null && !itemType.isSimpleType()) {
            // Non-simple item types are replaced by the class metadata registered under the same
            // name. Simple types keep their TypeMetaData and resolve to base types in getPoetType.
            itemType = myGlobalData.getClassMetaData(itemType.getName());
            if (itemType == null) {
                String propertyName = fmd.getName();
                String className = fmd.getEnclosingClassMetaData().getName();
                throw new SchemaException("The class/interface "
                    + fmd.getItemType().getName() + " in itemType definition for " + propertyName + " is undefined.", className, propertyName, null);
            }
        }
        // a missing item type means java.lang.Object
        itemType=jloIfNull(myGlobalData,itemType);

        // check nested arrays
        if (itemType.isArray()) {
            String propertyName = fmd.getName();
            String className = fmd.getEnclosingClassMetaData().getName();
            throw new SchemaException("Type of field '" + fmd.getFullName() + "': " + "nested arrays/collections are not supported",className,propertyName,null);
        }

        MetaType mt = null;
        try {
            // Element nullability follows getNullElement, where 0 means nullable. A resolution
            // failure is rethrown naming the field and the item class.
            mt= getPoetType(itemType, fmd.getNullElement() == 0);
        } catch (SchemaException e) {
            String propertyName = fmd.getName();
            String className = fmd.getEnclosingClassMetaData().getName();
            String simpleType = "class " + itemType.getName();
            throw new SchemaException("Type of field '" + fmd.getFullName() + "': " +
                    "arrays/collections of " + simpleType + " are not supported: "+e.getMessage(),className,propertyName, null);
        }

        // The list is built by the adapter, not by this class's getMetaList.
        MetaList lst = myMetaClassCreator.getMetaList(mt, maxNumber, minNumber);
        return lst;
    }

    /**
     * A map is stored as a list of generated entry classes, one entry per key and value pair. Only
     * embedded maps are allowed.
     */
    private MetaType getEmbeddedMapPoetType(FieldMetaData fmd) throws SchemaException {
        if (!fmd.getEmbedded()) {
                String propertyName = fmd.getName();
                String className = fmd.getEnclosingClassMetaData().getName();
                throw new SchemaException("Type of field '" + fmd.getFullName() + "': " +
                        "non-embedded maps are not supported",className,propertyName,null);
        }

        // A minimum of 1 matches the bound used for user-embedded collection items.
        int maxNumber = 2;
        int minNumber = 1;

        TypeMetaData key = fmd.getKeyType();
        // a missing key type means java.lang.Object
        key=jloIfNull(myGlobalData,key);

        // check nested arrays
        if (key.isArray()) {
            String propertyName = fmd.getName();
            String className = fmd.getEnclosingClassMetaData().getName();
            throw new SchemaException("Type of field '" + fmd.getFullName() + "': " +
                "arrays within maps are not supported",className,propertyName,null);
        }

        TypeMetaData value = fmd.getValueType();
        // a missing value type means java.lang.Object
        value=jloIfNull(myGlobalData,value);

        // check nested arrays
        if (value.isArray()) {
            String propertyName = fmd.getName();
            String className = fmd.getEnclosingClassMetaData().getName();
            throw new SchemaException("Type of field '" + fmd.getFullName() + "': " +
                "arrays within maps are not supported",className,propertyName,null);
        }

        // now we create the MapEntry the way we need it
        boolean nullKey = (fmd.getNullKey() == 0);
        boolean nullValue = (fmd.getNullElement() == 0);

        // The global metadata supplies one entry class for each combination of key type, value
        // type and the two nullability flags. Its meta class is reused when the schema already has
        // it by name; otherwise createClass creates and registers it.
        ClassMetaData entryCmd = myGlobalData.getOrCreateMapEntryClassMetaData(key, value, nullKey, nullValue);
        MetaClass meta= getMetaClass(entryCmd.getName());
        if (meta == null) meta=createClass(entryCmd);

        MetaList lst = myMetaClassCreator.getMetaList(meta, maxNumber, minNumber);
        return lst;
    }

    /**
     * Reads only the schema and never falls back to getMetaClass. A non-class meta type under the
     * schema type name becomes a SchemaException. For non-built-in classes, a result is returned
     * only when its alias equals the metadata name; built-in classes return whatever the schema
     * holds, including null.
     */
    final MetaClass getExistingMetaClassFromSchemaInformation(ClassMetaData cmd) throws SchemaException {
        // Do not call getMetaClass(cmd) here. This causes endless loop.
        Schema sch = getSchema();
        MetaClass mc = null;
        try {
            mc = (MetaClass) sch.getMetaType(cmd.getSchemaTypeName());
        } catch (ClassCastException ex) {
            String msg = "Found meta type named: '" + cmd.getName() + "' inside the " +
                           "schema '" + sch.getCompleteName() +
                            "\nBut the meta type is not a meta class." +
                            "\nPlease compile all your persistent classes for this schema.";
            throw new SchemaException(msg);
        }
        if (!cmd.isBuiltIn() &&
                (mc == null || !mc.getAlias().equals(cmd.getName())))
            return null;
        return mc;
    }


    private FulltextIndexExtractorDescription getExtractorDescription(IndexMetaData indexMetaData) {
        return new GenericFulltextIndexExtractorDescription();
    }


    /**
     * Tries three sources in turn: the schema, then the system class named by the registered
     * metadata, then the adapter's findMetaClass. It returns null if none of them finds a class.
     */
    final MetaClass getMetaClass(ClassMetaData cmd) throws SchemaException {
        MetaClass mc = getExistingMetaClassFromSchemaInformation(cmd);
        if (mc == null)
            mc = getMetaPersistentSystemClass(cmd.getRegisteredClassMetaData().getName());
        if (mc == null) {
                mc = myMetaClassCreator.findMetaClass(cmd);
        }
        return mc;
    }

    /**
     * Dispatches on the meta type kind. Transient and persistent class lists take both bounds,
     * while on-demand and base-type lists take only the maximum; any other kind raises an error
     * naming the schema path.
     */
    final MetaList getMetaList(MetaType mt, int maxNumber, int minNumber) throws SchemaException {
        if (mt instanceof MetaTransientClass)
            return getMetaClassList((MetaTransientClass) mt, maxNumber, minNumber);
        else if (mt instanceof MetaPersistentClass)
            return getMetaClassList((MetaPersistentClass) mt, maxNumber, minNumber);
        else if (mt instanceof MetaOnDemand) {
            return getMetaOnDemandList((MetaOnDemand) mt, maxNumber);
        } else if (mt instanceof MetaBaseType) {
                return getMetaBaseTypeList((MetaBaseType) mt, maxNumber);
        }
        throw new SchemaException("List type unknown in schema '" + getSchemaPath() + "'.");
    }

    /**
     * Maps each meta type kind to its matching member kind, which addMember then adds to the
     * class.
     */
    private final MetaMember getMetaMember(MetaType mt, String memberName) {
        MetaMember meta_member;

        if (mt instanceof MetaBaseType)
            meta_member = new MetaBaseTypeMember((MetaBaseType) mt, memberName);
        else if (mt instanceof MetaPersistentClass)
            meta_member = new MetaPersistentClassMember((MetaPersistentClass) mt, memberName);
        else if (mt instanceof MetaTransientClass)
            meta_member = new MetaTransientClassMember((MetaTransientClass) mt, memberName);
        else if (mt instanceof MetaOnDemand) 
            meta_member = new MetaOnDemandMember((MetaOnDemand) mt, memberName);
        else if ( mt instanceof MetaContainer)
            meta_member = new MetaContainerMember((MetaContainer) mt, memberName);
        else
            throw new RuntimeException("unrecognized meta type :"+mt.getClass().getName());
        return meta_member;
    }


    /**
     * First tries the class already registered under the metadata name through the base class
     * lookup, and falls back to the three-source search in getMetaClass(ClassMetaData).
     */
    private MetaClass getMostRecentMetaClass(ClassMetaData cmd) throws SchemaException {
        MetaClass meta = getMetaClass(cmd.getName());
        if (meta == null) {
                meta = getMetaClass(cmd);
        }
        return meta;
    }

    /**
     * The tests run in this order: arrays and embedded collections, then maps (embedded or not,
     * since getEmbeddedMapPoetType rejects non-embedded ones), then referenced collections, then
     * incremental fields and fields with type id 26, and finally plain element types.
     */
    private final MetaType getPoetType(FieldMetaData fmd) throws SchemaException {
        TypeMetaData type = fmd.getTypeMetaData();
        if (type.isArray() || (type.isCollection() && fmd.getEmbedded() )) {
            // embedded collection
            return getEmbeddedCollectionPoetType(fmd);
        } else if (type.isMap()) {
            // embedded map
            return getEmbeddedMapPoetType(fmd);
        } else if (type.isCollection() && !fmd.getEmbedded()) {
            // referenced/linked collection
            MetaType metaPersistent = getPoetType(type, false);
            // A referenced collection is resolved without nullability and wrapped as an on-demand
            // type.
            return getMetaOnDemand((MetaPersistentClass) metaPersistent);
        } else if ( fmd.getIncremental() || type.getId() == 26){
            // incremental fields and type id 26 are stored as com.midaza.jdo.Storage
            ClassMetaData cmd= myGlobalData.getClassMetaData("com.midaza.jdo.Storage");
            // These fields take the meta type of the com.midaza.jdo.Storage class metadata,
            // resolved without nullability.
            return getPoetType(cmd, false);
        } else {
            // element
             return getPoetType(type, fmd.getNullValue() == 0);
        }
    }

    private final MetaType getPoetType(TypeMetaData type, String className, boolean nullValue) throws SchemaException {
        // BaseTypeId maps the class name and its nullability to an id; a nonzero id is a base
        // type.
        int id = BaseTypeId.getBaseTypeId(className, nullValue);


        if (id != 0) {
            return getMetaBaseType(id);
        } else {
            // Basic type metadata with no base-type id is resolved by class name alone.
            if (type instanceof BasicTypeMetaData) {
                BasicTypeMetaData basicType = (BasicTypeMetaData) type;
                MetaClass cls = getMetaClass(className);
                return cls;
            } else {
                // Class metadata is first normalized to its registered metadata. Embedded classes
                // are used directly and all others become on-demand references; a class that is
                // not a MetaPersistentClass fails the cast, and that failure is rethrown as a
                // SchemaException.
                ClassMetaData cmd = ((ClassMetaData) type).getRegisteredClassMetaData();
                MetaClass cls   = getMetaClass(cmd);
                if (cmd.getEmbedded())
                    return cls;
                else {
                        try {
                                return getMetaOnDemand((MetaPersistentClass) cls);
                        } catch (ClassCastException e) {
                                String className2 = cmd.getName();
                                throw new SchemaException("Only non-pc classes can be embedded: '" + className2 +"'." ,className2,null,null);
                        }
                }
            }
        }
    }

    private final MetaType getPoetType(TypeMetaData type, boolean nullValue) throws SchemaException {
        String className = type.getName();
        return getPoetType(type, className, nullValue);
    }

    private FulltextIndexServiceDescription getServiceDescription(IndexMetaData indexMetaData) {
        return new FulltextIndexServiceDescription("verity") ;
    }
    /**  replace possible null values of TypeMetaData  with metadata for java.lang.Object   */
    private static TypeMetaData jloIfNull(GlobalMetaData gmd, TypeMetaData type) {
        // Map keys, map values and collection items default to java.lang.Object when their type is
        // missing.
        if (type==null) {
            type= gmd.OBJECT;
        }
        return type;
    }


}
