/*
 * Holds the settings for compiling one .ptj file. The values are copied from PtjCompilerType and
 * the constructor arguments when the object is built, so later changes to the options do not
 * affect it. equals, hashCode and compilerGroupKey decide which compiler instances count as
 * duplicates and which group they join. The package-private getters expose the stored values to
 * code in the same package.
 */
package com.midaza.tools.ide.forte;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.openide.filesystems.FileObject;

/**
 * Compiler for a .ptj file
 */
public class PtjCompiler extends org.openide.compiler.Compiler {
	private FileObject fo = null;
	private Class type;
	private String enhancePath;
	private String registerMethod;
	boolean doEnhance;
	boolean doRegister;
	private String extraOptions;
	private File workingDir;
	private String mySchema;
	private String myDatabase;
	boolean debug;
	private int createAfterUpdateFails;
	private int updateAfterCreateFails;
	private int commitModification;

	/**
	 * fo is dereferenced here only when debug is true, but equals and hashCode always dereference
	 * it.
	 */
	public PtjCompiler(FileObject fo, Class type, PtjCompilerType options, String enhancePath, String registerMethod,
			boolean doEnhance, boolean doRegister, boolean debug) {

		if (debug) {
			System.out.println("Creating a compiler for " + fo.getPackageNameExt('/', '.'));
		}

		this.fo = fo;
		this.type = type;
		this.registerMethod = registerMethod;
		this.enhancePath = enhancePath;
		this.doEnhance = doEnhance;
		this.doRegister = doRegister;
		this.debug = debug;
		this.extraOptions = options.getExtraOptions();
		this.workingDir = options.getWorkingDir();
		this.mySchema = options.getSchema();
		this.myDatabase = options.getDatabase();
		this.createAfterUpdateFails = options.getCreateAfterUpdateFails();
		this.updateAfterCreateFails = options.getUpdateAfterCreateFails();
		this.commitModification = options.getCommitModification();

	}

	// Loads a class by name, turning a missing class into NoClassDefFoundError
	static java.lang.Class classForName(String name) {
		try {
			return java.lang.Class.forName(name);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	static Class ptjCompilerGroupClass;

	/**
	 * Returns the compiler group class for this compiler.
	 */
	public Class compilerGroupClass() {
		// The group class is resolved on first call and cached in the static field for all
		// instances.
		return (ptjCompilerGroupClass != null) ? ptjCompilerGroupClass
				: (ptjCompilerGroupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup"));
	}

	// need to distinquish the groups - object not equal
	public Object compilerGroupKey() {
		// The key is a list, so two compilers share a group only if their superclass keys match
		// and their debug flags are equal element by element.
		List v = new ArrayList();
		v.add(super.compilerGroupKey());
		v.add(new Boolean(debug));
		return v;
	}

	/**
	 * Two compilers are considered equal if they are of the same type and have
	 * the equal launching arguments.
	 */
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		if (!fo.equals(((PtjCompiler) o).getFileObject0()))
			return false;

		if (!(o instanceof PtjCompiler))
			return false;
		PtjCompiler c = (PtjCompiler) o;

		// type, enhancePath and registerMethod must be non-null here, while workingDir, mySchema
		// and myDatabase may be null via the helper below; extraOptions, debug and the three int
		// options are not compared.
		return (type.equals(c.type)) && (enhancePath.equals(c.enhancePath)) && (registerMethod.equals(c.registerMethod))
				&& (doEnhance == c.doEnhance) && (doRegister == c.doRegister) && equals(workingDir, c.workingDir)
				&& equals(mySchema, c.mySchema) && equals(myDatabase, c.myDatabase);
	}

	static boolean equals(Object a, Object b) {
		// Two nulls are equal; a single null never equals a non-null value.
		return (a == b) || ((a != null) && a.equals(b));
	}

	int getCommitModification() {
		return commitModification;
	}

	int getCreateAfterUpdateFails() {
		return createAfterUpdateFails;
	}

	final String getDatabase() {
		return myDatabase;
	}

	String getEnhancePath() {
		return enhancePath;
	}

	String getExtraOptions() {
		return extraOptions;
	}

	FileObject getFileObject0() {
		return fo;
	}

	String getRegisterMethod() {
		return registerMethod;
	}

	final String getSchema() {
		return mySchema;
	}

	int getUpdateAfterCreateFails() {
		return updateAfterCreateFails;
	}

	final java.io.File getWorkingDir() {
		return workingDir;
	}

	public int hashCode() {
		// XOR makes the result independent of field order; Boolean hash codes are 1231 and 1237,
		// so when doEnhance and doRegister are both true their terms cancel to 0.
		return 22399 ^ (fo.getPackageNameExt('/', '.').hashCode()) ^ enhancePath.hashCode() ^ registerMethod.hashCode()
				^ (new Boolean(doEnhance).hashCode()) ^ (new Boolean(doRegister).hashCode());
	}

	/**
	 * Always reports the compiler as out of date.
	 */
	public boolean isUpToDate() {
		// It always returns false, so callers always see the compiler as out of date.
		boolean upToDate = false;

		return upToDate;
	}

	public String toString() {
		// Only part of the state is printed; the file, type and flags are omitted.
		return "PtjCompiler: ( ep: " + enhancePath + ", regM: " + registerMethod + ", workingDir: " + workingDir
				+ ", mySchema: " + mySchema + ", myDatabase: " + myDatabase + ")";
	}
}
