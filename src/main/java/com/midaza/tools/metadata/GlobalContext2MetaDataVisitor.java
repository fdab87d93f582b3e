/*
 * Reads a metadata ini file into a GlobalMetaData tree. read() parses the file into a Context,
 * points a new visitor at a fresh GlobalMetaData, lets the Context walk it, then calls finish().
 * The base class's beginSection sends each section by path length to resolve0, resolve2 or
 * resolve4. These set the shared currentSection code and currentMetaData target. Each following
 * entry is routed by that code to one setXxxKey method, and keys no setter accepts are reported as
 * unrecognized. Index metadata is cached by name across sections, and the global unicode and
 * hasExtent values are buffered separately until finish().
 */
package com.midaza.tools.metadata;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.PackageMetaData;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ParseException;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.jdoxml.XmlDumperVisitor;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;
import com.midaza.tools.util.app.CompilationDumper;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Visitor that feeds the metadata.ini, the context for the metadata of the compilation.
 */
public class GlobalContext2MetaDataVisitor extends Context2MetaDataVisitor {
    /**
     * The section codes are declared again here because the base class's copies are private. They
     * must keep the same values, since the base ignore() writes its own -1 into currentSection and
     * the switch in entry compares against these.
     */
    private static final boolean DEBUG = false;
    private static final PrintStream ps = System.out;
    private static final int SECTION_IGNORED = -1;
    private static final int SECTION_GLOBAL = 0;
    private static final int SECTION_CLASSES = 1;
    private static final int SECTION_CLASSES_MEMBERS = 2;
    private static final int SECTION_DATABASES = 3;
    private static final int SECTION_INDEXES = 4;
    private static final int SECTION_INDEXES_MEMBERS = 5;
    private static final int SECTION_INDEXES_SERVICES = 6;
    private static final int SECTION_INTERFACES = 7;
    /**
     * section [packages/foo]
     */
    private static final int SECTION_PACKAGES = 9;
    private static final int SECTION_SCHEMATA = 10;
    /**
     * Global metadata that receives the values read.
     */
    private GlobalMetaData targetGlobalData; 
    /**This holds non-SE properties. */
    private NonStandardGlobalMetaData nonStandardGlobalData = new NonStandardGlobalMetaData();
    /**
     * Index metadata by index name.
     */
    private Map name2IndexMetaData = new HashMap<>();
    public GlobalContext2MetaDataVisitor(CompilationOutputReporter outputReporter) {
        super(outputReporter);
    }
    /**
     * Adds the entry to the current section.
     */
    public void entry(String key, String value) throws ParseException {
        // currentSection and currentMetaData were set by the last resolve call, so each cast below
        // matches the object resolve stored for that code. No case handles
        // SECTION_INDEXES_SERVICES, so every entry in such a section reaches the report at the
        // end.
        switch (currentSection) {
            // Entries of ignored sections are dropped silently, since ignore() already reported
            // the section once.
            case SECTION_IGNORED:
                return;
            case SECTION_GLOBAL:
                // Each setter returns true when it consumed the key, so only a false result breaks
                // out to the report below. A ParseException from getBoolean or getInt propagates
                // to the caller instead.
                if (setGlobalKey((GlobalMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_CLASSES:
                if (setClassKey((ClassMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_CLASSES_MEMBERS:
                if (setMemberKey((FieldMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_DATABASES:
                if(setDatabaseKey((DatabaseMetaData)currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_INDEXES:
                if (setIndexKey((IndexMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_INDEXES_MEMBERS:
                if (setIndexMemberKey((IndexMemberMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_INTERFACES:
                if(setInterfaceKey((ClassMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_PACKAGES:
                /**
                 * notice that only key 'schema=foo' is allowed.
                 */
                if (setPackageKey((PackageMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
            case SECTION_SCHEMATA:
                if (setSchemaKey((DbOrSchemaMetaData) currentMetaData, key, value)) {
                    return;
                }
                break;
        }
        // Reached for unknown keys: key "foo" with value "1" yields "unrecognized property:
        // 'foo=1'" at the entry's location with severity 1, and the entry has no other effect.
        getOutputReporter().report(
            new ConfigurationMessage(
                new StringBuffer("unrecognized property: '")
                .append(key).append("=").append(value).append("'")
                .toString(), getCurrentLocation(), 1));
    }
    /**
     * Must be called after the context has been visited. Propagates the
     * non-standard values and removes self-registered classes that are
     * neither built in, embedded nor marked persistent.
     */
    public final void finish() {
        // This runs first so the buffered global unicode and hasExtent settings reach the target
        // before any class is pruned.
        nonStandardGlobalData.propagateValues(targetGlobalData);
        // Removal goes through the iterator itself, so entries can be dropped while the loop walks
        // the collection.
        Iterator allClassMetaData = targetGlobalData.getAllClassMetaData();
        while (allClassMetaData.hasNext()) {
            ClassMetaData classMetaData = (ClassMetaData) allClassMetaData.next();
            // A class survives if any clause fails: it is built in, it is embedded, it is
            // registered to a different class metadata (as an interface with an implementation key
            // is), or its extension holds Boolean.TRUE. For example, a class section with only
            // unicode=true, not embedded and registered to itself, has a null extension and is
            // removed.
            if (!classMetaData.isBuiltIn()
                && !classMetaData.getEmbedded()
                && classMetaData.getRegisteredClassMetaData() == classMetaData
                // Now, if the following flag has not been set by a persistent=
                // entry in the [classes/foo] section, remove this from global data.
                && (classMetaData.getExtension() == null || (!((Boolean) classMetaData.getExtension()).booleanValue()))) {
                allClassMetaData.remove();
            }
        }
    }
    /**
     * Returns null for any name never created through getOrCreateIndexMetaData, and always for
     * PtName_nameIdx, since that index is never put into the map.
     */
    public final IndexMetaData getIndexMetaData(String indexName) {
        return (IndexMetaData) name2IndexMetaData.get(indexName);
    }
    /**
     * Either creates a new IndexMetaData with the supplied
     * name or returns the IndexMetaData with the given name if one was created before.
     */
    public final IndexMetaData getOrCreateIndexMetaData(String indexName) {
        IndexMetaData ret = getIndexMetaData(indexName);
        if (ret == null) {
            // This name is not cached. Each call fetches the index from the built-in Name class
            // metadata, which must already be present in targetGlobalData.
            if (indexName.equals("PtName_nameIdx")) { 
                // The name index is taken from the built-in Name class.
                ClassMetaData c = targetGlobalData.getClassMetaData("com.midaza.odmg.adapter.poet.Name"); 
                ret = c.getUsedIndex(indexName);
            } else {
                // Caching by name lets useIndexes lists, [indexes/x] sections and
                // [indexes/x/members/y] sections all write to one object. For example,
                // useIndexes=a,b followed by [indexes/a] configures the same index a.
                ret = makeIndexMetaData(indexName);
                name2IndexMetaData.put(indexName, ret);
            }
        }
        return ret;
    }
    /**
     * Reads the given file and dumps the resulting metadata.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the path of the ini file, and a CompilationDumper receives all messages
        // reported while reading it.
        File mdini = new File(args[0]);
        CompilationDumper compilationDumper = new CompilationDumper();
        GlobalMetaData globalMetaData = GlobalContext2MetaDataVisitor.read(compilationDumper, mdini);
        XmlDumperVisitor dumper = new XmlDumperVisitor();
        // Values are propagated before dumping, so both the text dump and the XML visitor output
        // after the separator show the propagated state.
        globalMetaData.propagateValues();
        System.out.println(globalMetaData.getDump());
        System.out.println("----------------------------------------");
        globalMetaData.visit(dumper);
    }
    /**
     * Creates a new IndexMetaData with the supplied name.
     */
    private final IndexMetaData makeIndexMetaData(String indexName) {
        // Creates a fresh index without caching it; getOrCreateIndexMetaData does the caching.
        IndexMetaData ret = new IndexMetaData(indexName);
        return ret;
    }
    /**
     * Reads metadata.ini.
     */
    public static GlobalMetaData read(
        CompilationOutputReporter outputReporter,
        File metaDataIniFile)
        throws IOException, ContextException {
        Context context = Context.create();
        InputStream inputStream = new FileInputStream(metaDataIniFile);
        context.read(inputStream, metaDataIniFile);
        GlobalContext2MetaDataVisitor contextVisitor =
            new GlobalContext2MetaDataVisitor(outputReporter);
        GlobalMetaData target =
            new GlobalMetaData(BindingSupport.getBindingSupport(), false);
        // The target must be set before visit, because the resolve methods dereference
        // targetGlobalData as soon as the first section arrives.
        contextVisitor.setTargetData(target);
        context.visit(contextVisitor);
        // finish() must follow visit, since persistent flags and buffered global values are
        // complete only after the last entry.
        contextVisitor.finish();
        return target;
    }
    /**
      * The section has the path /
      */
    protected void resolve0(String[] path) {
        // The root section, with an empty path, writes to the global metadata itself. Because this
        // reads targetGlobalData, setTargetData must have run first.
        currentMetaData = targetGlobalData; // [] --> GlobalMetaData
        currentSection = SECTION_GLOBAL;
    }
    /**
      * The section has the path [foo/bar]
      */
    protected void resolve2(String[] path) {
        // path[0] picks the category and path[1] names the object; e.g. a section [classes/x]
        // gives "classes" and "x".
        if (path[0].equals("classes")) {
            currentSection = SECTION_CLASSES;
            currentMetaData = targetGlobalData.getOrCreateClassMetaData(path[1]); 
            // The class's package metadata is created as well, so a package entry exists even
            // without its own [packages/...] section.
            targetGlobalData.getOrCreatePackageMetaData(((ClassMetaData) currentMetaData).getPackageName());
        } else if (path[0].equals("databases")) { 
            currentSection = SECTION_DATABASES;
            currentMetaData = targetGlobalData.getOrCreateDatabaseMetaData(path[1]);
        } else if (path[0].equals("indexes")) { 
            currentSection = SECTION_INDEXES;
            currentMetaData = getOrCreateIndexMetaData(path[1]);
        } else if (path[0].equals("interfaces")) { 
            currentSection = SECTION_INTERFACES;
            currentMetaData = targetGlobalData.getOrCreateClassMetaData(path[1]);
            targetGlobalData.getOrCreatePackageMetaData(((ClassMetaData) currentMetaData).getPackageName());
        } else if(path[0].equals("packages")) {
            currentSection = SECTION_PACKAGES;
            currentMetaData = targetGlobalData.getOrCreatePackageMetaData(path[1]);
        } else if(path[0].equals("schemata")) {
            currentSection = SECTION_SCHEMATA;
            currentMetaData = targetGlobalData.getOrCreateSchemaMetaData(path[1]);
        } else {
            // Unknown categories go to ignore(), which reports the section and sets
            // SECTION_IGNORED so its entries are dropped.
            ignore(path);
        }
    }
    /**
      * The section has the path [foo/bar/xx/yy]
      */
    protected void resolve4(String[] path) {
        // Only [classes/<class>/members/<field>] and [indexes/<index>/members or services/<x>] are
        // recognized among four-part paths. The class and field metadata are created on demand.
        if (path[0].equals("classes")) { 
            if (path[2].equals("members")) { 
                currentSection = SECTION_CLASSES_MEMBERS;
                ClassMetaData classMetaData = targetGlobalData.getOrCreateClassMetaData(path[1]);
                currentMetaData = classMetaData.getOrCreateFieldMetaData(path[3]);
            } else {
                ignore(path);
            }
        } else if (path[0].equals("indexes")) { 
            // For "members" this branch sets the section, and the else-if below is skipped. For
            // "services" only the code changes, and currentMetaData keeps the previous section's
            // object. Any other third part is ignored, e.g. [indexes/i/keys/k].
            if (path[2].equals("members")) { 
                currentSection = SECTION_INDEXES_MEMBERS;
                IndexMetaData indexMetaData =
                    getOrCreateIndexMetaData(path[1]);
                currentMetaData = indexMetaData.getOrCreateIndexMemberMetaData(path[3]);
            }
            if (path[2].equals("services")) { 
                currentSection = SECTION_INDEXES_SERVICES;
            } else if (!path[2].equals("members")) {
                ignore(path);
            }
        } else {
            ignore(path);
        }
    }
    /**
     * Each recognized key also clears its IsDefault flag, so an explicit value is told apart from
     * an inherited default.
     */
    private boolean setClassKey(ClassMetaData classMetaData, String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("embedded")) {
            classMetaData.setEmbedded(getBoolean(value));
            classMetaData.setEmbeddedIsDefault(false);
            return true;
        } else if (key.equalsIgnoreCase("unicode")) { 
            classMetaData.setUnicode(getBoolean(value));
            classMetaData.setUnicodeIsDefault(false);
            return true;
        } else if (key.equalsIgnoreCase("useIndexes")) { 
            // useIndexes takes a comma-separated list. For example, "a,b" attaches indexes a and
            // b, creating either one if it was not seen before.
            String[] indexNames = StringHelper.stringToArray(value, ',');
            for (int i = 0; i < indexNames.length; i++) {
                IndexMetaData indexMetaData =
                    getOrCreateIndexMetaData(indexNames[i]);
                classMetaData.addUsedIndex(indexMetaData);
            }
            return true;
        } else {
            // Keys not specific to classes fall through to the handler shared with interfaces; a
            // false result there leads to the unrecognized report.
            return setClassOrInterfaceKey(classMetaData, key, value);
        }
    }
    private boolean setClassOrInterfaceKey(ClassMetaData data, String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("alias")) { 
            data.setAlias(value);
            data.setAliasIsDefault(false);
            return true;
        } else
        if (key.equalsIgnoreCase("hasExtent")) { 
            data.setHasExtent(getBoolean(value));
            data.setHasExtentIsDefault(false);
            return true;
        } else
        if (key.equalsIgnoreCase("persistent")) { 
            // The Boolean stored as the extension is what finish() tests. Unlike other keys, the
            // registration to itself is marked as default here. persistent=false stores FALSE,
            // which still leaves the class open to removal in finish() unless another clause keeps
            // it.
            boolean isPersistent = getBoolean(value);
            data.setExtension(new Boolean(isPersistent));
        	if (isPersistent) {
            	data.setRegisteredClassMetaData(data);
            	data.setRegisteredClassMetaDataIsDefault(true);
            }
            return true;
        } else
        if (key.equalsIgnoreCase("schema")) { 
            // The schema value is discarded and only a deprecation message is reported. Returning
            // true avoids a second, unrecognized report.
            getOutputReporter().report(
                new DeprecatedKeyUserMessage("schema", getCurrentLocation()));
            return true;
        }
        else if(key.equalsIgnoreCase("weak")) {
            data.setWeakIsDefault(false);
            data.setWeak(getBoolean(value));
            return true;
        }
        else {
            return false;
        }
    }
    private boolean setDatabaseKey(DatabaseMetaData data, String key, String value) throws ParseException {
        // location is accepted and discarded, so it neither changes the metadata nor triggers a
        // report.
        if (key.equalsIgnoreCase("location")) { 
            // accepted, but ignored
            return true;
        } else
        if (key.equalsIgnoreCase("name")) { 
            data.setPhysicalName(value);
            data.setPhysicalNameIsDefault(false);            
            return true;
        } else
        if (key.equalsIgnoreCase("oneFile")) { 
            data.setOneFile(getBoolean(value));
            data.setOneFileIsDefault(false);            
            return true;
        } else
        if (key.equalsIgnoreCase("schema")) { 
            data.setSchemaName(value);
            data.setSchemaNameIsDefault(false);            
            return true;
        }
        else {
            return false;
        }
    }
    private boolean setGlobalKey(GlobalMetaData globalData, String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("backend")) {
            // accepted, but ignored: the options editor writes it, the product chooses the backend
            return true;
        } else
        if (key.equalsIgnoreCase("containerType")) { 
            // containerType only produces an obsolete notice, with an empty hint text.
            getOutputReporter().report(
                new ObsoleteKeyUserMessage("containerType", getCurrentLocation(), ""));
            return true;
        } else
        if (key.equalsIgnoreCase("defaultDatabasePath")) { 
            globalData.setDefaultDatabasePath(new File(value));
            globalData.setDefaultDatabasePathIsDefault(false);
            return true;
        } else
        if (key.equalsIgnoreCase("nameSignificance")) {
            // A non-numeric value is reported with severity 2 and the previous setting stays;
            // returning true still suppresses the unrecognized report. For example, "abc" gives
            // "Invalid value 'abc' for nameSignificance". No range check is applied.
            int newValue;
            try {
                newValue = Integer.parseInt(value);
            } catch(NumberFormatException ex) {
                getOutputReporter().report(
                    new ConfigurationMessage(
                        new StringBuffer(
                            "Invalid value '").append(value).append("' for ").append("nameSignificance").toString(), 
                        getCurrentLocation(),
                        2));
                return true;
            }
            globalData.setNameSignificance(newValue);
            globalData.setNameSignificanceIsDefault(false);            
            return true;
        } else
        if (key.equalsIgnoreCase("nameUnique")) { 
            // Unlike getBoolean, any value other than "true" (in any case) sets false without
            // error, e.g. "yes" gives false.
            globalData.setNameUnique("true".equalsIgnoreCase(value)); 
            globalData.setNameUniqueIsDefault(false);            
            return true;
        } else
        if (key.equalsIgnoreCase("oneFile")) { 
            getOutputReporter().report(
                new DeprecatedKeyUserMessage("oneFile", getCurrentLocation()));
            return true;
        } else
        if (key.equalsIgnoreCase("rootPath")) { 
            getOutputReporter().report(
                new DeprecatedKeyUserMessage("rootPath", getCurrentLocation()));
            return true;
        } else
        if (key.equalsIgnoreCase("unicode")) { 
            // The global unicode and hasExtent values are kept in nonStandardGlobalData and reach
            // targetGlobalData only in finish().
            nonStandardGlobalData.setUnicode(getBoolean(value));
            nonStandardGlobalData.setUnicodeIsDefault(false);            
            return true;
        } else
        if (key.equalsIgnoreCase("hasExtent")) { 
            nonStandardGlobalData.setHasExtent(getBoolean(value));
            nonStandardGlobalData.setHasExtentIsDefault(false);            
            return true;
        }
        else {
            return false;
        }
    }
    private boolean setIndexKey(IndexMetaData indexMetaData, String key, String value) throws ParseException {
        // The class, members and service keys set values without touching any IsDefault flag.
        if (key.equalsIgnoreCase("class")) { 
            indexMetaData.setClassName(value);
            return true;
        } else
        if (key.equalsIgnoreCase("fulltext")) { 
            indexMetaData.setFulltext(getBoolean(value));
            indexMetaData.setFulltextIsDefault(false);
            return true;
        } else
        if (key.equalsIgnoreCase("members")) { 
            // members is split at commas into a list, e.g. "a,b" gives two member names.
            indexMetaData.setMembers(
                StringHelper.stringToList(value, ','));
            return true;
        } else
        if (key.equalsIgnoreCase("service")) { 
            indexMetaData.setService(value);
            return true;
        } else
        // Service properties
        if (key.equalsIgnoreCase("unique")) { 
            indexMetaData.setUniqueIsDefault(false);
            indexMetaData.setUnique(getBoolean(value));
            return true;
        } else
        if (key.equalsIgnoreCase("explicit")) { 
            indexMetaData.setExplicitIsDefault(false);
            indexMetaData.setExplicit(getBoolean(value));
            return true;
        } else
        if (key.equalsIgnoreCase("maxEntries")) { 
            indexMetaData.setMaxEntriesIsDefault(false);
            // getInt limits both counts to 16 through 1024: "8" raises ParseException "Integer '8'
            // out of range [16, 1024]". A non-numeric value raises NumberFormatException from
            // Integer.parseInt instead.
            indexMetaData.setMaxEntries(getInt(value, 16, 1024));
            return true;
        } else
        if (key.equalsIgnoreCase("maxDupEntries")) { 
            indexMetaData.setMaxDupEntriesIsDefault(false);
            indexMetaData.setMaxDupEntries(getInt(value, 16, 1024));
            return true;
        } else {
            return false;
        }
    }
    private boolean setIndexMemberKey(IndexMemberMetaData indexMemberMetaData, String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("descending")) { 
            indexMemberMetaData.setDescendingIsDefault(false);
            indexMemberMetaData.setDescending(getBoolean(value));
            return true;
        } else
        if (key.equalsIgnoreCase("lexicalOrder")) { 
            indexMemberMetaData.setLexicalOrderIsDefault(false);
            indexMemberMetaData.setLexicalOrder(getBoolean(value));
            return true;
        } else
        if (key.equalsIgnoreCase("significance")) { 
            // Significance is limited to 0 through 255 by getInt, e.g. 300 raises ParseException.
            indexMemberMetaData.setSignificance(getInt(value, 0, 255));
            indexMemberMetaData.setSignificanceIsDefault(false);
            return true;
        } else {
            return false;
        }
    }
    private boolean setInterfaceKey(ClassMetaData interfaceMetaData, String key, String value) throws ParseException {
        // The implementation's class metadata is created on demand in the interface's global
        // metadata. Order within the section matters: persistent=true before implementation keeps
        // the interface registered to itself. A persistent=true after implementation overwrites
        // that registration with the interface itself.
        if (key.equalsIgnoreCase("implementation")) { 
            ClassMetaData registeredClassMetaData =
                interfaceMetaData.getGlobalMetaData().getOrCreateClassMetaData(value);
            Boolean isPers = (Boolean) interfaceMetaData.getExtension();
            // If the interface has been marked earlier to be persistent,
            // the implementation property is ignored.
            if(isPers == null || !isPers.booleanValue()) {
                interfaceMetaData.setRegisteredClassMetaData(registeredClassMetaData);
	            interfaceMetaData.setRegisteredClassMetaDataIsDefault(false);
            }
            return true;
        } else {
            return setClassOrInterfaceKey(interfaceMetaData, key, value);
        }
    }
    private boolean setMemberKey(FieldMetaData fieldMetaData, String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("binaryType")) { 
            // Only PtStorage and PtBlob are mapped, case-insensitively, to incremental true or
            // false. Any other value leaves the flag unchanged and is reported as a deprecated key
            // whose text includes the value, e.g. "Deprecated key: 'binaryType = X'.".
            if (value.equalsIgnoreCase("PtStorage")) {
                fieldMetaData.setIncremental(true);
                fieldMetaData.setIncrementalIsDefault(false);
            } else if(value.equalsIgnoreCase("PtBlob")) {
                fieldMetaData.setIncremental(false);
                fieldMetaData.setIncrementalIsDefault(false);
            } else {
                getOutputReporter()
                    .report(
                        new DeprecatedKeyUserMessage(
                            new StringBuffer("binaryType = ").append(value).toString(),
                            getCurrentLocation()));
            }
            return true;
        } else if (key.equalsIgnoreCase("containerType")) { 
            ObsoleteKeyUserMessage obsoleteKeyUserMessage;
            // The value is compared case-sensitively, so only exactly "class" adds the hint; any
            // other value gives an empty hint.
            obsoleteKeyUserMessage =
                new ObsoleteKeyUserMessage(
                    "containerType",
                    getCurrentLocation(),
                    value.equals("class")
                        ? "Please use 'embedded=false' instead of 'containerType=class'." 
                        : ""); 
            getOutputReporter().report(obsoleteKeyUserMessage);
            return true;
        } else if (key.equalsIgnoreCase("depend")) { 
            fieldMetaData.setDepend(getBoolean(value));
            fieldMetaData.setDependIsDefault(false);            
            return true;
        } else if (key.equalsIgnoreCase("itemType")) { 
            // itemType names a type whose metadata is created on demand in targetGlobalData.
            fieldMetaData.setItemType(targetGlobalData.getOrCreateTypeMetaData(value));
            fieldMetaData.setItemTypeIsDefault(false);            
            return true;
        } else if (key.equalsIgnoreCase("serialized")) { 
            fieldMetaData.setSerialized(getBoolean(value));
            fieldMetaData.setSerializedIsDefault(false);            
            return true;
        } else if (key.equalsIgnoreCase("embedded")) { 
            fieldMetaData.setEmbedded(getBoolean(value));
            fieldMetaData.setEmbeddedIsDefault(false);            
            return true;
        } else if (key.equalsIgnoreCase("itemsEmbedded")) { 
            fieldMetaData.setItemsEmbedded(getBoolean(value));
            fieldMetaData.setItemsEmbeddedIsDefault(false);            
            return true;
        } else if (key.equalsIgnoreCase("unicode")) { 
            fieldMetaData.setUnicodeIsDefault(false);
            fieldMetaData.setUnicode(getBoolean(value));
            return true;
        } else {
            return false;
        }
    }
    private boolean setPackageKey(PackageMetaData pkg, String key, String value) throws ParseException {
        // Only schema is accepted in package sections; entry reports any other key as
        // unrecognized.
        if(key.equalsIgnoreCase("schema")) {
            pkg.setSchema(value);
            return true;
        } else {
            return false;
        }
    }
    private boolean setSchemaKey(DbOrSchemaMetaData schema, String key, String value) throws ParseException {
        // server is accepted and discarded, while name and oneFile also clear their IsDefault
        // flags.
        if(key.equalsIgnoreCase("name")) {
            schema.setPhysicalName(value);
            schema.setPhysicalNameIsDefault(false);
            return true;
        } else if(key.equalsIgnoreCase("oneFile")) {
            schema.setOneFile(getBoolean(value));
            schema.setOneFileIsDefault(false);
            return true;
        } else if(key.equalsIgnoreCase("server")) {
            // accepted, but ignored
            return true;
        } else {
            return false;
        }
    }
    /**
     * Sets the global metadata that receives the values read.
     * Must be set before any of the resolve methods are called.
     */
    public void setTargetData(GlobalMetaData data) {
        // Must run before the Context is visited. resolve0 copies this field into currentMetaData
        // and the other resolve methods call it directly, so an unset target gives a null global
        // section or a NullPointerException.
        this.targetGlobalData = data;
    }
}
