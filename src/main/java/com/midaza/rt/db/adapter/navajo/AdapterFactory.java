/*
 * Builds the Navajo backend's adapters for the persistence layer. check validates the "navajo"
 * backend properties against a fixed key set. It then resolves four settings into instance fields:
 * the configuration context (optionally chained with a separate file), the global stack-trace
 * flag, the schema-evolution flag and the working directory. The make methods cast their
 * persistence-manager arguments and return Navajo-specific adapters, passing this factory to the
 * database. mapRelativeToAbsolutePath reads the working directory set by check, so check must run
 * first for relative paths to be mapped.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.util.container.PropertyChecker;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

/**
 * Adapter factory for the Navajo backend.
 */
// -----------------------------------------------------------------

public final class AdapterFactory
			extends com.midaza.rt.db.AdapterFactory
			implements com.midaza.rt.db.adapter.navajo.VersionInfo
{

	static final public boolean WAIT_FOR_KEY_PRESSED_ON_STARTUP = false;
	static final public String STR_INCLUDE_STACK_TRACES = "includeStackTraces"; 
	static final public String STR_CONFIGURATION_FILE = "configurationFile"; 
	static final public String STR_RELATIVE_TO_ABSOLUTE_PATH = "relativeToAbsolutePath"; 
	static final public String STR_WORKING_DIR = "workingDir"; 
	static final public String STR_ENABLE_SCHEMA_EVOLUTION = "enableSchemaEvolution"; 

	/**
	 * Shared by all instances and filled once by the static block; a property key outside this
	 * list makes check throw, including keys that are accepted here but never read by this class.
	 */
	static private PropertyChecker checker = new PropertyChecker();
	static {
		checker.addValidKeys(new String[] {
				STR_INCLUDE_STACK_TRACES,
				STR_CONFIGURATION_FILE,
				STR_RELATIVE_TO_ABSOLUTE_PATH,
				STR_ENABLE_SCHEMA_EVOLUTION,
				"databaseCacheSize",
				"databaseCacheVerbose",
				"databaseCacheInfo",
				STR_WORKING_DIR
				});
	}
	
	// variables
	private Context configuration;
	private String configurationFile;
	private boolean enableSchemaEvolution = true;
	private String workingDir;

	// methods
	private AdapterFactory() {}

	/**
	 * Any failure is reported as the exception built by bindingSupport().poetException, both for
	 * an unknown key and for a ContextException or IOException while loading configuration.
	 */
	protected void check(
		LocalPersManagerFactory factory) 
	{
		Properties props = 
			factory.getBackendProperties("navajo");
String invalidKey = checker.findInvalidKey(props);
if (invalidKey != null) {
	throw 
		factory.bindingSupport().poetException(
			"invalid key '" + invalidKey + "' in Navajo backend properties"
		);
}
		
		try {
			configurationFile = 
				props.getProperty(STR_CONFIGURATION_FILE, null);
			// Without a file the factory's own "navajo" context is used unchanged; with one, the
			// file's context is chained after it.
			if (null == configurationFile) {
				configuration = factory.getConfiguration("navajo");
			} else {
				Context backendCtxt = Context.create(configurationFile);
				configuration = Context.chain(factory.getConfiguration("navajo"),backendCtxt);	
			}
			// Stack traces are enabled if either source says so: a property of "false" with a
			// configuration value of true still yields true.
			boolean includeStackTraces = 
				props.getProperty(STR_INCLUDE_STACK_TRACES, "false")
					.equalsIgnoreCase("true");
			// configuration can be null here when no file is given and the factory has no "navajo"
			// context, so the guard avoids a NullPointerException.
			if (null != configuration) {
				includeStackTraces |= 
					configuration.getBoolean(
						null,STR_INCLUDE_STACK_TRACES, false);
			}
			// This is a static setting on NavajoException, so it affects every Navajo exception,
			// not just those from this factory.
			com.midaza.rt.backend.navajo.NavajoException.setIncludeStackTraces(
				includeStackTraces);

			// Schema evolution stays on only if both sources allow it; the property is compared
			// case-insensitively, so "TRUE" plus a configuration value of false gives false.
			enableSchemaEvolution = 
				props.getProperty(STR_ENABLE_SCHEMA_EVOLUTION, "true")
					.equalsIgnoreCase("true");
			if (null != configuration) {
				enableSchemaEvolution &= 
					configuration.getBoolean(
						null,STR_ENABLE_SCHEMA_EVOLUTION, true);
			}
			
			// workingDir wins; relativeToAbsolutePath is read only as a fallback when workingDir
			// is absent.
			workingDir = props.getProperty(STR_WORKING_DIR, null);
			if (null == workingDir) {
				workingDir = props.getProperty(STR_RELATIVE_TO_ABSOLUTE_PATH, null);
			}
	
		} catch (ContextException e) {
			throw 
				factory.bindingSupport().poetException(
					"cannot read backend configuration",e);
		} catch (IOException  e) {
			throw 
				factory.bindingSupport().poetException(
					"cannot read backend configuration",e);
		}
	}
	
	protected Context getConfiguration() {
		return configuration;
	}	
	
	String getConfigurationFile() {return configurationFile;}
	boolean getEnableSchemaEvolution() {return enableSchemaEvolution;}
	
	public String getVersion() {return "1.0.8.33";}
	/**
	 * The NavajoBlob constructor used here ignores both pm and pageSize.
	 */
	public BlobAdapter makeBlob(PersistenceManagerAdapter pm, short pageSize) {
		return new NavajoBlob((LocalPersistenceManager)pm,pageSize);
	}
	public DatabaseAdapter makeDatabase(LocalPersManagerFactory pmf) {
		return new NavajoDatabase(this,pmf);
	}
	public ExtentAdapter makeExtent(
		PersistenceManagerAdapter pm, String extentName,boolean compactOrder) 
	{
		return new NavajoExtent((LocalPersistenceManager)pm,extentName,compactOrder);
	}
	public PersistenceManagerAdapter makePersistenceManager(
		PersistenceManagerFactory pmf, DatabaseAdapter database) 
	{
		return new LocalPersistenceManager((LocalPersManagerFactory)pmf,database);
	}
	/**
	 * Queries are unsupported: this always throws whatever notImplemented returns.
	 */
	public QueryAdapter makeQuery(PersistenceManagerAdapter pm) {
		throw 
			((LocalPersistenceManager)pm).bindingSupport().notImplemented("makeQuery");
	}
	/**
	 * db must be a NavajoDatabase (as produced by makeDatabase) and pm a LocalPersistenceManager,
	 * otherwise the casts throw ClassCastException.
	 */
	public TransactionAdapter makeTransaction(
		DatabaseAdapter db, PersistenceManagerAdapter pm) 
	{
		return new NavajoTransaction((NavajoDatabase)db, (LocalPersistenceManager)pm);
	}

	/**
	 * Relative paths are prefixed with workingDir; for example, workingDir "/data" and "db/x" give
	 * "/data/db/x" with a "/" separator, while absolute paths and a null or empty workingDir leave
	 * the input unchanged.
	 */
	String mapRelativeToAbsolutePath(String pathInContainer) {
		if (null == workingDir || workingDir.length() == 0) {
			return pathInContainer;
		}
		File f = new File(pathInContainer);
		return f.isAbsolute() ? pathInContainer : workingDir + File.separator + pathInContainer;
	}
	
	/**
	 * The only way to obtain an instance, since the constructor is private.
	 */
	static public final com.midaza.rt.db.AdapterFactory newInstance() {
		return new AdapterFactory();
	}

}
