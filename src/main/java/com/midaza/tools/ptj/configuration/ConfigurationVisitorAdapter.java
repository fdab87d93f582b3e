/*
 * Gives every ConfigurationVisitor callback an empty body, so a visitor can extend this class and
 * override only the callbacks it needs. Every on* and finished* method here does nothing, and
 * every start* method returns true. A walk driven by a bare adapter therefore visits every node
 * its caller offers and records nothing. No method is abstract, so a subclass that overrides
 * nothing still compiles, and any method added to the interface must be added here as well or this
 * class no longer compiles.
 */
package com.midaza.tools.ptj.configuration;

/**
 * empty implementation of ConfigurationVisitor; every start* method returns true
 */
public class ConfigurationVisitorAdapter implements ConfigurationVisitor
{

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassEmbedded(boolean embedded, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassLanguage(Language language, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassOrInterfaceAlias(String alias, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassOrInterfaceHasExtent(boolean hasExtent, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassOrInterfacePersistenceCapable(boolean persistent, 
            boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassOrInterfaceSchema(String schema, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassOrInterfaceWeak(boolean weak, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassSerialized(boolean serialized, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassUnicode(boolean unicode, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onClassUseIndexes(String[] indexNames, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onConfigurationProperty(String key, String value)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onDatabaseLocation(String location, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onDatabaseSchema(String schema, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalBackend(Backend backend, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalBinding(Binding binding, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalContainerType(ContainerType type, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalDefaultDatabasePath(String path, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalGenerateDefaults(boolean generateDefaults, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalHasExtent(boolean hasExtent, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalLanguage(Language language, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalOneFile(boolean oneFile, boolean isDefault)
    {
    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onGlobalUnicode(boolean unicode, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexClassName(String className)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexFullText(boolean fulltext, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexMemberDescending(boolean descending, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexMemberLexicalOrder(boolean lexicalOrder, boolean isDefault)
    {
    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexMemberSignificance(int significance, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexMembersNamesList(String[] memberNames, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexService(SearchEngine engine, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexServiceParameter(String parameters, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onIndexUnique(boolean unique, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onInterfaceImplementation(String implementation, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersContainerType(ContainerType type, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersDepend(boolean depend, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersEmbedded(boolean embedded, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersItemType(String itemType, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersItemsEmbedded(boolean itemsEmbedded, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersLanguage(Language language, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersSerialized(boolean serialized, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onMembersUnicode(boolean unicode, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onPtDBOneFile(boolean oneFile, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onPtPhysicalName(String name, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#on*()
     */
    public void onSchemaServer(String server, boolean isDefault)
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClass(ClassConfiguration clsCfg)
    {
        // True lets the caller go on into this class's settings and members. An override can
        // return false to skip one class, for example by testing clsCfg.getName(), while the other
        // classes are still visited.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClasses()
    {
        // True keeps the whole classes section in the walk. A subclass that returns false here
        // drops every class at once instead of rejecting each one in startClass.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClassesMember(MemberConfiguration memCfg)
    {
        // memCfg is not read here. An override can use memCfg.getClassName() and memCfg.getName()
        // to choose members; these are the two values ConfigurationToContextVisitor builds a
        // member path from.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClassesMembers()
    {
        // Gate for the members section as a whole. True means the per-member start calls and their
        // values follow, provided the caller checks the result the way DatabaseConfiguration.visit
        // does.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startDatabases()
    {
        // True admits every database entry. Nothing is recorded here, so a subclass that collects
        // database values has to override the on* callbacks as well, not just this start method.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startDatabaseConfiguration(DatabaseConfiguration dbCfg)
    {
        // In DatabaseConfiguration.visit this result decides everything. True runs super.visit,
        // onDatabaseLocation, onDatabaseSchema and finishedDatabase in that order; false skips all
        // four, including the closing callback.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startGlobalConfiguration(GlobalConfiguration glbCfg)
    {
        // True lets the global settings reach the onGlobal* callbacks. Those callbacks are empty
        // here, so overriding this method alone only changes whether the global part is entered.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndex(IndexConfiguration indCfg)
    {
        // True for every index, whatever its name. indCfg is never read, so a null argument does
        // not fail here.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexes()
    {
        // Section gate for indexes. It returns true so that index, index member and index service
        // callbacks can follow.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexMemberConfiguration(IndexMemberConfiguration indMemCfg)
    {
        // True keeps the member's significance, descending and lexical-order values in the walk.
        // An override can pick members by indMemCfg.getIndexName() and getName().
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexServiceConfiguration(IndexServiceConfiguration indSrvCfg)
    {
        // The same rule applies to an index's service entries: returning true lets their callbacks
        // follow for callers that honour the result.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startInterface(InterfaceConfiguration intfCfg)
    {
        // True for each interface. An override returning false leaves out that interface's values,
        // provided the caller checks the result.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startInterfaces()
    {
        // Section gate for interfaces, always true here.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startMasterSchemata()
    {
        // Section gate for master schemata, always true here.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startMasterSchemaConfiguration(SchemaConfiguration schCfg)
    {
        // Receives the same SchemaConfiguration type as startSchemaConfiguration. Having two
        // methods lets a subclass treat master schemata and plain schemata differently.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startPackages()
    {
        // Section gate for packages. ConfigurationVisitor has no on* callback named for packages,
        // so overriding this method only controls descent.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startPtDBConfiguration(PtDBConfiguration dbCfg)
    {
        // dbCfg is not read. True keeps the shared part of a database in the walk for callers that
        // check the result, including values such as onPtPhysicalName and onPtDBOneFile.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startSchemaConfiguration(SchemaConfiguration schCfg)
    {
        // True for each schema, so values such as its onSchemaServer setting can follow.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startSchemata()
    {
        // The last start gate, for the schemata section. Like the others it returns true, so
        // nothing is filtered unless a subclass overrides it.
        return true;
    }


    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedClassesMembers()
    {
     
    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedClassesMember()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedClasses()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedClass()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedDatabases()
    {

    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedDatabase()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedGlobalConfiguration()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedIndexes()
    {

    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedIndex()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedIndexMember()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedIndexService()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedInterfaces()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedMasterSchemata()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedMasterSchema()
    {

    }

    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedPackages()
    {

    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedSchemata()
    {

    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedSchema()
    {

    }

}
