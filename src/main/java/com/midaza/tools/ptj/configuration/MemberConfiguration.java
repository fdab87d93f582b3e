package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassOrInterface;

import java.io.IOException;
import java.util.Arrays;

/**
 * Configuration of a single member of a class, backed by its field meta data.
**/
public 
class MemberConfiguration extends Configuration {
    /**
     * Item type name that getItemType reports when the field meta data has no item type.
     */
    private static final String DEFAULT_VALUE_KEY_CLASSES_MEMBERS_ITEMTYPE
      = "java.lang.Object";
    private ClassConfiguration enclosingClassConfiguration;
    
    /** 
     * indicates whether this member is a collection (vector+, map, ...). 
     */
    private boolean isCollection = false;
    
    /** 
     * indicates whether this member is an array 
     */
    private boolean isArray = false;
    
    /**
     * the ClassConfiguration of the type of this member, null if 
     *  1. this member is no class type  (see class or interface jdoc)
     *  2. its type information cannot be obtained (an IOException
     *     is reported in that case)
     **/
    private ClassConfiguration typesConfiguration;
    
    /**
     * the current class database interface implementation
     */
    private ClassesPersistenceConfiguration persistenceConf;
    
    /**
     * the container type (set, list, map)
    */
    private ContainerType containerType;
    
    /** 
     * indicates whether the containerType is the default 
     **/
    private boolean containerTypeIsDefault = true;
    
    /**
     * the field meta data of this member configuration
     **/
    private FieldMetaData myFieldData;
    
    private TypeMetaData fieldType;

    /**
     * Class of the default item type, loaded on the first getItemType call that has no item type
     * and then reused by all instances.
     */
    static Class objectClass;
    
    /**
     * Type information is not read here. isCollection, isArray and typesConfiguration keep
     * false/null until initTypesConfiguration sets them.
     */
    MemberConfiguration(
      ClassesPersistenceConfiguration persistenceConf,
      ClassConfiguration enclosingClassConfiguration,
      FieldMetaData memberData  
     ) {
        myFieldData = memberData;
        this.enclosingClassConfiguration = enclosingClassConfiguration;
        this.persistenceConf = persistenceConf;
    }
    
    /*------------------------------------------------------
     * STATIC HELPER METHODS 
     *------------------------------------------------------*/
    /**
     * same as Class.forName(className) but wraps all checked exceptions.
     *
     * @param   className - the name of the class to load
     *  
     * @exception   NoClassDefFoundError - is thrown if the class specified by
     *              className cannot be found.
     **/
     static Class classForName(String className ) {
         try {        
           return Class.forName(className); 
         } catch (ClassNotFoundException cnfe) {
           throw new NoClassDefFoundError(cnfe.getMessage());
         }
     }

    /**
     * @return the name of the enclosing class of this member
     **/
    public String getClassName() { 
        return enclosingClassConfiguration.getName(); 
    }
    
    /**
     * @return the dependent attribute
     **/
    public boolean getDepend() { 
        return myFieldData.getDepend(); 
    } 

    /**
     * @return the default of the dependent attribute
     **/
    public boolean getDependDefault() 
    { 
        return myFieldData.getDependDefault();
    } 

    /**
     * @return the isDefault flag of the dependent attribute
     **/
    public boolean getDependIsDefault() { 
        return myFieldData.getDependIsDefault(); 
    } 
    
    /** @return embedded */
    public boolean getEmbedded() throws java.io.IOException {
        return myFieldData.getEmbedded();    
    }

    /** @return embedded default */
    public boolean getEmbeddedDefault() throws java.io.IOException {
        return myFieldData.getEmbeddedDefault();    
    }

    /** @return isDefault flag for the embedded attribute */
    public boolean getEmbeddedIsDefault() { 
        return myFieldData.getEmbeddedIsDefault(); 
    } 

    /** @return the enclosingClassConfiguration */
    public ClassConfiguration getEnclosingClassConfiguration() {
        return enclosingClassConfiguration;
    }
    
    /**
     * @return the Field object of this member in the enclosing class
     * @exceptions IOException if the enclosing class or the member field
     *            cannot be found.
     **/
    private AbstractField getField() 
    throws IOException
    { 
        // The class is looked up by the enclosing class configuration's name and the field by this
        // member's name. Both lookups may throw IOException.
        return 
          persistenceConf.getField(
              new ClassOrInterface( enclosingClassConfiguration.getName() ),
              this.getName()
            ); 
    }
    
    /** @return incremental flag */
    public boolean getIncremental() { 
        return myFieldData.getIncremental(); 
    }

    /** @return incremental default */
    public boolean getIncrementalDefault() { 
        return myFieldData.getIncrementalDefault(); 
    }

    /** @return isDefault flag of incremental flag */
    public boolean getIncrementalIsDefault() { 
        return myFieldData.getIncrementalIsDefault(); 
    } 
    
    /**
     * @return the name of the item type of the collection
     */
    public String getItemType() {
        // Example: with no item type set this returns "java.lang.Object", and Class.forName runs
        // only the first time.
        MetaData itemType = myFieldData.getItemType();
        return 
          (itemType != null) 
          ?
          itemType.getName()
          :
          (
            (objectClass != null) 
            ?
            objectClass
            :
            (
              objectClass =
                classForName(DEFAULT_VALUE_KEY_CLASSES_MEMBERS_ITEMTYPE)
            )
          )
          .getName()
          ;
    }
    
    /**
     * @return the itemType is default flag for collections
     **/
    public boolean getItemTypeIsDefault() {
        return myFieldData.getItemTypeIsDefault();
    }
    
    /**
     * @return the itemsEmbedded.
     **/
    public boolean getItemsEmbedded() { 
        return myFieldData.getItemsEmbedded(); 
    }
    
    /**
     * @return the default of the itemsEmbedded.
     **/
    public boolean getItemsEmbeddedDefault() { 
        return myFieldData.getItemsEmbeddedDefault(); 
    }
    
    /**
     * @return the is default flag of the itemsEmbedded.
     **/
    public boolean getItemsEmbeddedIsDefault() { 
        return myFieldData.getItemsEmbeddedIsDefault(); 
    }
    
    /** @return name of member of java class*/ 
    public String getName() { 
        return myFieldData.getName(); 
    }
    
    /** @return serialized attribute */
    public boolean getSerialized() 
    throws java.io.IOException 
    { 
        return myFieldData.getSerialized(); 
    }
    
    /** @return serialized default attribute */
    public boolean getSerializedDefault() 
    throws java.io.IOException 
    { 
        return myFieldData.getSerializedDefault(); 
    }

    /** @return isDefault flag of the serialized attribute */
    public boolean getSerializedIsDefault() 
    { 
        return myFieldData.getSerializedIsDefault(); 
    } 
    
    /**
     * obtains the TypeMetaData for the given type name. 
     * If no TypeMetaData for the given name exists in the GlobalMetaData,
     * a new one is created.
     **/
    private TypeMetaData getTypeMetaData(String typeName) {
        return 
          myFieldData
            .getEnclosingClassMetaData()
            .getGlobalMetaData()
            .getOrCreateTypeMetaData(typeName);
    }
    
    /** @return unicode */
    public boolean getUnicode() { 
        return myFieldData.getUnicode(); 
    }
    /** @return unicode default */
    public boolean getUnicodeDefault() { 
        return myFieldData.getUnicodeDefault(); 
    }

    /** @return unicode isDefault */
    public boolean getUnicodeIsDefault() { 
        return myFieldData.getUnicodeIsDefault(); 
    }
    /**
     * Initializes the type information of this MemberConfiguration.
     * Type meta data is only created if the field meta data has none yet.
     *
     * After calling this method the following can be accessed:
     *   isCollection()
     *   typesConfiguration
     **/
    public void initTypesConfiguration() throws IOException {
        // Type meta data already held by the field meta data is reused. isCollection, isArray
        // and typesConfiguration are computed in either case.
        // An IOException from getField leaves before anything is set, so a later call tries
        // again.
        String typeName 
          = getField().getTypeName();
        TypeMetaData tmd = myFieldData.getTypeMetaData();
        if (tmd == null) {
            tmd = getTypeMetaData(typeName);
            // Set before the class lookup below. An IOException there still leaves the type meta
            // data set, so a repeated call reuses it.
            myFieldData.setTypeMetaData(tmd);
        }
        boolean isBasicType = 
          Arrays.asList(
            persistenceConf.getBasicTypeNames()
          ).contains(typeName);
        persistenceConf.getGlobalConfiguration().getBinding();
        isCollection = tmd.isCollection();
        // Arrays are detected by the name suffix, e.g. "int[]" or "java.lang.String[][]".
        isArray = typeName.endsWith("[]");
        boolean isBuiltIn = tmd.isBuiltIn();
        
        // Only a type that is none of basic, collection, array or built-in gets a class
        // configuration. Interfaces are left out too.
        if (!(isBasicType ||isCollection || isArray || isBuiltIn)) {   
            try {
                if (!persistenceConf.isInterface(
                      new ClassOrInterface(typeName)
                    )
                  ) {
                    typesConfiguration = 
                      persistenceConf.getClassConfiguration(typeName);
                }
            } catch (IOException  ioe) {
                // The lookup failure is only reported on stderr, not rethrown.
                // typesConfiguration stays null.
                System.err.println(
                  "cannot initialize type info for member: "
                  + this.getName() + ". " + ioe
                );
            }
        }
    }
    
    /**
     * indicates whether this member is a collection (vector+, map, ...)
     * initTypesConfiguration must have been called before.
     **/
    public boolean isCollection() {
        return isCollection;
    }

    /**
     * If true:
     *   GUI must show the incremental check box enabled for this member configuration 
     **/
    public boolean offerIncremental() {
        // The result is also true while the field has no type meta data.
        TypeMetaData typeMetaData = myFieldData.getTypeMetaData();
        System.out.println("MemberConfiguration.offerIncremental: "+typeMetaData);
        // type id 12 is the string type
        boolean result =
          typeMetaData == null
          || typeMetaData.getId() == 12;
        return result;
    }
    
    /**
     * Sets the dependent attribute.
     * @param dependent
     */
    public void setDepend(boolean dependent) {
        myFieldData.setDepend(dependent);
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }
    
    /** 
     * Sets the isDefault flag of the dependent attribute.
     * @param isDefault
     */
    public void setDependIsDefault(boolean isDefault) {
        myFieldData.setDependIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    
    /**
     * Sets the embedded attribute.
     * @param embedded
     */
    public void setEmbedded(boolean embedded) {
        myFieldData.setEmbedded(embedded);
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }
    
    /** 
     * Sets the isDefault flag of the embedded attribute.
     * @param isDefault
     */    
    public void setEmbeddedIsDefault(boolean isDefault) {
        myFieldData.setEmbeddedIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    
    /**
     * set the incremental attribute for this member.
     * @param incr incremental flag 
     */
    public void setIncremental(boolean incr) {
        myFieldData.setIncremental(incr);
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }

    /** 
     * Sets the isDefault flag of the incremental attribute.
     * @param isDefault
     */    
    public void setIncrementalIsDefault(boolean isDefault) {
        myFieldData.setIncrementalIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    
    /** Sets the optional item type for collections */
    public void setItemType(String itemTypeName) {
        // The name is resolved to TypeMetaData through the global meta data before it is stored.
        myFieldData.setItemType(getTypeMetaData(itemTypeName));
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }
    
    /**
     * Sets the itemsEmbedded.
     * @param itemsEmbedded The itemsEmbedded to set
     */
    public void setItemsEmbedded(boolean itemsEmbedded) {
        myFieldData.setItemsEmbedded(itemsEmbedded);
        this.fireConfChanged(new ConfigurationChangeEvent(this));    
    }
    
    /**
     * Sets the is itemsEmbedded isDefault.
     * @param isDefault The is itemsEmbedded is default to set
     */
    public void setItemsEmbeddedIsDefault(boolean isDefault) {
        myFieldData.setItemsEmbeddedIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    
    public void setSerialized(boolean serialized) {  
        myFieldData.setSerialized(serialized); 
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }

    /** 
     * Sets the isDefault flag of the serialized attribute.
     * @param isDefault
     */    
    public void setSerializedIsDefault(boolean isDefault) { 
        myFieldData.setSerializedIsDefault(isDefault); 
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    
    /** sets unicode */
    public void setUnicode(boolean unicode) { 
        myFieldData.setUnicode(unicode);
        this.fireConfChanged(new ConfigurationChangeEvent(this));
    }
    /** sets unicode isDefault */
    public void setUnicodeIsDefault(boolean isDefault) {
        myFieldData.setUnicodeIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(new ConfigurationChangeEvent(this));
        }
    }
    /**
     * Reports depend, embedded, serialized, itemsEmbedded, unicode and item type, in that order,
     * after the base attributes. Incremental is not passed to the visitor.
     */
    public void visit(ConfigurationVisitor cmv) {
        if (cmv.startClassesMember(this)) {
            super.visit(cmv);
            cmv.onMembersDepend(getDepend(), getDependIsDefault());
            cmv.onMembersEmbedded(myFieldData.getEmbedded(), getEmbeddedIsDefault());
            cmv.onMembersSerialized(myFieldData.getSerialized(), getSerializedIsDefault());
            cmv.onMembersItemsEmbedded(getItemsEmbedded(), getItemsEmbeddedIsDefault());
            cmv.onMembersUnicode(getUnicode(), getUnicodeIsDefault());
            cmv.onMembersItemType(getItemType(), getItemTypeIsDefault());
            cmv.finishedClassesMember();
        }
    }
}
