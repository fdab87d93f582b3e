/*
 * Checks a persistence configuration for dangling or disallowed references while the configuration
 * drives it through start, on and finished callbacks. Each start callback stores the visited node
 * in currentConfiguration, and the on callbacks cast and read that field, so they rely on the
 * matching start callback having run first. Every issue goes to foundIssue with a Runnable that,
 * when run, removes or clears the offending reference. Interface and index checks look names up in
 * two sets built once at construction.
 */
package com.midaza.tools.ptj.configuration.check;

import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.ptj.configuration.InterfaceConfiguration;
import com.midaza.tools.ptj.configuration.MemberConfiguration;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class IntegrityCheckVisitor extends CheckVisitor {

	private Set potentialImplementationNames;
	private Set indexableClassNames;
	private String currentMember;

	IntegrityCheckVisitor(CompilationOutputReporter r, ClassesPersistenceConfiguration c, boolean safe) {
		super(r, c, safe);
		// Both name arrays are copied into new hash sets, so later changes to the configuration do
		// not show up in these lookups.
		this.potentialImplementationNames = new HashSet(Arrays.asList(c.getInterfaceImplementationClassesNames(null)));
		this.indexableClassNames = new HashSet(Arrays.asList(c.getIndexableClassesNames()));
	}
	
	/**
	 * Lists the classes still using a rejected index, comma-separated, so classes A and B give "A,
	 * B". The Runnable drops the index from each of them, and it reads currentConfiguration when
	 * it runs, not when the issue was found.
	 */
	private void checkIndexUsedByOther() {
		// check for class use of this index -- this should be empty
		final List classes = ((IndexConfiguration) currentConfiguration).getUsingClasses();
		if ((classes==null) || classes.isEmpty()) return;

		// compute classes names
		StringBuffer names = new StringBuffer();
		for(Iterator iter = classes.iterator(); iter.hasNext(); ) {
			names.append(((ClassConfiguration)iter.next()).getName());
			if (iter.hasNext()) names.append(", ");
		}

		foundIssue(CheckIssue.get(CheckIssueTemplate.OBSOLETE_INDEX_USED_BY_CLASSES, 
				currentConfiguration.getName(), names.toString(),
				new Runnable(){ public void run() {
					for(Iterator iter = classes.iterator(); iter.hasNext(); ) {
						ClassConfiguration cc = (ClassConfiguration) iter.next();
						cc.removeUsedIndex(currentConfiguration.getName());
					}
				}} ));
		
	}

	public void finishedClass() {
		currentLocation = null;
		currentConfiguration = null;
	}

	public void finishedIndexMember() {
		currentConfiguration = null;
	}

	public void finishedInterfaces() {
		currentConfiguration = null;
	}
	
	public void onClassUseIndexes(String[] indexNames, boolean space ) {
		// check each index for existence
		for(int i=0; i< indexNames.length; i++) {
			if (!this.persistenceConf.existsIndexConfiguration(indexNames[i])) {
				// The loop variable changes each pass, so it is copied to a final local for the
				// Runnable to capture. The Runnable reads currentConfiguration only when run, and
				// removes the name from whatever class is current then.
				final int unFoundIndex = i;
				foundIssue(CheckIssue.get(CheckIssueTemplate.NON_DECLARED_INDEX_NAME, 
						indexNames[i], getCurrentName(),
						new Runnable(){ public void run() {
							final ClassConfiguration cc = (ClassConfiguration)currentConfiguration;
							cc.removeUsedIndex(indexNames[unFoundIndex]);
				}} ));
			}
		}
	}

	/**
	 * A null class name is reported as undefined and returns early, so one index never gets both
	 * issues. Either way, the classes still using the index are reported as well.
	 */
	public void onIndexClassName(String indexClassName) {
		if (indexClassName==null) {
			// must be defined
			foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_CLASS_NOT_DEFINED, 
					currentConfiguration.getName(),
					new Runnable(){ public void run() {
						persistenceConf.removeIndexConfiguration(currentConfiguration.getName());
					}} ));
			checkIndexUsedByOther();
			return;
		}
		
		if (!this.indexableClassNames.contains(indexClassName)) {
			// must be an indexable class
			foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_CLASS_NOT_ALLOWED, 
					currentConfiguration.getName(), indexClassName,
					new Runnable(){ public void run() {
						persistenceConf.removeIndexConfiguration(currentConfiguration.getName());
					}} ));
			checkIndexUsedByOther();
		}

	}

	/**
	 * Nothing is checked for java.lang.Object or a persistent class. Otherwise both tests run
	 * independently, so one call can raise two issues, each clearing the implementation.
	 */
	public void onInterfaceImplementation(String interfaceName, boolean classPersistent) {
		if ("java.lang.Object".equals(interfaceName)) return;
		
		// a persistence-capable interface must not be mapped to an implementation
		if (!classPersistent) {
			if ( ((InterfaceConfiguration)currentConfiguration).getPersistenceCapable() ) {
				foundIssue(CheckIssue.get(CheckIssueTemplate.INTERFACE_PC_AND_IMPLEMENTATION, 
						getCurrentName(), interfaceName,
						new Runnable(){ public void run() {
							((InterfaceConfiguration)currentConfiguration).setImplementation(null);
						}} ));
			}
		}

		// check that a mapped implementation is one of the potential implementation classes
		if (!classPersistent && !this.potentialImplementationNames.contains(interfaceName)) {
			foundIssue(CheckIssue.get(CheckIssueTemplate.INTERFACE_MAPPED_NON_PC, 
					getCurrentName(), interfaceName,
					new Runnable(){ public void run() {
						((InterfaceConfiguration)currentConfiguration).setImplementation(null);
					}} ));
		}
	}

	/**
	 * Unmodified classes, like unmodified interfaces, answer false and leave currentConfiguration
	 * unchanged.
	 */
	public boolean startClass(ClassConfiguration cc) {
		if (!cc.isModified()) return false;
		currentConfiguration = cc;
		return true;
	}

	public boolean startClasses() {
		return true;
	}

	/**
	 * Each member replaces its class as currentConfiguration until the next start callback sets it
	 * again.
	 */
	public boolean startClassesMember(MemberConfiguration mc) {
		currentMember = mc.getName();
		currentConfiguration = mc;
		return false;
	}

	/**
	 * Built-in indexes still become current, but they answer false.
	 */
	public boolean startIndex(IndexConfiguration ic) {
		currentConfiguration = ic;
		return !ic.isBuiltIn();
	}

	public boolean startIndexMemberConfiguration(IndexMemberConfiguration imc) {
		currentConfiguration = imc;
		final IndexConfiguration ic = imc.getIndexConfiguration();
		final String[] members = ic.getMembers();
		
		// The name must appear in its index's member list; otherwise the issue's Runnable removes
		// this member configuration from that index by name.
		if (!Arrays.asList(members).contains(imc.getName())) {
			foundIssue(CheckIssue.get(CheckIssueTemplate.INDEX_MEMBER_UNUSED, 
					currentConfiguration.getName(), ic.getName(),
					new Runnable(){ public void run() {
						ic.removeIndexMemberConfiguration(imc.getName());
					}} ));
		}
		
		return true;
	}

	public boolean startIndexes() {
		// The configuration builds its index-to-class map when the index section starts.
		persistenceConf.initIndexToClassMap();
		return true;
	}

	public boolean startInterface(InterfaceConfiguration ifc) {
		if (!ifc.isModified()) return false;
		currentConfiguration = ifc;
		return true;
	}

	public boolean startInterfaces() {
		return true;
	}

}
