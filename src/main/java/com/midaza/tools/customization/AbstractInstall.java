/*
 * Rewrites placeholder names inside installed text files with paths built from the installation
 * directory, the Java directory and the product's jar lists, as the base for platform post-install
 * steps. Callers set the installation and Java directories first; subclasses then call
 * patchRootDir or patchAllPatterns. patchRootDir walks the tree recursively and patches each file
 * whose name ends with the given suffix, building a fresh replacement table per file. The
 * two-argument constructor sends System.out and System.err to one stream, and finalize restores
 * them.
 */
package com.midaza.tools.customization;

import com.midaza.product.Product;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.customization.navajo.WindowsPostInstall;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

/**
 *  Defines patterns, that when found inside the files which need customization,
 *  replace them by the appropriate directory, jar- or classpath.
 */
public abstract class AbstractInstall implements InstallerSteps {
	/**
	 * Placeholder keys; patchAllPatterns maps each one to its computed path or classpath.
	 */
	public static final String POET_INSTDIR_PATTERN = "POET_ROOT";
	public static final String SDK_JAR_PATTERN = "SDK_JAR";
	public static final String SDK_CLASSPATH_PATTERN = "SDK_CLASSPATH";
	public static final String RT_JDO_CLASSPATH_PATTERN = "RT_JDO_CLASSPATH";
	public static final String RT_ODMG_CLASSPATH_PATTERN = "RT_ODMG_CLASSPATH";
	public static final String JAVA_HOME_DIR = "JAVA_HOME_DIR";
	/**
	 * Field initializers run before any constructor body, so these hold the original streams even
	 * when the constructor redirects them.
	 */
	protected PrintStream oldErr = System.err;
	protected PrintStream oldOut = System.out;
	protected PrintStream ps = System.out;

	private File javaDir;

	private File sdkJarPath;

	private File instDir;
	protected Product product;

	public AbstractInstall( Product product ) {
		this.product = product;
	}

	public AbstractInstall( PrintStream ps, Product product ) {
		this.ps = ps;
		// The redirect is process-wide and lasts until finalize restores the saved streams.
		System.setOut( this.ps );
		System.setErr( this.ps );
		this.product = product;
	}

	public void finalize() throws Throwable {
		System.setErr( oldErr );
		System.setOut( oldOut );
		super.finalize();
	}

	/**
	 * A missing property becomes an empty string before it is split on ';'.
	 */
	protected static String[] getArray( Properties p, String name ) {
		return StringHelper.stringToArray( p.getProperty( name, "" ), ';' );
	}

	static final String getBrandName() {
		return "FastObjects ";
	}

	/**
	 * The SDK jar comes first, then each additional name with ".jar" appended, all in the lib
	 * directory and joined by the platform path separator, for example
	 * ".../lib/sdk.jar:.../lib/extra.jar" on Unix.
	 */
	protected final String getClassPath() {
		StringBuffer sb = new StringBuffer();
		File libDir = product.getLibDir( instDir );
		sb.append( FileHelper.getNicePath( new File( libDir, product.getSdkJarName() ) ) );
		String addJarNames[] = product.getAdditionalJarNames();
		for ( int i = 0; i < addJarNames.length; i++ ) {
			sb.append( File.pathSeparatorChar );
			sb.append( FileHelper.getNicePath( new File( libDir, addJarNames[ i ] + ".jar" ) ) );
		}
		return sb.toString();
	}

	public final File getInstDir() {
		return instDir;
	}

	static final InstallerSteps getInstallerSteps( Product product, String os ) {

		// Any OS name starting with "Windows" selects a Windows class, and the product's flag
		// chooses which one; every other OS gets the Unix variant.
		if ( os.startsWith( "Windows" ) ) {
			if ( product.isNavajoPostInstall() )
				return new WindowsPostInstall( product );
			else
				return new com.midaza.tools.customization.oss.WindowsPostInstall( product );
		}
		else
			return new UnixPostInstall( product );
	}

	public final File getJavaDir() {
		return javaDir;
	}

	protected final Product getProduct() {
		return product;
	}

	/**
	 * Jar names are used as given, with no ".jar" suffix added, unlike getClassPath.
	 */
	protected final String getRuntimeClassPath( String jarNames[] ) {
		File runtimeDir = product.getRuntimeLibDir( instDir );
		File jarArr[] = new File[ jarNames.length ];
		for ( int i = 0; i < jarNames.length; i++ )
			jarArr[ i ] = new File( runtimeDir, jarNames[ i ] );
		return FileHelper.asString( jarArr, true );

	}

	protected final String getRuntimeJDOClassPath() {
		return getRuntimeClassPath( product.getJDORuntimeJarNames() );
	}

	protected final String getRuntimeODMGClassPath() {
		return getRuntimeClassPath( product.getODMGRuntimeJarNames() );
	}

	/**
	 * Needs both instDir and javaDir to be set, since the table dereferences the Java directory.
	 * An IOException is shown to the user with the file's absolute path and is not rethrown.
	 */
	private final void patchAllPatterns( File file, Outputs out ) {
		try {
			PatchableAsciiFile patchable = new PatchableAsciiFile( file );
			Properties repTable = new Properties();
			repTable.put( POET_INSTDIR_PATTERN, FileHelper.getNicePath( instDir ) );
			repTable.put( SDK_JAR_PATTERN, FileHelper.getNicePath( new File( product.getLibDir( instDir ), product.getSdkJarName() ) ) );
			repTable.put( SDK_CLASSPATH_PATTERN, getClassPath() );
			repTable.put( RT_JDO_CLASSPATH_PATTERN, getRuntimeJDOClassPath() );
			repTable.put( RT_ODMG_CLASSPATH_PATTERN, getRuntimeODMGClassPath() );
			repTable.put( JAVA_HOME_DIR, getJavaDir().toString() );
			File examplesDir = new File( instDir, "Examples" ); 
			// The file is written back only when replacePatterns returns true.
			if ( patchable.replacePatterns( repTable ) ) {
				patchable.writeToFile();
			}
		}
		catch ( IOException exc ) {
			Message msg = new Message( file.getAbsolutePath(), exc.toString() );
			out.userMsg( msg );
		}
	}

	/**
	 * The file name is resolved against the installation directory.
	 */
	protected final void patchAllPatterns( String fn, Outputs out ) {
		File file = new File( instDir, fn );
		patchAllPatterns( file, out );
	}

	/**
	 *  Calls patchSubDirOrFile with instDir as root
	 */
	protected final void patchRootDir( String suffix, Outputs out ) {
		// Without an installation directory the walk is skipped and an error message is shown
		// instead.
		if ( instDir == null ) {
			Message msg = new Message( suffix, "Internal Error (installation directory not known.)" );
			out.userMsg( msg );
		}
		else
			patchSubDirOrFile( instDir, suffix, out );
	}

	/**
	 * Returns true only when list() yields at least one entry. list() is null for plain files, so
	 * the caller reads false as "not a directory" and patches the entry if its name ends with
	 * suffix. Each entry is recursed into before it is checked.
	 */
	protected final boolean patchSubDirOrFile( File subDirOrFile, String suffix, Outputs out ) {
		boolean result = false;
		String sdl[] = subDirOrFile.list();
		if ( sdl == null )
			return result;

		for ( int i = 0; i < sdl.length; i++ ) {
			result = true;
			String str = sdl[ i ];
			if ( str.equals( "." ) ) {
				continue;
			}
			else if ( str.equals( ".." ) ) {
				continue;
			}
			File currentFile = new File( subDirOrFile, str );
			boolean isDir = patchSubDirOrFile( currentFile, suffix, out );
			if ( !isDir && str.endsWith( suffix ) ) {
				patchAllPatterns( currentFile, out );
			}
		}
		return result;
	}

	public abstract void runInstall( Outputs outputs ) throws CustomizationException;

	public abstract void runUninstall( Outputs outputs ) throws CustomizationException;

	public final void setInstDir( File instDir ) {
		this.instDir = instDir;
	}

	public final void setJavaDir( File javaDir ) {
		this.javaDir = javaDir;
	}

	public String toString() {
		return "Uninstaller (instDir = " + instDir + ", javaDir = " + javaDir + ")";
	}
}
