/*
 * Defines the callbacks a configuration tree makes while it is walked. start* methods open a node,
 * and their boolean result tells the caller whether to go into it; DatabaseConfiguration.visit
 * runs its children and finishedDatabase only on true. on* methods report one setting each, most
 * of them with an isDefault flag that says whether the value is still the default. finished*
 * methods close a node after its values have been reported.
 */
package com.midaza.tools.ptj.configuration;

public interface ConfigurationVisitor
{
    /**
     * Settings come paired with isDefault so a visitor can tell explicit settings from defaults.
     * ConfigurationToContextVisitor writes a value only when this flag is false, unless it is told
     * to write all defaults.
     */
    public void onClassEmbedded(boolean embedded, boolean isDefault);
    
    public void onClassLanguage(Language language, boolean isDefault);

    public void onClassOrInterfaceAlias(String alias, boolean isDefault);
    
    public void onClassOrInterfaceHasExtent(boolean hasExtent, boolean isDefault);

    public void onClassOrInterfacePersistenceCapable(boolean persistent, boolean isDefault);
    
    public void onClassOrInterfaceSchema(String schema, boolean isDefault);
    
    public void onClassOrInterfaceWeak(boolean weak, boolean isDefault);
    
    public void onClassSerialized(boolean serialized, boolean isDefault);
    
    public void onClassUnicode(boolean unicode, boolean isDefault);
    
    /**
     * The array may be empty; ConfigurationToContextVisitor treats an empty array like a default
     * and writes it only when generating all defaults.
     */
    public void onClassUseIndexes(String[] indexNames, boolean isDefault);

    /**
     * A free key/value pair with no default flag, so ConfigurationToContextVisitor always stores
     * it under the current path.
     */
    public void onConfigurationProperty(String key, String value);
    
    public void onDatabaseLocation(String location, boolean isDefault);
    
    public void onDatabaseSchema(String schema, boolean isDefault);

    public void onGlobalBackend(Backend backend, boolean isDefault);

    public void onGlobalBinding(Binding binding, boolean isDefault);
    
    public void onGlobalContainerType(ContainerType type, boolean isDefault);

    public void onGlobalDefaultDatabasePath(String path, boolean isDefault);
    
    public void onGlobalGenerateDefaults(boolean generateDefaults, boolean isDefault);
    
    public void onGlobalHasExtent(boolean hasExtent, boolean isDefault);
    
    public void onGlobalLanguage(Language language, boolean isDefault);
    
    public void onGlobalOneFile(boolean oneFile, boolean isDefault);
    
    public void onGlobalUnicode(boolean unicode, boolean isDefault);
    
    /**
     * Also has no isDefault argument, so ConfigurationToContextVisitor always writes this value.
     */
    public void onIndexClassName(String className);
    
    public void onIndexFullText(boolean fulltext, boolean isDefault);
    
    public void onIndexMemberDescending(boolean descending, boolean isDefault);
    
    public void onIndexMemberLexicalOrder(boolean lexicalOrder, boolean isDefault);
    
    /**
     * Significance is the only setting reported as a plain int; ConfigurationToContextVisitor
     * stores it as decimal text.
     */
    public void onIndexMemberSignificance(int significance, boolean isDefault);
    
    public void onIndexMembersNamesList(String[] memberNames, boolean isDefault);
    
    public void onIndexService(SearchEngine engine, boolean isDefault);
    
    public void onIndexServiceParameter(String parameters, boolean isDefault);
    
    public void onIndexUnique(boolean unique, boolean isDefault); 
    
    public void onInterfaceImplementation(String implementation, boolean isDefault);

    public void onMembersContainerType(ContainerType type, boolean isDefault);
    
    public void onMembersDepend(boolean depend, boolean isDefault);
    
    public void onMembersEmbedded(boolean embedded, boolean isDefault);
    
    public void onMembersItemType(String itemType, boolean isDefault);
    
    public void onMembersItemsEmbedded(boolean itemsEmbedded, boolean isDefault);
    
    public void onMembersLanguage(Language language, boolean isDefault);
    
    public void onMembersSerialized(boolean serialized, boolean isDefault);
    
    public void onMembersUnicode(boolean unicode, boolean isDefault);
    
    public void onPtDBOneFile(boolean oneFile, boolean isDefault);
    
    public void onPtPhysicalName(String name, boolean isDefault);
    
    public void onSchemaServer(String server, boolean isDefault);

    /**
     * A true result asks the caller to go into this class's values and members.
     */
    public boolean startClass(ClassConfiguration clsCfg);
    
    public boolean startClasses();
    
    public boolean startClassesMember(MemberConfiguration memCfg);
    
    public boolean startClassesMembers();

    public boolean startDatabases();
    
    /**
     * Called before super.visit in DatabaseConfiguration.visit. Returning false there skips the
     * parent part, the location, the schema and finishedDatabase.
     */
    public boolean startDatabaseConfiguration(DatabaseConfiguration dbCfg);
    
    public boolean startGlobalConfiguration(GlobalConfiguration glbCfg);
    
    public boolean startIndex(IndexConfiguration indCfg);
    
    public boolean startIndexes();
    
    public boolean startIndexMemberConfiguration(IndexMemberConfiguration indMemCfg);
    
    public boolean startIndexServiceConfiguration(IndexServiceConfiguration indSvcCfg);
    
    public boolean startInterface(InterfaceConfiguration intfCfg);
    
    public boolean startInterfaces();
    
    public boolean startMasterSchemata();
    
    /**
     * Master schema and plain schema starts take the same SchemaConfiguration type; which of the
     * two is called tells the visitor which section it is in.
     */
    public boolean startMasterSchemaConfiguration(SchemaConfiguration schCfg);
    
    public boolean startPackages();
    
    public boolean startPtDBConfiguration(PtDBConfiguration dbCfg);
    
    public boolean startSchemata();
    
    public boolean startSchemaConfiguration(SchemaConfiguration schCfg);

    /**
     * finished* methods return nothing and cannot stop the walk; only the start* results can prune
     * it.
     */
    public void finishedClass();
    
    public void finishedClasses();
    
    public void finishedClassesMember();
    
    public void finishedClassesMembers();

    /**
     * DatabaseConfiguration.visit calls this last, after location and schema, and only when
     * startDatabaseConfiguration returned true.
     */
    public void finishedDatabase();
    
    public void finishedDatabases();
    
    public void finishedGlobalConfiguration();
    
    public void finishedIndex();
    
    public void finishedIndexes();
    
    public void finishedIndexMember();
    
    public void finishedIndexService();

    public void finishedInterfaces();
    
    public void finishedMasterSchema();
    
    public void finishedMasterSchemata();
    
    public void finishedPackages();
    
    public void finishedSchema();
    
    public void finishedSchemata();
    
}
