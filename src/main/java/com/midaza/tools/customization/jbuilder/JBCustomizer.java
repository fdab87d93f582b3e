package com.midaza.tools.customization.jbuilder;

import com.midaza.product.Product;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.customization.ConfigurationInconsistentException;
import com.midaza.tools.customization.Customizer;
import com.midaza.tools.customization.ManuallyInstalledException;
import com.midaza.tools.customization.Message;
import com.midaza.tools.customization.PatchableAsciiFile;
import com.midaza.tools.customization.PatchableFile;
import com.midaza.tools.customization.PatchablePropertiesFile;
import com.midaza.tools.customization.misc.FileSetVisitor;
import com.midaza.tools.util.bytecode.ClassPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class JBCustomizer extends Customizer {

	public final static int defaultMajorVersion = 7;

	private final static String KEY_PREFIX = "jbuilder";

	private File libDir;

	public final static String POET_INSTDIR_PATTERN = "POET_ROOT";
	public static final String CONFIG_ENTRY = " +++ DO NOT EDIT/DELETE THIS AND THE FOLLOWING LINE +++ ";
	public final static String SDK_CONFIG_ENTRY = "FastObjects SDK ";
	public final static String INTEGRATION_CONFIG_ENTRY = "FastObjects INTEGRATION ";

	private boolean doConfigFile = true;
	private boolean doLibrary = true;
	private boolean doDefaultProject = true;

	static final String JBUILDER_SEARCH = "JBuilder ";

	public JBCustomizer() {
		super();
	}

	private int majorVersion = -1;

	private int _getMajorVersion() {
		int maj;
		try {
			String vs = getVersionString();
			String major = StringHelper.stringToList(vs, '.').get(0).toString();
			maj = Integer.parseInt(major);
		} catch (Exception e) {
			maj = defaultMajorVersion;
			outputs.userInfo(new Message(getShortName() + " version number",
					e.toString()));
		}
		return maj;
	}

	/**
	 * installs SDK for JBuilder.
	 *
	 * @return true, if something changed in the destination directory
	 * @throws IOException
	 */
	public boolean add() throws IOException,
			ConfigurationInconsistentException {
		boolean result = false;
		if (doConfigFile) {
			result |= updateConfigFile(+1);
		}
		if (doDefaultProject) {
			result |= updateDefaultProject(+1);
		}
		if (doLibrary) {
			result |= copyJDOLibrary(poetProduct.getJBuilderJDOLibraryName());
			result |= copyODMGLibrary(poetProduct.getJBuilderODMGLibraryName());
			if (majorVersion > 3) {
				result |= copyLibrary4(getJDOLibraryExampleResourcesName());
				if (!poetProduct.getShortName().equals("j1")) {
					result |= copyLibrary4(getODMGLibraryExampleResourcesName());
				}
			}
		}
		return result;
	}

	private void checkForManualInstallation()
			throws ConfigurationInconsistentException, IOException {
		PatchableAsciiFile cf = getConfigFile();
		List<String> sl = new LinkedList<>();
		sl.addAll(cf.getStringList());
		JBCustomizer.removeMarkedLine(sl, getSdkMarker());
		JBCustomizer.removeMarkedLine(sl, getIntegrationMarker());
		ConfigParser cp = new ConfigParser(cf.getFile(), sl);
		cp.visitClassPath(new FileSetVisitor() {
			public void onFile(File file, FileLocation desc)
					throws ManuallyInstalledException {
				ClassPath cp = new ClassPath(new File[] { file });
				// check for SDK
				try {
					cp.getFileByClassName("com.midaza.tools.util.app.Application");
					throw new ManuallyInstalledException(
							"Found a FastObjects SDK class ", file, desc);
				} catch (FileNotFoundException e) {
					// expected result
				}
				// check for IDE
				try {
					cp
							.getFileByClassName("com.midaza.tools.ide.jbuilder.Main");
					throw new ManuallyInstalledException(
							"Found a FastObjects JBuilderLink class ", file,
							desc);
				} catch (FileNotFoundException e) {
					// expected result
				}
			}

			public void onException(Exception e) {
				// otherwise, just ignore this file
			}
		});
	}

	public void checkadd() throws IOException,
			ConfigurationInconsistentException {
		if (doConfigFile) {
			updateConfigFile(+2);
			checkForManualInstallation();
		}
		if (doDefaultProject) {
			updateDefaultProject(+2);
		}
	}

	/**
	 * installs a library.
	 *
	 * @return true, if something changed
	 * @throws IOException
	 */
	private boolean copyJDOLibrary(String name) throws IOException,
			ConfigurationInconsistentException {
		if (getMajorVersion() == 3) {
			return copyJDOLibrary3(name);
		} else {
			// this is the case for jbuilder4 and above.
			return copyLibrary4(name);
		}
	}

	/**
	 * installs a library for jbuilder version 3
	 *
	 * @param name
	 * @return true upon success
	 * @throws IOException
	 */
	private boolean copyJDOLibrary3(String name) throws IOException {
		String classPath3 = getJDOLibraryClassPath3();
		return copyLibrary3(name, classPath3);
	}

	/**
	 * installs a library for jbuilder version 3
	 *
	 * @param name
	 * @return true upon success
	 * @throws IOException
	 */
	private boolean copyLibrary3(String name, String classPath3)
			throws IOException {
		PatchablePropertiesFile ppf = getPropertyFile();
		Properties p = ppf.getProperties();
		String key = "library.classpath." + name;
		p.put(key, classPath3);
		List<String> libs = getList(p, "library.names");
		String libName = name;
		if (!libs.contains(libName)) {
			libs.add(libName);
		}
		putList(p, "library.names", libs);
		ppf.writeFromProperties("JBuilder library definitions");
		ppf.deleteTempBackup();
		return true;
	}

	/**
	 * installs a library for jbuilder version 4 or higher! Do NOT use on
	 * jbuilder 3.
	 *
	 * @param name
	 * @return true upon success
	 * @throws IOException
	 * @throws ConfigurationInconsistentException
	 */
	private boolean copyLibrary4(String name) throws IOException,
			ConfigurationInconsistentException {
		String libFileName = name + ".library";
		URL srcLib = getClass().getResource(libFileName);
		if (srcLib == null) {
			throw new IOException("Resource '" + libFileName
					+ "' not found in classpath");
		}

		Properties pl = new Properties();
		pl.put(POET_INSTDIR_PATTERN, getJbFileName(poetInstDir));
		PatchableAsciiFile pf = new PatchableAsciiFile(getJbLibrary(name),
				new InputStreamReader(srcLib.openStream()));
		pf.replacePatterns(pl);
		return PatchableFile.copyFile(pf.getLineWiseInputStream(), pf.getFile());
	}

	/**
	 * installs a library.
	 *
	 * @return true, if something changed
	 * @throws ConfigurationInconsistentException
	 * @throws IOException
	 */
	private boolean copyODMGLibrary(String name) throws IOException,
			ConfigurationInconsistentException {
		// there is no ODMG library for product j1!
		if (poetProduct.getShortName().equals("j1")) {
			return false;
		}
		if (getMajorVersion() == 3) {
			return copyODMGLibrary3(name);
		} else {
			return copyLibrary4(name);
		}
	}

	/**
	 * installs an ODMG library for jbuilder version 3
	 *
	 * @param name
	 * @return true upon success
	 * @throws IOException
	 */
	private boolean copyODMGLibrary3(String name) throws IOException {
		String classPath3 = getODMGLibraryClassPath3();
		return copyLibrary3(name, classPath3);
	}

	public String getComponentFullName() {
		return "JBuilder Link";
	}

	private PatchableAsciiFile getConfigFile() throws IOException,
			ConfigurationInconsistentException {
		PatchableAsciiFile target = new PatchableAsciiFile(
				getJBuilderBinDir(), "jbuilder.config");
		if (!target.getFile().exists()) {
			// fall back to the capitalized file name
			target = new PatchableAsciiFile(getJBuilderBinDir(),
					"JBuilder.config");
			if (!target.getFile().exists()) {
				String message = "JBuilder configuration file '"
						+ target.getFile()
						+ "' not found in specified installation directory. ";
				throw new ConfigurationInconsistentException(message);
			}
		}
		if (target.getFile().isDirectory()) {
			String message = "JBuilder configuration file is directory: '"
					+ target.getFile() + "'.";
			throw new ConfigurationInconsistentException(message);
		}
		if (!target.getFile().canWrite()) {
			String message = "JBuilder configuration file not writable: '"
					+ target.getFile() + "'.";
			throw new ConfigurationInconsistentException(message);
		}
		return target;
	}

	private String getIntegrationMarker() {
		return "# FastObjects INTEGRATION "
				+ poetProduct.getShortName()
				+ " +++ DO NOT EDIT/DELETE THIS AND THE FOLLOWING LINE +++ ";
	}

	private File getJBuilderBinDir() {
		return new File(getLocationDir(), "bin");
	}

	private File getJBuilderUserDir() {
		return new File(System.getProperty("user.home"), getUserDirName());
	}

	private String getJDOLibraryClassPath3() {
		String[] jn = poetProduct.getJDORuntimeJarNames();
		return getLibraryClassPath3(jn);
	}

	private String getJDOLibraryExampleResourcesName() {
		return poetProduct.getFullName() + " JDO Library Example Resources";
	}

	static String getJbFileName(File f) {
		String result = FileHelper.getNicePath(f);
		if (result.length() >= 3 && ":\\".equals(result.substring(1, 3))) {
			String rest = result.substring(2);
			result = result.charAt(0) + "%|";
			result = result + rest.replace(File.separatorChar, '/');
		} else {
			result = result.replace(File.separatorChar, '/');
		}
		return result;
	}

	private File getJbLibrary(String name) {
		return new File(getJBuilderUserDir(), name + ".library");
	}

	public String getKeyPrefix() {
		return KEY_PREFIX;
	}

	private File getLibDir() {
		if (libDir == null) {
			libDir = poetProduct.getLibDir(poetInstDir);
		}
		return libDir;
	}

	private String getLibraryClassPath3(String[] jn) {
		List<String> fns = new java.util.Vector<>();
		for (int i = 0; i < jn.length; i++) {
			File f = new File(getRuntimeLibDir(), jn[i]);
			fns.add('[' + getJbFileName(f) + ']');
		}
		return StringHelper.listToString(fns, ';');
	}

	private static List<String> getList(Properties ppl, String key) {
		String cpl = (String) ppl.get(key);
		return (cpl == null) ? new java.util.Vector<>() : StringHelper
				.stringToList(cpl, ';');
	}

	private int getMajorVersion() {
		if (majorVersion < 0) {
			majorVersion = _getMajorVersion();
		}
		return majorVersion;
	}

	private int getMinorVersion() throws IOException {
		try {
			String vs = getVersionString();
			List<String> vl = StringHelper.stringToList(vs, '.');
			if (vl.size() >= 2) {
				String minor = vl.get(1);
				return Integer.parseInt(minor);
			} else {
				return 0;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private String getODMGLibraryClassPath3() {
		String[] jn = poetProduct.getODMGRuntimeJarNames();
		return getLibraryClassPath3(jn);
	}

	private String getODMGLibraryExampleResourcesName() {
		return poetProduct.getFullName() + " ODMG Library Example Resources";
	}

	private PatchablePropertiesFile getPropertyFile() {
		return new PatchablePropertiesFile(new File(getJBuilderUserDir(),
				"library.properties"));
	}

	/**
	 * Get the library directory, which must be in the poet installation
	 * directory
	 */
	private File getRuntimeLibDir() {
		return poetProduct.getRuntimeLibDir(poetInstDir);
	}

	private String getSdkMarker() {
		return "# FastObjects SDK " + poetProduct.getShortName()
				+ " +++ DO NOT EDIT/DELETE THIS AND THE FOLLOWING LINE +++ ";
	}

	public String getShortName() {
		return "JBuilder";
	}

	private String getUserDirName() {
		int majorVersion = getMajorVersion();
		if (majorVersion == 3) {
			return ".jbuilder";
		} else if (majorVersion == 4) {
			return ".jbuilder4";
		} else if (majorVersion == 5) {
			return ".jbuilder5";
		} else if (majorVersion == 6) {
			return ".jbuilder6";
		} else if (majorVersion == 7) {
			return ".jbuilder7";
		} else if (majorVersion == 8) {
			return ".jbuilder8";
		} else {
			return ".jbuilder9";
		}
	}

	private String getVersionString() throws IOException {
		try {
			return getVersionStringByReleaseNotes();
		} catch (Exception e) {
			try {
				// fall back to the third word of the first line of license.txt
				PatchableAsciiFile lf = new PatchableAsciiFile(new File(
						getLocationDir(), "license.txt"));
				String l = lf.getStringList().get(0).toString();
				List<String> ll = StringHelper.stringToListNoSpace(l,
						new char[] { ' ' });
				return ll.get(2).toString();
			} catch (FileNotFoundException e1) {
				throw e1;
			} catch (Exception e2) {
				throw new IOException("File 'license.txt' in directory '"
						+ getLocationDir() + "': " + e2.toString());
			}
		}
	}

	/**
	 * Throws an IOException if the document could not be found or the version
	 * in the document could not be detected. 
	 */
	private String getVersionStringByReleaseNotes() throws IOException {
		PatchableAsciiFile pf = new PatchableAsciiFile(new File(
				getLocationDir(), "release_notes.html"));
		for (String vl : pf.getStringList()) {
			int indInf = vl.indexOf(JBUILDER_SEARCH);
			if (indInf > 0) {
				int indInf1 = indInf + JBUILDER_SEARCH.length();
				return vl.substring(indInf1, indInf1 + 1);
			}
		}
		throw new IOException("JBuilder version could not be determined - corrupted relaese_notes.html ?");
	}

	public void init() {
		super.init();
		setDoLibrary(isJBuilderUserDirPresent());
		setDoDefaultProject(isJBuilderUserDirPresent());
	}

	public boolean isJBuilderUserDirPresent() {
		File jUserDir = getJBuilderUserDir();
		return jUserDir != null && jUserDir.exists() && jUserDir.isDirectory();
	}

	public static void main(String[] args) throws IOException,
			ConfigurationInconsistentException {
		JBCustomizer jbtt = new JBCustomizer();
		jbtt.setPoetProduct(Product.get());
		jbtt.setPoetInstDir(new File(args[0]));
		jbtt.setLocationDir(new File(args[1]));
		jbtt.add();
		System.out.println(jbtt.getVersionString());
		System.out.println(jbtt.getJBuilderUserDir());
	}

	private static void putList(Properties p, String key, List<String> libs) {
		p.put(key, StringHelper.listToString(libs, ';'));
	}

	/**
	 * removes SDK for JBuilder.
	 *
	 * @return true, if something changed in the destination directory
	 * @throws IOException
	 * @throws ConfigurationInconsistentException
	 */
	public boolean remove() throws IOException,
			ConfigurationInconsistentException {
		boolean result = false;
		if (doConfigFile) {
			result |= updateConfigFile(-1);
		}
		if (doDefaultProject) {
			result |= updateDefaultProject(-1);
		}
		if (doLibrary) {
			result |= removeLibrary(poetProduct.getJBuilderJDOLibraryName());
			result |= removeLibrary(poetProduct.getJBuilderODMGLibraryName());
			if (majorVersion > 3) {
				result |= removeLibrary4(getJDOLibraryExampleResourcesName());
				if (!poetProduct.getShortName().equals("j1")) {
					result |= removeLibrary4(getODMGLibraryExampleResourcesName());
				}
			}
		}
		return result;
	}

	private boolean removeLibrary(String name) throws IOException {
		if (getMajorVersion() == 3) {
			return removeLibrary3(name);
		} else {
			return removeLibrary4(name);
		}
	}

	private boolean removeLibrary3(String name) throws IOException {
		PatchablePropertiesFile ppf = getPropertyFile();
		Properties pl = ppf.getProperties();
		pl.remove("library.required." + name);
		pl.remove("library.docpath." + name);
		pl.remove("library.classpath." + name);
		pl.remove("library.sourcepath." + name);
		List<String> libs = getList(pl, "library.names");
		libs.remove(name);
		putList(pl, "library.names", libs);
		ppf.writeFromProperties("JBuilder library definitions");
		ppf.deleteTempBackup();
		return true;
	}

	/**
	 * removes a library for jbuilder version 4 or higher! Do NOT use on
	 * jbuilder 3.
	 *
	 * @param name
	 * @return true upon success
	 * @throws IOException
	 */
	private boolean removeLibrary4(String name) throws IOException {
		File f = getJbLibrary(name);
		if (!f.exists()) {
			return false;
		} else {
			f.delete();
			return true;
		}
	}

	/**
	 * Removes the line that follows the parameter
	 *
	 * @param sl
	 * @param s
	 * @return false, if the line to be removed was not found in the list, i.e.
	 *         the list was not touched.
	 */
	private static boolean removeMarkedLine(List<String> sl, String s) {
		int ind = sl.indexOf(s);
		if (ind < 0 || ind + 1 >= sl.size()) {
			return false;
		}
		sl.remove(ind + 1);
		return true;
	}

	public void saveIntoProperties() {
	}

	public void setDoConfigFile(boolean updateConfigFile) {
		this.doConfigFile = updateConfigFile;
	}

	public void setDoDefaultProject(boolean makeBornIntoWizard) {
		this.doDefaultProject = makeBornIntoWizard;
	}

	public void setDoLibrary(boolean doLibrary) {
		this.doLibrary = doLibrary;
	}

	public void setLocationDir(File f) {
		super.setLocationDir(f);
		majorVersion = -1;
	}

	public File tryFindLocationDir() {
		String instDir = Customizer
				.findKeyInRegistry(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\9.0",
						"PathName");
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\8.0",
							"PathName");
		}
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\7.0",
							"PathName");
		}
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\6.0",
							"PathName");
		}
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\5.0",
							"PathName");
		}
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\4.0",
							"PathName");
		}
		if (instDir == null) {
			instDir = Customizer
					.findKeyInRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Borland\\JBuilder\\3.5",
							"PathName");
		}
		if (instDir != null) {
			return new File(instDir);
		} else {
			return null;
		}
	}

	private boolean updateConfigFile(int key) throws IOException,
			ConfigurationInconsistentException {
		return updateConfigFile(
				new File(getLibDir(), poetProduct.getSdkJarName()), key);
	}

	private boolean updateConfigFile(File jarFile, int key) throws IOException,
			ConfigurationInconsistentException {
		PatchableAsciiFile pf = getConfigFile();
		String configLine = "addpath " + FileHelper.getNicePath(jarFile);
		if (key == +1) {
			boolean resultAdd = pf
					.addOrReplaceMarkedLine(getSdkMarker(), configLine);
			boolean resultInt = pf
					.addOrReplaceMarkedLine(getIntegrationMarker(), "");
			return resultAdd | resultInt;
		} else if (key == -1) {
			boolean resultAdd = pf.removeTwoMarkedLine(getSdkMarker());
			boolean resultInt = pf
					.removeTwoMarkedLine(getIntegrationMarker());
			return resultAdd | resultInt;
		} else {
			return false;
		}
	}

	/**
	 * Performs the appropriate checks
	 *
	 * @return true, if something changed
	 * @throws IOException
	 * @throws ConfigurationInconsistentException
	 */
	private boolean updateDefaultProject(int key) throws IOException,
			ConfigurationInconsistentException {
		return updateDefaultProject(poetProduct.getJBuilderJDOLibraryName(),
				key);
	}

	/**
	 * @param name
	 *            name of the library
	 */
	private boolean updateDefaultProject(String name, int key)
			throws IOException, ConfigurationInconsistentException {
		File userDir = getJBuilderUserDir();
		if (!userDir.exists()) {
			throw new ConfigurationInconsistentException(
					"User's JBuilder directory not found: '" + userDir + "'.");
		}
		if (!userDir.isDirectory()) {
			throw new ConfigurationInconsistentException(
					"User's JBuilder directory is not a directory: '" + userDir
							+ "'.");
		}
		PatchableAsciiFile target = new PatchableAsciiFile(userDir,
				"Default.jpr");
		if (!target.getFile().exists()) {
			return true; // OKAY.
		}
		if (target.getFile().isDirectory()) {
			throw new ConfigurationInconsistentException(
					"User's JBuilder default project is a directory: '"
							+ target.getFile() + "'.");
		}

		String libLine = "sys[0].Libraries=";
		if (key == +1) {
			return target.addOrLeaveInfixOfPrefixedLine(libLine, name, ';');
		} else if (key == -1) {
			return target.removeInfixOfPrefixedLine(libLine, name, ';');
		} else {
			return false;
		}
	}
}
