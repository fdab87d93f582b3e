/*
 * Checks a persistence configuration against the actual classes and interfaces it names, and
 * reports or repairs each mismatch through foundIssue. startClass fills currentFieldMap with the
 * class's persistent fields, which startClassesMember later consults. startIndex fills
 * aggregateFieldMap with all fields of the index's class before checking the index's member names.
 * Repair actions are anonymous Runnables that edit persistenceConf or the visited configuration;
 * some read currentConfiguration when they run, which works because foundIssue runs them at once.
 */
package com.midaza.tools.ptj.configuration.check;

import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.ClassOrInterfaceConfiguration;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.ptj.configuration.InterfaceConfiguration;
import com.midaza.tools.ptj.configuration.MemberConfiguration;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.PersistentFieldFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ConsistencyCheckVisitor extends CheckVisitor {

    /**
     * Persistent fields of the class being visited, keyed by getFullName. treatFields sets it and
     * finishedClass clears it.
     */
    private Map currentFieldMap;

    /**
     * All fields of the current index's class, keyed by getFullName. Each startIndex that names a
     * class rebuilds it.
     */
    private Map aggregateFieldMap;

    /**
     * Type names configured as persistence capable. They are read once at construction and used to
     * accept field types.
     */
    private Set persistenceCapableTypes;

    ConsistencyCheckVisitor(CompilationOutputReporter theReporter, ClassesPersistenceConfiguration theConf, boolean doRepair) {
        super(theReporter, theConf, doRepair);
        persistenceCapableTypes = new HashSet(Arrays.asList(theConf.getPersistenceCapableTypeNames()));
    }

    /**
     * Reports a field of a persistence-capable class whose type is not in persistenceCapableTypes,
     * unless its member configuration already marks it serialized or embedded. Fields of classes
     * that are not persistence capable, and fields of a listed type, pass without an issue.
     */
    private void checkFieldAllowed(final ClassConfiguration config, final AbstractField f) {
    	if (!config.getPersistenceCapable()) {
    		return;
    	}
    	if (persistenceCapableTypes.contains(f.getTypeName())) {
    		return;
    	}
    	
    	if (config.existsMemberConfiguration(f.getName())) {
    		try {
    			MemberConfiguration memberConfig = config.getMemberConfiguration(f.getName());
    			if (memberConfig.getSerialized() || memberConfig.getEmbedded()) {
    				return;
    			}
    		} catch (IOException ex) {
    			// When the member configuration cannot be read, an unreadable-field issue is
    			// reported and control falls through, so the non-pc issue below is reported as
    			// well.
    			foundIssue(CheckIssue.get(CheckIssueTemplate.CLASS_FIELD_NOT_READABLE, f.getFullClassName(), f.getName(), ex.getMessage(), null));
    		}
    	} 
    	// The repair fetches the member configuration again and sets it serialized, after first
    	// clearing the serialized-is-default flag. A read failure leaves the field as it was.
    	foundIssue(CheckIssue.get(CheckIssueTemplate.CLASS_FIELD_NOT_PC, f.getFullClassName(), f.getName(), f.getTypeName(), new Runnable() {
    		public void run() {
    			try {
    				MemberConfiguration conf = config.getMemberConfiguration(f.getName());
    				conf.setSerializedIsDefault(false);
    				conf.setSerialized(true);
    			} catch (IOException ex) {
    				// the field stays unrepaired
    			}
    		}
    	}));
    }

    /**
     * Checks each member name of an index against its base class. A name missing from
     * aggregateFieldMap, a member configured as serialized and a member configured as embedded
     * each yield an issue whose repair removes the name from the index, so one name can be
     * reported more than once.
     */
    private void checkIndexMembersNamesList(final IndexConfiguration config, String className) {
        final String [] memberNames = config.getMembers();
        for (int i=0; i < memberNames.length; i++) {
            if (aggregateFieldMap.get(memberNames[i]) == null) {
                // The index is copied into a final local so that the anonymous Runnable can
                // capture it.
                final int theI = i;
                foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_MEMBER_NOT_PRESENT, currentConfiguration.getName(), className, memberNames[theI], new Runnable() {
                    public void run() {
                        config.removeMember(memberNames[theI]);
                    }
                }));
            }
            
            // The member configuration is looked up in the class configuration whether or not the
            // name was found in aggregateFieldMap.
            ClassConfiguration classConf = persistenceConf.getClassConfiguration(className);
            if (classConf.existsMemberConfiguration(memberNames[i])) {
                try {
                    if (classConf.getMemberConfiguration(memberNames[i]).getSerialized()) {
                        final int theI = i;
                        foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_MEMBER_SERIALIZED, currentConfiguration.getName(), className, memberNames[theI], new Runnable() {
                            public void run() {
                                config.removeMember(memberNames[theI]);
                            }
                        }));
                    }
 
                    if (classConf.getMemberConfiguration(memberNames[i]).getEmbedded()) {
                        final int theI = i;
                        foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_MEMBER_EMBEDDED, currentConfiguration.getName(), className, memberNames[theI], new Runnable() {
                            public void run() {
                                config.removeMember(memberNames[theI]);
                            }
                        }));
                    }
                    
                } catch (IOException ex) {
                    final int theI = i;
                    // No repair action is given, so this case is only reported.
                    foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_MEMBER_NOT_READABLE, className, currentConfiguration.getName(), ex.getMessage(), null));
                    
                }
            }
        }
    }

    /**
     * Clears the per-class state, so later visits cannot use the previous class's fields or name.
     */
    public void finishedClass() {
        currentFieldMap = null;
        currentLocation = null;
        currentConfiguration = null;
    }

    public void finishedIndex() {
        currentConfiguration = null;
    }

    public void finishedInterfaces() {
        currentConfiguration = null;
    }

    private ClassOrInterface getCurrentClassOrInterface() {
        return new ClassOrInterface(getCurrentName());
    }

    /**
     * Keys are full field names, and a later field with the same full name replaces an earlier
     * one.
     */
    private static Map initFieldMap(AbstractField [] fields) {
        HashMap theMap = new HashMap();
        putInMap(fields, theMap);
        return theMap;
    }

    private static void putInMap(AbstractField[] fields, Map theMap) {
        for (int i = 0; i < fields.length; i++) {
            theMap.put(fields[i].getFullName(), fields[i]);
        }
    }

    private void reportCorrupt() {
        reporter.report(new ConfigurationMessage(
                new StringBuffer("Corrupted class definition: '").append(getCurrentName()).append("'.").toString(), currentLocation, 2));
    }

    private void reportNotFound() {
        reporter.report(new ConfigurationMessage(
                new StringBuffer("Did not find class or interface: '").append(getCurrentName()).append("'.").toString(), currentLocation, 2));
    }

    /**
     * Returns true only after the class was loaded and its persistent fields were put into
     * currentFieldMap. A class that cannot be found gives an issue whose repair removes its
     * configuration, and other read errors are only reported as exceptions.
     */
    public boolean startClass(final ClassConfiguration classConfig) {
        // Unmodified class configurations are skipped and return false.
        if (!classConfig.isModified()) {
            return false;
        }
        currentConfiguration = classConfig;
        try {
            // If the name actually denotes an interface, the repair copies the options into the
            // interface configuration and then drops the class entry.
            if (persistenceConf.isInterface(getCurrentClassOrInterface())) {
                foundIssue(CheckIssue.get(CheckIssueTemplate.INTERFACE_DECLARED_AS_CLASS, currentConfiguration.getName(), new Runnable() {
                    public void run() {
                        InterfaceConfiguration interfaceConf = persistenceConf.getInterfaceConfiguration(currentConfiguration.getName());
                        classConfig.copyTo(interfaceConf);
                        persistenceConf.removeClassConfiguration(currentConfiguration.getName());
                    }
                }));
            }

            // Collects persistent fields via PersistentFieldFilter, then builds currentFieldMap
            // and checks each field's type.
            treatFields(classConfig, persistenceConf.getFields(getCurrentClassOrInterface(), new PersistentFieldFilter(), null, false));
            return true;

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before the general IOException, so a missing class
            // becomes a removal issue instead of a reported exception.
            foundIssue(CheckIssue.get(CheckIssueTemplate.CLASS_NOT_FOUND, currentConfiguration.getName(), new Runnable() {
                public void run() {
                    persistenceConf.removeClassConfiguration(currentConfiguration.getName());
                }
            }));
            return false; 

        } catch (IOException ex) {
            reportException(new StringBuffer("While loading '").append(getCurrentName()).append("': ").toString(), ex);
        }
        return false;
    }

    public boolean startClasses() {
        return true;
    }

    /**
     * Flags a member configuration whose name has no entry in currentFieldMap, that is, no
     * persistent field of the enclosing class; the repair removes that member configuration. This
     * relies on startClass having built currentFieldMap for the enclosing class.
     */
    public boolean startClassesMember(MemberConfiguration memberConfig) {
        currentConfiguration = memberConfig;
        final MemberConfiguration theConfig = (MemberConfiguration) currentConfiguration;
        ClassOrInterfaceConfiguration config = theConfig.getEnclosingClassConfiguration();

        if (!currentFieldMap.containsKey(getCurrentName())) {
            foundIssue(CheckIssue.get(CheckIssueTemplate.CLASS_FIELD_NOT_FOUND, config.getName(), currentConfiguration.getName(), new Runnable() {
                public void run() {
                    theConfig.getEnclosingClassConfiguration().removeMemberConfiguration(theConfig.getName());
                }
            }));
        }
        return false;
    }

    /**
     * Checks a user-defined index: it loads all fields of the index's class into aggregateFieldMap
     * and then checks the member names. A missing class name is reported directly, without going
     * through foundIssue.
     */
    public boolean startIndex(final IndexConfiguration indexConfig) {
        currentConfiguration = indexConfig;
        if (indexConfig.isBuiltIn()) {
            return false;
        }

        String className = indexConfig.getClassName();
        if (className == null) {
            reporter.report(new ConfigurationMessage(new StringBuffer("No class given for index defintion: '").append(getCurrentName()).append("'.").toString(),
                    currentLocation, 2));
        } else {
            // Starts empty so that, if reading the fields fails, the map stays empty and every
            // member name is reported as not present.
            AbstractField [] fields = new AbstractField[0];
            try {
                fields = persistenceConf.getAllFields(new ClassOrInterface(className));
            } catch (IOException ex) {
                reportException(new StringBuffer("Reading fields of class '").append(className).append("': ").toString(), ex);
            }
            aggregateFieldMap = initFieldMap(fields);
        }
        checkIndexMembersNamesList(indexConfig, className);
        return false;
    }

    public boolean startIndexMemberConfiguration(IndexMemberConfiguration memberConfig) {
        currentConfiguration = memberConfig;
        memberConfig.getIndexConfiguration();
        return true;
    }

    public boolean startIndexes() {
        return true;
    }

    /**
     * Mirrors startClass for interfaces. A configured interface that is not an interface gets an
     * issue whose repair moves its options into a class configuration, and a type that cannot be
     * found gets a removal issue. Always returns false.
     */
    public boolean startInterface(final InterfaceConfiguration memberConfig) {
        if (!memberConfig.isModified()) {
            return false;
        }

        currentConfiguration = memberConfig;
        try {

            if (!persistenceConf.isInterface(getCurrentClassOrInterface())) {
                foundIssue(CheckIssue.get(CheckIssueTemplate.INTERFACE_DECLARED_AS_CLASS, currentConfiguration.getName(), new Runnable() {
                    public void run() {
                        ClassOrInterfaceConfiguration classConf = persistenceConf.getClassConfiguration(currentConfiguration.getName());
                        memberConfig.copyTo(classConf);
                        persistenceConf.removeInterfaceConfiguration(currentConfiguration.getName());
                    }
                }));
            }
            

        } catch (FileNotFoundException ex) {
            foundIssue(CheckIssue.get(CheckIssueTemplate.INTERFACE_NOT_FOUND, currentConfiguration.getName(), new Runnable() {
                public void run() {
                    persistenceConf.removeInterfaceConfiguration(currentConfiguration.getName());
                }
            }));

        } catch (IOException ex) {
            reportException(new StringBuffer("While loading '").append(getCurrentName()).append("': ").toString(), ex);
        }
        return false;
    }

    public boolean startInterfaces() {
        return true;
    }

    /**
     * Replaces currentFieldMap, so it must run before startClassesMember visits this class's
     * members; each field is then checked by checkFieldAllowed.
     */
    private void treatFields(ClassConfiguration config, AbstractField [] fields) throws IOException {
        currentFieldMap = initFieldMap(fields);
        for (int i = 0; i < fields.length; i++) {
            checkFieldAllowed(config, fields[i]);
        }
    }

}
