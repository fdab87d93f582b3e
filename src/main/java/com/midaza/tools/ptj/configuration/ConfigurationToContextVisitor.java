/*
 * Turns a configuration tree into a hierarchical Context by acting as the visitor that the tree's
 * visit methods call back. Each start* callback that opens a named node replaces currentPath with
 * that node's path, such as classes/<class>/members/<member>. The on* callbacks that follow store
 * their value as a string under that path through the private set overloads. A value is written
 * only when its isDefault flag is false or when generateAllDefaults is on, so by default the
 * output holds just the settings that differ from their defaults. The finished* callbacks do
 * nothing and never reset the path, so a path stays in force until the next path-setting start*
 * call.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.registration.RegistrationConstants;

import java.io.PrintStream;
import java.util.Arrays;

public class ConfigurationToContextVisitor implements ConfigurationVisitor
{
    protected static final boolean DEBUG = false;
    
    /**
     * Output stream for main; printConfiguration takes its own stream parameter of the same name,
     * which shadows this field inside that method.
     */
    protected static final PrintStream ps = System.out;

    /**
     * One Context per visitor, and it is never cleared, so visiting a second configuration with
     * the same instance adds to the entries left by the first.
     */
    private Context      ctx = Context.create();
    /**
     * Null until the first path-setting start* call. Every set call writes under whatever array
     * this holds at that moment, and start methods assign a new array rather than editing the old
     * one.
     */
    private String[]     currentPath;
    /**
     * False keeps the output to values reported as non-default; setGenerateAllDefaults(true) makes
     * every reported value get written.
     */
    private boolean      generateAllDefaults = false;
    
    /**
     * return the context
     * 
     * @return ctx
     */
    public Context getContext()
    {
        // Returns the field itself, so a reference obtained here also shows anything written by
        // later visits through this instance.
        return ctx;
    }

    /**
     * @throws ContextException
     */
    public static void main(String[] args) throws ContextException {
        // Sample run: it builds a class-persistence configuration with global settings (HSET
        // container type, POET backend) and one named index, visits it, and prints the resulting
        // context to standard output.
        ClassesPersistenceConfiguration clPer = new ClassesPersistenceConfiguration();
        GlobalConfiguration             globCfg = new GlobalConfiguration(new GlobalMetaData(BindingSupport.getBindingSupport()));
        
        clPer.setGlobalConfiguration(globCfg);
        globCfg.setContainerType(ContainerType.HSET);
        globCfg.setContainerTypeIsDefault(false);
        globCfg.setBackend(Backend.POET);
        
        IndexConfiguration indCfg = new IndexConfiguration(clPer);
        indCfg.setName("personNameIndex");
        clPer.addIndexConfiguration(indCfg);
        
        // Left at generateAllDefaults false, so only values reported with isDefault false appear
        // in the printed context.
        ConfigurationToContextVisitor vis = new ConfigurationToContextVisitor();
        clPer.visit(vis);
        // print declares ContextException, which main passes on to its caller.
        vis.getContext().print(ps);
        ps.println();
      }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassEmbedded(boolean, boolean)
     */
    public void onClassEmbedded(boolean embedded, boolean isDefault)
    {
        set("embedded", embedded, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassLanguage(com.midaza.tools.ptj.configuration.Language, boolean)
     */
    public void onClassLanguage(Language language, boolean isDefault)
    {
        set("language", language.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassOrInterfaceAlias(java.lang.String, boolean)
     */
    public void onClassOrInterfaceAlias(String alias, boolean isDefault)
    {
        set("alias", alias, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassOrInterfaceHasExtent(boolean, boolean)
     */
    public void onClassOrInterfaceHasExtent(boolean hasExtent, boolean isDefault)
    {
        set("hasExtent", hasExtent, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassOrInterfacePersistenceCapable(boolean, boolean)
     */
    public void onClassOrInterfacePersistenceCapable(boolean persistent, boolean isDefault)
    {
        set("persistent", persistent, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassOrInterfaceSchema(java.lang.String, boolean)
     */
    public void onClassOrInterfaceSchema(String schema, boolean isDefault)
    {
        set("schema", schema, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassOrInterfaceWeak(boolean, boolean)
     */
    public void onClassOrInterfaceWeak(boolean weak, boolean isDefault)
    {
        set("weak", weak, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassSerialized(boolean, boolean)
     */
    public void onClassSerialized(boolean serialized, boolean isDefault)
    {
        set("serialized", serialized, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassUnicode(boolean, boolean)
     */
    public void onClassUnicode(boolean unicode, boolean isDefault)
    {
        set("unicode", unicode, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onClassUseIndexes(java.lang.String[], boolean)
     */
    public void onClassUseIndexes(String[] indexNames, boolean isDefault)
    {
        set("useIndexes", indexNames, 
                !isDefault && (indexNames.length > 0));
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onConfigurationProperty(java.lang.String, java.lang.String)
     */
    public void onConfigurationProperty(String key, String value)
    {
        set(key, value, true);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onDatabaseLocation(java.lang.String, boolean)
     */
    public void onDatabaseLocation(String location, boolean isDefault)
    {
        set("location", location, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onDatabaseSchema(java.lang.String, boolean)
     */
    public void onDatabaseSchema(String schema, boolean isDefault)
    {
        set("schema", schema, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalBackend(com.midaza.tools.ptj.configuration.Backend, boolean)
     */
    public void onGlobalBackend(Backend backend, boolean isDefault)
    {
        set("backend", backend.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalBinding(com.midaza.tools.ptj.configuration.Binding, boolean)
     */
    public void onGlobalBinding(Binding binding, boolean isDefault)
    {
        set("binding", binding.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalContainerType(com.midaza.tools.ptj.configuration.ContainerType, boolean)
     */
    public void onGlobalContainerType(ContainerType type, boolean isDefault)
    {
        set("containerType", type.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalDefaultDatabasePath(java.lang.String, boolean)
     */
    public void onGlobalDefaultDatabasePath(String path, boolean isDefault)
    {
        set("defaultDatabasePath", path, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalGenerateDefaults(boolean, boolean)
     */
    public void onGlobalGenerateDefaults(boolean generateDefaults, boolean isDefault)
    {
        set("generateDefaults", generateDefaults, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalHasExtent(boolean, boolean)
     */
    public void onGlobalHasExtent(boolean hasExtent, boolean isDefault)
    {
        set("hasExtent", hasExtent, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalLanguage(com.midaza.tools.ptj.configuration.Language, boolean)
     */
    public void onGlobalLanguage(Language language, boolean isDefault)
    {
        // A null language is skipped entirely, even when generateAllDefaults is on.
        // onClassLanguage and onMembersLanguage have no such check and call toString directly, so
        // they need a non-null language.
        if (language != null)
            set("language", language.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalOneFile(boolean, boolean)
     */
    public void onGlobalOneFile(boolean oneFile, boolean isDefault)
    {
        set("oneFile", oneFile, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onGlobalUnicode(boolean, boolean)
     */
    public void onGlobalUnicode(boolean unicode, boolean isDefault)
    {
        set("unicode", unicode, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexClassName(java.lang.String)
     */
    public void onIndexClassName(String className)
    {
        set("class", className, true);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexFullText(boolean, boolean)
     */
    public void onIndexFullText(boolean fulltext, boolean isDefault)
    {
        set("fulltext", fulltext, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexMemberDescending(boolean, boolean)
     */
    public void onIndexMemberDescending(boolean descending, boolean isDefault)
    {
        set("descending", descending, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexMemberLexicalOrder(boolean, boolean)
     */
    public void onIndexMemberLexicalOrder(boolean lexicalOrder, boolean isDefault)
    {
        set("lexicalOrder", lexicalOrder, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexMemberSignificance(int, boolean)
     */
    public void onIndexMemberSignificance(int significance, boolean isDefault)
    {
        set("significance", significance, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexMembersNamesList(java.lang.String[], boolean)
     */
    public void onIndexMembersNamesList(String[] memberNames, boolean isDefault)
    {
        // A null or empty list writes nothing at all, even with generateAllDefaults on. Otherwise
        // the names go to StringHelper.arrayToString with ',' as the separator, and the resulting
        // single string is stored under the members key.
        if ((memberNames != null) && (memberNames.length > 0))
            set("members", StringHelper.arrayToString(memberNames, ','), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexService(com.midaza.tools.ptj.configuration.SearchEngine, boolean)
     */
    public void onIndexService(SearchEngine engine, boolean isDefault)
    {
        // A null engine leaves the service key out instead of reaching toString. When the engine
        // is present, the isDefault rule applies as usual.
        if (engine != null)
            set("service", engine.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexServiceParameter(java.lang.String, boolean)
     */
    public void onIndexServiceParameter(String parameters, boolean isDefault)
    {
        set("parameters", parameters, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onIndexUnique(boolean, boolean)
     */
    public void onIndexUnique(boolean unique, boolean isDefault)
    {
        set("unique", unique, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onInterfaceImplementation(java.lang.String, boolean)
     */
    public void onInterfaceImplementation(String implementation, boolean isDefault)
    {
        set("implementation", implementation, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersContainerType(com.midaza.tools.ptj.configuration.ContainerType, boolean)
     */
    public void onMembersContainerType(ContainerType type, boolean isDefault)
    {
        set("containerType", type.toString(), !isDefault);
        
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersDepend(boolean, boolean)
     */
    public void onMembersDepend(boolean depend, boolean isDefault)
    {
        set("depend", depend, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersEmbedded(boolean, boolean)
     */
    public void onMembersEmbedded(boolean embedded, boolean isDefault)
    {
        set("embedded", embedded, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersItemType(java.lang.String, boolean)
     */
    public void onMembersItemType(String itemType, boolean isDefault)
    {
        set("itemType", itemType, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersItemsEmbedded(boolean, boolean)
     */
    public void onMembersItemsEmbedded(boolean itemsEmbedded, boolean isDefault)
    {
        set("itemsEmbedded", itemsEmbedded, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersLanguage(com.midaza.tools.ptj.configuration.Language, boolean)
     */
    public void onMembersLanguage(Language language, boolean isDefault)
    {
        set("language", language.toString(), !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersSerialized(boolean, boolean)
     */
    public void onMembersSerialized(boolean serialized, boolean isDefault)
    {
        set("serialized", serialized, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onMembersUnicode(boolean, boolean)
     */
    public void onMembersUnicode(boolean unicode, boolean isDefault)
    {
        set("unicode", unicode, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onPtDBOneFile(boolean, boolean)
     */
    public void onPtDBOneFile(boolean oneFile, boolean isDefault)
    {
        set("oneFile", oneFile, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onPtPhysicalName(java.lang.String, boolean)
     */
    public void onPtPhysicalName(String name, boolean isDefault)
    {
        set("name", name, !isDefault);
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#onSchemaServer(java.lang.String, boolean)
     */
    public void onSchemaServer(String server, boolean isDefault)
    {
        set("server", server, !isDefault);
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
    public void finishedClasses()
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
    public void finishedClassesMembers()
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
    public void finishedDatabases()
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedGlobal()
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
    public void finishedIndexes()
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
    public void finishedMasterSchema()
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
    public void finishedPackages()
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedSchema()
    {
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#finished*()
     */
    public void finishedSchemata()
   {
   }
       

    /**
     * print configuration to stream <code>ps</code>
     * @param  c   configuration
     * @param  ps  stream
     */
    public static void printConfiguration(Configuration c, PrintStream ps)   {
        // Only ContextException is caught here. set already converts its own ContextException into
        // the unchecked ConfigurationRuntimeException, and that exception is not handled by this
        // catch, so it leaves this method.
        try {
            // A new visitor for each call keeps entries from earlier prints out of this output,
            // because a visitor's context is never cleared.
            ConfigurationToContextVisitor vis = new ConfigurationToContextVisitor();
            // Explicitly false, so the printout lists only the settings the configuration reports
            // as non-default.
            vis.setGenerateAllDefaults(false);
            c.visit(vis);
            vis.getContext().print(ps);
            }
        catch (ContextException exc) {
            // Reports the failure on the same stream the context would have gone to, instead of
            // throwing.
            ps.println("caught Exception: " + exc);
            }
        }

    /**
     * Context set wrapper
     * @param key
     * @param value
     * @param write
     * @throws ConfigurationRuntimeException
     */
    private void set(String key, int value, boolean write) throws ConfigurationRuntimeException
    {
      set(key, Integer.toString(value) , write);
    }
    
    /**
     * Context set wrapper
     * @param key
     * @param value
     * @param write
     * @throws ConfigurationRuntimeException
     */
    private void set(String key, String value, boolean write) throws ConfigurationRuntimeException
    {
        // The write flag is each caller's !isDefault, and generateAllDefaults overrides it.
        // Example: onIndexUnique(true, true) passes write=false, so nothing is stored unless
        // generateAllDefaults is set, in which case unique=true is written. The int, boolean and
        // String[] overloads convert their value to text before they reach this check, so the
        // conversion runs even when nothing is written.
        if (write || generateAllDefaults )  
          try {
            // Stores the text under key at the current path. After startIndex for an index named
            // personNameIndex, onIndexUnique(true, false) stores unique=true at
            // indexes/personNameIndex. Booleans arrive as the literal strings true or false, and
            // ints as decimal text from Integer.toString.
            ctx.set(currentPath, key, value);
            }
          catch (ContextException exc) {
            // ContextException is checked, but the visitor callbacks declare no exceptions, so it
            // is rethrown wrapped in ConfigurationRuntimeException. That exception then propagates
            // out of the on* callback into the code driving the visit.
            throw new ConfigurationRuntimeException(exc);
            }
    }
    
    /**
     * Context set wrapper
     * @param key
     * @param value
     * @param write
     * @throws ConfigurationRuntimeException
     */
    private void set(String key, boolean value, boolean write) throws ConfigurationRuntimeException
    {
      set(key, value ? "true" : "false", write);
    }
    
    /**
     * Context set wrapper
     * @param key
     * @param value
     * @param write
     * @throws ConfigurationRuntimeException
     */
    private void set(String key, String[] value, boolean write) throws ConfigurationRuntimeException
    {
      set(key, StringHelper.listToString(Arrays.asList(value), ','), write);
    }
    
    /**
     * if property is set to true, all properties get written to the context
     * (also default properties),
     * otherwise only not default properties get written
     * @param generateAllDefaults
     */
    public void setGenerateAllDefaults(boolean generateAllDefaults) {
        // Must be set before the visit, because the flag is read only when a value is set. Values
        // already visited are not written again after a later change.
        this.generateAllDefaults = generateAllDefaults;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClass(ClassConfiguration clsCfg)
    {
        // Class values go under classes/<class name>. The onClassOrInterface* values reported
        // while this path is current land in the same place.
        currentPath = new String[]{"classes", clsCfg.getName()};
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClasses()
    {
        // Grouping callbacks like this one set no path. Returning true asks the caller to visit
        // the children; DatabaseConfiguration.visit, for its own start call, skips everything when
        // the result is false.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClassesMember(MemberConfiguration memCfg)
    {
        // The member path nests under its owning class by the class name the member configuration
        // reports. Members of class A therefore land at classes/A/members/<member>, apart from the
        // class's own values at classes/A.
        currentPath = new String[]{"classes", memCfg.getClassName(), "members", memCfg.getName()};
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startClassesMembers()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startDatabaseConfiguration(DatabaseConfiguration dbCfg)
    {
        // Database values go to databases/<name>. DatabaseConfiguration.visit calls this before
        // super.visit, so values reported during super.visit also land here unless a path-setting
        // start* method runs in between.
        currentPath = new String[]{ "databases", dbCfg.getName() };        
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startDatabases()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startGlobal()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startGlobalConfiguration(GlobalConfiguration glbCfg)
    {
        // Global values use the path array constant from RegistrationConstants. That array object
        // itself becomes currentPath and is passed to the context on each set.
        currentPath = RegistrationConstants.PATH_GLOBAL;
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndex(IndexConfiguration indCfg)
    {
        // Index values such as class, unique and fulltext go under indexes/<index name>.
        currentPath = new String[] { "indexes", indCfg.getName() };
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexes()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexMemberConfiguration(IndexMemberConfiguration indMemCfg)
    {
        // Index members nest under their index by the index name the member reports:
        // indexes/<index>/members/<member>. This keeps each member's significance, descending and
        // lexicalOrder values apart.
        currentPath = new String[]{"indexes", indMemCfg.getIndexName(), "members", indMemCfg.getName()};
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startIndexServiceConfiguration(IndexServiceConfiguration indSrvCfg)
    {
        // Service entries sit beside the members under the same index, at
        // indexes/<index>/services/<service>.
        currentPath = new String[]{ "indexes", indSrvCfg.getIndexName(), "services", indSrvCfg.getName() };
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startInterface(InterfaceConfiguration intfCfg)
    {
        // Interfaces get their own subtree, interfaces/<name>. Keys such as alias and schema,
        // which classes also use, therefore do not meet class entries of the same name.
        currentPath = new String[]{"interfaces", intfCfg.getName()};
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startInterfaces()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startMasterSchemaConfiguration(SchemaConfiguration mSchCfg)
    {
        // Master schemata get the masterschemata/<name> subtree, separate from the schemata/<name>
        // subtree used by startSchemaConfiguration, although both receive a SchemaConfiguration.
        currentPath = new String[]{"masterschemata", mSchCfg.getName()};
        currentPath[1] = mSchCfg.getName();
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startMasterSchemata()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startPackages()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startPtDBConfiguration(PtDBConfiguration dbCfg)
    {
        // Leaves currentPath unchanged, so values written after it go under the path set by the
        // last path-setting start* call. For example, that is databases/<name> when it follows
        // startDatabaseConfiguration.
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startSchemaConfiguration(SchemaConfiguration schCfg)
    {
        // Plain schemata go under schemata/<name>. The schema key written for classes and
        // databases stays under their own paths, so equal key names do not collide.
        currentPath = new String[]{ "schemata", schCfg.getName()};
        return true;
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.ptj.configuration.ConfigurationVisitor#start*()
     */
    public boolean startSchemata()
    {
        return true;
    }

}
