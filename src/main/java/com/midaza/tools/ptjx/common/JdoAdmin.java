/*
 * Lazily builds the registration metadata. It copies global flags, then creates entries for each
 * non-built-in class from the user options and fills them by reading the class files. For the
 * built-in ODMG Name class, it copies the name index settings instead. Global options are copied
 * in last, and then verifiability is propagated. The method is synchronized, so concurrent first
 * calls build the data once. Later calls return the cached instance, even if the user options have
 * changed since.
 */
package com.midaza.tools.ptjx.common;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.tools.ptjx.AllUserOptionsRetriever;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.bytecode.ClassPath;

import java.util.Iterator;

/**
 * Builds and caches the registration metadata for the user's persistent classes.
 */
public class JdoAdmin {
	private CompilationOutputReporter outputReporter;
	private AllUserOptionsRetriever userOptionsRetriever;
	private ClassPath myClassPath;
	/**
	 * Stays null until the first `getRegistrationInfo` call.
	 */
	private GlobalMetaData registrationData;

	public JdoAdmin(CompilationOutputReporter outputReporter, AllUserOptionsRetriever userOptionsRetriever, ClassPath cp) {
		this.outputReporter = outputReporter;
		this.userOptionsRetriever = userOptionsRetriever;
		this.myClassPath = cp;
	}

	private void collectRegistrationInfo(ClassMetaData userOptionsData, ClassMetaData toBeFilledWithRegData) {
		RegInfoCollector rc = new RegInfoCollector(userOptionsData, toBeFilledWithRegData, myClassPath, getOutputReporter());
		rc.addAllInfo();
	}

	private CompilationOutputReporter getOutputReporter() {
		return outputReporter;
	}

	/**
	 * Returns the registration metadata. On first use it is collected from the user options
	 * and the user's class files, and cached afterwards.
	 */

	public synchronized GlobalMetaData getRegistrationInfo() {

		if (registrationData == null) {

			GlobalMetaData userData = userOptionsRetriever.getGlobalMetaData();

			registrationData = new GlobalMetaData(userOptionsRetriever.bindingSupport(), true, userData.getEnableOdmg());

			{

				for (Iterator cmds = userOptionsRetriever.getAllClassMetaData(); cmds.hasNext();) {

					ClassMetaData cmd = (ClassMetaData) cmds.next();

					if (!cmd.isBuiltIn()) {
						// `getOrCreate` reuses an entry already created as another class's base
						// class or interface, instead of duplicating it.
						ClassMetaData destClassData = registrationData.getOrCreateClassMetaData(cmd.getName());

						collectRegistrationInfo(cmd, destClassData);

						registrationData.propagateValues();
					}
					else {

						// Carry over the name index settings of the built-in ODMG Name class
						if (cmd.getName().equals("com.midaza.odmg.adapter.poet.Name")) {

							// Uses `getClassMetaData`, not `getOrCreate`, so the Name class and
							// this index must already exist in `registrationData`, or this throws
							// a `NullPointerException`.
							IndexMetaData imd = registrationData.getClassMetaData(cmd.getName()).getUsedIndex("PtName_nameIdx");
							IndexMetaData orig = cmd.getUsedIndex("PtName_nameIdx");

							// Each setting is copied together with its is-default flag, so the
							// registration data keeps whether the user set it explicitly.
							imd.setUnique(orig.getUnique());
							imd.getIndexMemberMetaData("name").setSignificance(orig.getIndexMemberMetaData("name").getSignificance());

							imd.setUniqueIsDefault(orig.getUniqueIsDefault());
							imd.getIndexMemberMetaData("name").setSignificanceIsDefault(orig.getIndexMemberMetaData("name").getSignificanceIsDefault());
						}

					}
				}
				// Runs after every class is collected.
				userOptionsRetriever.copyGlobalUserOptionsInto(registrationData);

				// Set 'verifiable' on the classes.
				for (Iterator allCMDs = registrationData.getAllClassMetaData(); allCMDs.hasNext();) {
					ClassMetaData cmd = (ClassMetaData) allCMDs.next();
					// Built-in classes are skipped, as in the collection loop.
					if (!cmd.isBuiltIn())
						cmd.propagateVerifiable();
				}

			}

		}
		return registrationData;
	}

}
