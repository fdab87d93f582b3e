/*
 * Static helpers that read and write per-project tool settings stored as IDE node properties,
 * derive output and source paths from the project, and drive the post-compile enhancement,
 * registration and descriptor-copy steps. doEnhance and doRegister collect the project's active
 * option-file nodes and stored switches, doEnhanceOrRegister turns them into one argument array
 * and runs the tool's ideMain inside the IDE with System.err pointed at a message-view stream. The
 * original console streams are kept in static fields that the finally block and
 * warnAboutKnownError share. On failure, warnAboutKnownError prints traces to the saved error
 * stream and shows a modal dialog, and the cause is rethrown as PostCompileException.
 * doCopyJdoFiles scans the source roots, with nested roots removed, for descriptor files and
 * copies each into its package folder under the output directory.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.ide.CommitChangesRegistrationInteraction;
import com.midaza.tools.ide.ParentGetter;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ide.jbuilder.gui.GUIConstants;
import com.midaza.tools.ptjx.JdoAllUserOptionsRetriever;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.util.app.SystemExitException;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.InputStreamSource;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Tool class containing quite a zoo of helper functions.
 */
public class ProjectHelper
{
	final static boolean DEBUG = true;

	//////////////////////////////////////////////////////////////////////
	//
	//			STATIC VARIABLES
	//
	//////////////////////////////////////////////////////////////////////
	public static String OPT_FILE_SUFFIX = ".jdo";
	/**
	 * Restored in doEnhanceOrRegister's finally block; warnAboutKnownError prints every stack
	 * trace here, so traces reach the console that was active before redirection.
	 */
	private static PrintStream oldErr;  // the System.err before the "MessageViewOutputStream" was set
	private static PrintStream oldOut;  // the System.out before the "MessageViewOutputStream" was set
	/**
	 * Opens an XML comment after the copied bytes; copyFile then writes the origin path and the
	 * closing marker, so the whole note sits inside one comment.
	 */
	private final static String COPY_JDO_FILES_DISCLAIMER =
		"\n" +
		"<!-- \n" +
		"This file had been copied to this place by the FastObjects JBuilderLink.\n" +
		"Any changes performed manually are likely to be overwritten the next time the\n" +
		"FastObjects JBuilderLink copies the original file to this location, so it is\n" +
		"advisable to perfom changes only to the original file!\n";
	/**
	 * Created on the first get() call; every method of the class is static, so the instance
	 * carries no state.
	 */
	private static ProjectHelper theInstance;
	/**
	 * Cached on the first setCorrectUserDir call so the class is looked up by name only once.
	 */
	static Class projectPathSetClass;
	/**
	 * Result codes of getPoetProjectType; 1, 2 and 3 are tested in that order, and 0 means none of
	 * the checks matched.
	 */
	final static int NO_POET_PROJECT = 0;
	final static int ODMG_OPTIONS_ACTIVE = 1;
	final static int CMD_LINE_OPTIONS_ACTIVE = 2;
	final static int JDO_FILES_FOUND = 3;
	
	//////////////////////////////////////////////////////////////////////
	//
	//			CONSTRUCTORS
	//
	//////////////////////////////////////////////////////////////////////

	private ProjectHelper()
	{
	}

	//////////////////////////////////////////////////////////////////////
	//
	//			INTERFACE METHODS
	//
	//////////////////////////////////////////////////////////////////////
	static Class classForName(String path)
	{
		// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
		// same message; setCorrectUserDir does not catch Error, so a missing class propagates out
		// of it.
		try
		{
			return Class.forName(path);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	//////////////////////////////////////////////////////////////////////
	// fill vectors with data from files associated with project
	private static void collectProjectsSpecialFileNames(Project project, List optVector, List ptjVector, boolean active)
	{
		// Only the project's direct children are examined. With active true, nodes whose
		// isActive() is false are skipped, and with false all nodes are taken; order follows
		// getChildren.
		Node children[] = project.getChildren();

		for (int i = 0; i < children.length; ++i)
		{
			if (children[i] instanceof OptFileNode)
			{
				OptFileNode odmgNode = (OptFileNode)children[i];
				if ((!active) || ((ActivateableFileNode)odmgNode).isActive())
				{
					// The path string becomes one -conf argument in doEnhanceOrRegister, as each
					// ptjVector entry becomes one -opt argument.
					optVector.add((
						(FileNode)odmgNode).getUrl().getFile().toString());
				}
				}
			else if (children[i] instanceof PtjFileNode)
			{
				PtjFileNode poetNode = (PtjFileNode)children[i];
				if ((!active) || ((ActivateableFileNode)poetNode).isActive())
				{
					ptjVector.add((
						(FileNode)poetNode).getUrl().getFile().toString());
				}
			}
		}
	}
	/**
	 * Copies byte for byte through a 1024-byte buffer, overwriting the target. I/O errors are only
	 * printed and never rethrown, so the build goes on and the target may be left partly written.
	 */
	private static void copyFile(File from, File to, boolean doPrintComment)

	{
		// Guards against opening one path for both reading and writing, where FileOutputStream
		// would truncate the source before it is read.
		if (from.equals(to))
		{
			return;
		}
		byte[] buf = new byte[1024];
		FileInputStream in = null;
		FileOutputStream out = null;
		int len;
		try
		{
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			// The note follows the copied content in this order: disclaimer, "Original file: "
			// with the source path, then the closing comment marker.
			if (doPrintComment)
			{
				out.write(COPY_JDO_FILES_DISCLAIMER.getBytes());
				out.write(("Original file: " + from.getPath() + "\n").getBytes());
				out.write("-->\n".getBytes());
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Joins the non-null entries, each preceded by "-", for log output. For example {"-enhance",
	 * null, "x"} gives "--enhance-x", and an empty array gives "".
	 */
	final static String deb(String[] s)

	{
		String result = "";
		for (int j = 0; j < s.length; ++j)
		{
			if (s[j] != null)
			{
				result = result + "-" + s[j];
			}
		}
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////
	public static void doCopyJdoFiles(
		BuildProcess process,
		Project project,
		Browser browser,
		boolean report) throws PostCompileException
	{
		VerbosePrinter.get().println("doCopyJdoFiles called!");
		// An unset copy property counts as true, so copying runs by default.
		if (!(ProjectHelper.wantAutomaticCopyJdoFiles(project)))
			{
			return;
		}
		VerbosePrinter.get().println("Copy Jdo files!");
		// Destination root is the project's output path; each file goes under its package
		// subdirectory there.
		File outDirectory = ProjectHelper.getOutDirectory((JBProject)project);
		JdoAllUserOptionsRetriever.JdoXmlFileSearcher searcher = new JdoAllUserOptionsRetriever.JdoXmlFileSearcher();
		// Built from the path-separator-joined source roots; the searcher collects the descriptor
		// files found while the class path is visited.
		ClassPath cp =
			new ClassPath(ProjectHelper.getAllSourceDirectories((JBProject)project));
		VerbosePrinter.get().println("\nAll source directories:\n"
			+ ProjectHelper.getAllSourceDirectories((JBProject)project) + "\n");

		cp.visit(searcher);
		InputStreamSource[] jdoNames = searcher.getJdoXmlFiles();
		VerbosePrinter.get().println("Copy " + jdoNames.length + " files!");
		for (int i = 0; i < jdoNames.length; ++i)
		{
			File classFileSourceFile = jdoNames[i].getSourceFile();
			// Entries with no backing file on disk have nothing to copy and are skipped.
			if (classFileSourceFile == null)
			{
				continue;
			}
			// Package "a/b" with file "Foo.jdo" gives outDirectory/a/b/Foo.jdo using the platform
			// separator; an empty package name puts the file directly in outDirectory.
			File destFile =
				new File(
					outDirectory,
					(jdoNames[i].getSlashSeparatedPackageName().length() > 0
						? "" + jdoNames[i].getSlashSeparatedPackageName().replace('/', File.separatorChar)
							+ File.separatorChar
						: "")
						+ classFileSourceFile.getName());
			VerbosePrinter.get().println(
				("Copy " + classFileSourceFile + " -> " + destFile));
			// The report flag decides whether the origin note is appended. copyFile creates no
			// directories, so the package directory must already exist under the output path.
			ProjectHelper.copyFile(classFileSourceFile, destFile, report);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public static void doEnhance(
		BuildProcess process,
		Project project,
		Browser browser)
		throws PostCompileException
	{
		List odmgVector = new ArrayList();
		List poetVector = new ArrayList();
		// Only active option nodes are passed. The same message stream becomes the tool's error
		// output, so enhancer messages show in the message view under the enhancer category.
		collectProjectsSpecialFileNames(project, odmgVector, poetVector, true);

		// Passes null for únamed2Parameter; doEnhanceOrRegister only prints it.
		ProjectHelper.doEnhance(
				ProjectHelper.getEnhancePath((JBProject)project),
			odmgVector,
			poetVector,
			null,
			ProjectHelper.getAdditionalSwitches((JBProject)project),
					getInteraction(process, (JBProject)project, browser),
					new PrintStream(
						new LineOutputStream(browser.
							getMessageView(),
							RessourceProvider.get().getEnhancerMessageCategory())));
	}
	//////////////////////////////////////////////////////////////////////
	private static void doEnhance(
		String enhancePath,
		List optVector,
		List ptjVector,
		String únamed2Parameter[],
		String[] additionalSwitches,
		RegistrationInteraction registrationInteractor,
		PrintStream msgViewStream)
		throws PostCompileException
	{
		VerbosePrinter.get().println("invoking FastObjects Enhancer: ");
		// Fixes the mode to enhancement with a verbosity of one -v switch.
		ProjectHelper.doEnhanceOrRegister(
				enhancePath,
			optVector,
			ptjVector,
				únamed2Parameter,
			additionalSwitches,
					registrationInteractor,
					msgViewStream,
					true,
					1 );
		VerbosePrinter.get().println("finished Enhancer");
	}
	private static void doEnhanceOrRegister(
				String enhancePath,
				List optVector,
				List ptjVector,
			String únamed2Parameter[],
				String[] additionalSwitches,
			RegistrationInteraction registrationInteractor,
			PrintStream msgViewStream,
				boolean doEnhance,
				int verbosity ) throws PostCompileException
	{
		VerbosePrinter.get().println("doEnhanceOrRegister called!\n" + "\tenhancePath: "
				+ enhancePath
				+ "\n" + "\tclassNames: "
				+ únamed2Parameter);
		// Arguments go in a fixed order: mode switches, -enhancepath, the two -hide switches, one
		// -conf per option file, one -opt per ptj file, the -v flags, then additionalSwitches
		// last. For example, enhancement with one conf file a.conf and no extras gives -enhance
		// -inplace -enhancepath P -hideDefaultConfFile -hideDefaultOptionFile -conf a.conf -v.
		List listV = new ArrayList();

		if (doEnhance)
		{
			listV.add("-enhance");
			listV.add("-inplace");
		}
		else
		{
			listV.add("-register");
			listV.add("-create");
		}
		listV.add("-enhancepath");
 		listV.add(enhancePath);
		listV.add("-hideDefaultConfFile");
		listV.add("-hideDefaultOptionFile");
		for (Iterator it = optVector.iterator(); it.hasNext(); )
		{
			listV.add("-conf");
			listV.add((String)it.next());
		}
		for (Iterator it = ptjVector.iterator(); it.hasNext(); )
		{
			listV.add("-opt");
			listV.add((String)it.next());
		}

		// A verbosity of 0 adds no -v; both callers here pass 1.
		for (int i = 0; i < verbosity; ++i)
		{
			listV.add("-v");
		}
		// additionalSwitches must not be null, since its length is read without a check.
		for (int i = 0; i < additionalSwitches.length; ++i)
		{
			listV.add(additionalSwitches[i]);
		}
		String[] ptjArgsA = (String[])listV.toArray(new String[listV.size()]);
		VerbosePrinter.get().println("invoking tool on " + deb(ptjArgsA));
		// Both streams are saved before any redirection. Only System.err is replaced; System.out
		// is just put back to the same value in finally.
		oldOut = System.out;
		oldErr = System.err;
		// then compile messages of console should be redirected to messageView(enh.msg. category)
		System.setErr(msgViewStream);
		try
		{
			// The catch order gives each failure its own message: UnsatisfiedLinkError comes
			// before the general Error, and SystemExitException before Exception. Every path ends
			// by wrapping the cause in PostCompileException.
			com.midaza.tools.ptjx.Main.ideMain(ptjArgsA, registrationInteractor);
			}
		catch (UnsatisfiedLinkError e)
		{
			// A native library load failure gets a setup hint and no trace on the current console
			// (printStack false), though warnAboutKnownError still prints the trace to oldErr.
			ProjectHelper.warnAboutError(
					false, "One of FastObjects' shared libraries could not be loaded!\n"
					      +"Make sure that your environment is set up correctly.\n", e, doEnhance);
			throw new PostCompileException(e);
			}
		catch (Error e)
		{
			// Catch blocks run before finally, so with printStack true the trace goes to
			// System.err, still the message-view stream at this point, and also to oldErr.
			ProjectHelper.warnAboutError(true, "", e, doEnhance);
			throw new PostCompileException(e);
		}
		catch (SystemExitException sex)
		{
			// Only the exit code is shown in the dialog; the details are in the message view,
			// where the tool's error output was sent.
			ProjectHelper.warnAboutKnownError(
				false,
				"ptj exited with code " + sex.getExitCode() + ". See compiler tab for details.",
				sex,
					doEnhance );
			throw new PostCompileException(sex);
		}
		catch (Exception e)
		{
			ProjectHelper.warnAboutError(true, "", e, doEnhance);
			throw new PostCompileException(e);
		}
		finally
		{
			// Runs on success and on every failure, so the IDE's console streams are restored even
			// when PostCompileException is thrown.
			System.setOut(ProjectHelper.oldOut);
			System.setErr(ProjectHelper.oldErr);
		}
	}
	//////////////////////////////////////////////////////////////////////
	public static void doRegister(
		BuildProcess process,
		Project project,
		Browser browser)
		throws PostCompileException
	{
		JBProject jbProject = (JBProject)project;
		// Registration sets user.dir to the project's working directory first; enhancement does
		// not. As user.dir no longer moves the directory that relative paths resolve against, it
		// also goes to the tool as -workingDir, ahead of the user's switches.
		ProjectHelper.setCorrectUserDir(jbProject);
		List optFiles = new ArrayList();
		List ptjFiles = new ArrayList();
		collectProjectsSpecialFileNames(project, optFiles, ptjFiles, true);
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add(0,
		// …) on it would throw UnsupportedOperationException.
		List switches = new ArrayList(Arrays.asList(ProjectHelper.getAdditionalRegistrationSwitches(jbProject)));
		// Two inserts at index 0, in reverse order, make the array start with "-workingDir" and
		// then the directory. For example, stored switches "-x" and user.dir "/w" give
		// {"-workingDir", "/w", "-x"}. user.dir holds the project working directory only if
		// setCorrectUserDir succeeded.
		switches.add(0, System.getProperty("user.dir"));
		switches.add(0, "-workingDir");
		ProjectHelper.doRegister(
			ProjectHelper.getEnhancePath(jbProject),
			optFiles,
			ptjFiles,
			null,
			(String[])switches.toArray(new String[switches.size()]),
			getInteraction(process, jbProject, browser),
			new PrintStream(new LineOutputStream(browser.getMessageView(),
					RessourceProvider.get().getRegistrationMessageCategory())) );
	}
	//////////////////////////////////////////////////////////////////////
	private static void doRegister(
		String enhancePath,
		List optVector,
		List ptjVector,
		String únamed2Parameter[],
		String[] additionalSwitches,
		RegistrationInteraction registrationInteractor,
		PrintStream msgViewStream) throws PostCompileException
	{
		VerbosePrinter.get().println("invoking FastObjects Registration: ");
		// Same argument building as enhancement, but in -register -create mode with one -v.
		doEnhanceOrRegister(
				enhancePath,
			optVector,
			ptjVector,
				únamed2Parameter,
			additionalSwitches,
				registrationInteractor,
				msgViewStream,
				false,
				1 );
		VerbosePrinter.get().println("Registration finished.");
			}
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public final static ProjectHelper get()

	{
		if (ProjectHelper.theInstance == null)
		{
			ProjectHelper.theInstance = new ProjectHelper();
		}
		return ProjectHelper.theInstance;
	}
	/**
	 * Splits the stored registration switches, untrimmed, with StringHelper.stringToArray; the
	 * tool receives them after its built-in arguments.
	 */
	public final static String[] getAdditionalRegistrationSwitches(JBProject project)

	{
		String additionalSwitches = ProjectHelper.getRegCmdLine(project);
		VerbosePrinter.get().println(
			("Additional Switches: \"" + additionalSwitches + "\""),
			1);
		return StringHelper.stringToArray(additionalSwitches);
	}
	/**
	 * Same as the registration variant, but reads the trimmed enhancer switches.
	 */
	private final static String[] getAdditionalSwitches(JBProject project)

	{
		String additionalSwitches = getEnhancerCmdLine(project);
		VerbosePrinter.get().println(
			("Additional Switches: \"" + additionalSwitches + "\""),
			1);
		return StringHelper.stringToArray(additionalSwitches);
	}
	final static String getAllSourceDirectories(JBProject project)

	{
		// Returns the source roots joined with the path separator, each followed by one, with
		// nested roots dropped; an empty source path gives "". For example, on a ':' platform the
		// roots /p/src/gen, /p/src and /q give "/p/src:/q:".
		Url[] paths = project.getPaths().getSourcePath();
		String result = "";
		if (paths.length == 0)
		{
			return result;
		}
		String[] pathStrings = new String[paths.length];
		for (int i = 0; i < paths.length; ++i)
		{
			pathStrings[i] = paths[i].getFileObject().getPath();
		}
		int lastIndex = 0;
		int currIndex = 1;
		Arrays.sort(pathStrings, 0, pathStrings.length);
		// The array is sorted, so a nested directory comes right after its parent. Any entry that
		// equals the last kept entry or lies inside it is dropped. For example, "/p/src" and "/p/src/gen" keep
		// only "/p/src".
		while (currIndex < pathStrings.length)
		{
			if (pathStrings[currIndex].equals(pathStrings[lastIndex])
				|| pathStrings[currIndex].startsWith(pathStrings[lastIndex] + File.separator))
			{
				pathStrings[currIndex++] = null;
				continue;
			}
			lastIndex = currIndex;
			currIndex++;
		}
		for (int i = 0; i < pathStrings.length; ++i)
		{
			if (pathStrings[i] != null)
			{
				result = result + (pathStrings[i] + File.pathSeparatorChar);
			}
		}
		return result;

	}
	/**
	 * When descriptor files are copied into the output directory, the output path alone is passed.
	 * Otherwise the source roots, which already end in a separator, are appended, as in
	 * "out:/p/src:".
	 */
	final static String getEnhancePath(JBProject project)
	{
		if (ProjectHelper.wantAutomaticCopyJdoFiles(project))
		{
			return ProjectHelper.getOutDirectory(project).getPath();
		}
		else
		{
			return ProjectHelper.getOutDirectory(project).getPath()
					+ File.pathSeparator
					+ ProjectHelper.getAllSourceDirectories(project);
		}
	}
	/**
	 * Returns "" when unset. The value is trimmed here, while getRegCmdLine returns the stored
	 * text as it is.
	 */
	public final static String getEnhancerCmdLine(Project project)
	{
		String result =
			((Node)project).getProperty(
				"FastObjects",
				"enhancerSwitches",
				"");
		return result.trim();
	}
	/**
	 * Policy "always" selects CommitChangesRegistrationInteraction, and any other policy selects
	 * CompilerRegistrationInteraction. Both share the collector and the parent getter.
	 */
	private static RegistrationInteraction getInteraction(
		BuildProcess bProcess,
		JBProject jbProject,
		Browser browser)
	{
		CompilationWindowCollector collector =
			new CompilationWindowCollector(bProcess, jbProject);
		ParentGetter parentGet = new ParentGetter()
		{
			// Evaluated each time a prompt needs an owner. It returns the first showing dialog
			// owned by the active browser, or the browser window itself, so prompts stay on top of
			// an open modal dialog.
			public Component getParent()
			{
				Browser mainWindow = Browser.getActiveBrowser();
				Window[] windows = mainWindow.getOwnedWindows();
				for (int i = 0; i < windows.length; i++)
				{
					if (windows[i] instanceof Dialog)
					{
						if (((Dialog)windows[i]).isShowing())
						{
							return (Dialog)windows[i];
						}
					}
				}
				return mainWindow;
			}
		};
		if (ProjectHelper.wantAlwaysAsk(jbProject))
			{
			return new CommitChangesRegistrationInteraction(collector, parentGet);
			}
		else
			{
			return new CompilerRegistrationInteraction(collector, browser, jbProject, parentGet);
			}
	}
	/**
	 * Runs the same source-root scan as doCopyJdoFiles, but only counts the descriptor files
	 * found.
	 */
	private static int getNumberOfJdoFiles(Project project)
	{
		JdoAllUserOptionsRetriever.JdoXmlFileSearcher searcher = new JdoAllUserOptionsRetriever.JdoXmlFileSearcher();
		ClassPath cp =
			new ClassPath(getAllSourceDirectories((JBProject)project));
		cp.visit(searcher);
		InputStreamSource[] jdoNames = searcher.getJdoXmlFiles();
		return jdoNames.length;
	}
	final static File getOutDirectory(JBProject project)
	{
		return project.getPaths().getOutPath().getFileObject();
	}
	/**
	 * Checks in priority order: any active OptFileNode gives ODMG_OPTIONS_ACTIVE, else any active
	 * PtjFileNode gives CMD_LINE_OPTIONS_ACTIVE, else one or more descriptors in the source roots
	 * gives JDO_FILES_FOUND, else NO_POET_PROJECT. The descriptor scan runs only when no option
	 * node is active.
	 */
	final static int getPoetProjectType(Project project)
	{
		VerbosePrinter.get().println(
			"getPoetProjectType ? " + project.getDisplayName());
		List odmgVector = new ArrayList();
		List poetVector = new ArrayList();
		collectProjectsSpecialFileNames(project, odmgVector, poetVector, true);

		if (odmgVector.size() > 0)
					{
			return ProjectHelper.ODMG_OPTIONS_ACTIVE;
		}
		if (poetVector.size() > 0)
		{
			return ProjectHelper.CMD_LINE_OPTIONS_ACTIVE;
		}
		if (ProjectHelper.getNumberOfJdoFiles(project) > 0)
		{
			return ProjectHelper.JDO_FILES_FOUND;
		}
		return ProjectHelper.NO_POET_PROJECT;
	}
	public final static String getRegCmdLine(Project project)

	{
		return ((Node)project).getProperty(
			"FastObjects",
			"registrationSwitches",
			"");
	}
	/**
	 * Defaults to "create" when unset; wantSilentCreate, wantSilentUpdate and wantAlwaysAsk
	 * compare the result with "create", "update" and "always".
	 */
	final static String getRegPolicy(Project project)

	{
		String result =
			((Node)project).getProperty(
				"FastObjects",
				"registrationPolicy",
				"create");
		VerbosePrinter.get().println(("policy:" + result));
		return result;
	}
	/**
	 * Returns the first source root. With an empty source path it falls back to a "src" folder
	 * under the project path, or to the project path itself when that folder's getFileObject gives
	 * null.
	 */
	final static String getSourceDirectory(JBProject project)

	{
		Url[] urls = project.getPaths().getSourcePath();
		String result = null;
		if (urls.length == 0)
		{
			VerbosePrinter.get().println("Retrieval of SourcePaths failed!.");
			File fObj =
				project.getProjectPath().getRelativeUrl("src").getFileObject();
			if (fObj == null)
			{
				result = project.getProjectPath().getFileObject().getPath();
					}
					else
			{
				result = fObj.getPath();
			}
		}
		else
			{
			result = urls[0].getFileObject().getPath();
			}
		return result;
	}
	final static boolean isActivePoetProject(Project project)

	{
		VerbosePrinter.get().println(
			"isActivePoetProject ? " + project.getDisplayName());
		// Same test as isPoetProject(Project), so a project counts as active when it has active
		// option nodes or only descriptor files in its sources.
		return ProjectHelper.getPoetProjectType(project) != ProjectHelper.NO_POET_PROJECT;
	}
	static boolean isPoetProject()
	{
		// Uses the active project of the active browser.
		Browser browser = Browser.getActiveBrowser();
		Project project = browser.getActiveProject();
		return ProjectHelper.isPoetProject(project);
	}
	final static boolean isPoetProject(Project project)

	{
		VerbosePrinter.get().println(
			"isPoetProject ? " + project.getDisplayName());
		return ProjectHelper.getPoetProjectType(project) != ProjectHelper.NO_POET_PROJECT;
	}
	/**
	 * Command-line check of StringHelper.stringToArray: it prints args[0] and then its pieces
	 * joined by deb. It needs at least one argument.
	 */
	public static void main(String[] args)

	{
		System.out.println("input: " + args[0]);
		System.out.println("output: " + deb(StringHelper.stringToArray(args[0])));
	}
	//////////////////////////////////////////////////////////////////////
	/**
	 * Tries to set the "user.dir" system property to the project's working directory,
	 * which is looked up by reflection.
	 */
	final static void setCorrectUserDir(JBProject project)
	{
		try
		{
			if (ProjectHelper.projectPathSetClass == null)
				{
				ProjectHelper.projectPathSetClass =
					ProjectHelper.classForName(
						"com.borland.jbuilder.paths.ProjectPathSet");
				}
			// getDeclaredMethod finds only a method declared on ProjectPathSet itself. If the
			// method is absent, user.dir stays unchanged and only a verbose message is printed.
			Method method =
				ProjectHelper.projectPathSetClass.getDeclaredMethod("getWorkingDirectory");
			VerbosePrinter.get().println("Method 'getWorkingDirectory' found!");
			// If getPaths() does not return a ProjectPathSet, invoke throws
			// IllegalArgumentException, which is caught and logged below.
			Url workDirUrl = (Url)method.invoke(project.getPaths());
			System.setProperty(
				 "user.dir",
				workDirUrl.getFileObject().getPath());
		}
		catch (NoSuchMethodException nsme)
		{
			VerbosePrinter.get().println(
				"Method 'getWorkingDirectory' not found!");
			}
		catch (IllegalAccessException e)
		{
			VerbosePrinter.get().println("Exception caught: " + e);
		}
		catch (IllegalArgumentException e)
		{
			VerbosePrinter.get().println("Exception caught: " + e);
		}
		catch (InvocationTargetException e)
		{
			VerbosePrinter.get().println("Exception caught: " + e);
		}
	}

	/**
	 * Stored untrimmed; getEnhancerCmdLine trims on read.
	 */
	public final static void setEnhancerCmdLine(Project project, String cmdLineOptions)

	{
		((Node)project).setProperty(
			"FastObjects",
			"enhancerSwitches",
			cmdLineOptions);
	}
	public final static void setRegCmdLine(Project project, String cmdLineOptions)

	{
		((Node)project).setProperty(
			"FastObjects",
			"registrationSwitches",
			cmdLineOptions);
	}
	final static void setRegPolicy(Project project, String policy)

	{
		((Node)project).setProperty(
			"FastObjects",
			"registrationPolicy",
			policy);
	}
	/**
	 * Stored as Boolean's string form, "true" or "false", which wantAutomaticCopyJdoFiles compares
	 * with Boolean.TRUE.toString().
	 */
	static void setWantAutomaticCopyJdoFiles(Project project, boolean yesno)

	{
		((Node)project).setProperty(
			"FastObjects",
			"copyJdoFilesAutomatic",
			new Boolean(yesno).toString());

	}
	final static void setWantAutomaticEnhance(Project project, boolean yesno)

	{
		((Node)project).setProperty(
			"FastObjects",
			"enhanceAutomatic",
			new Boolean(yesno).toString());
	}
	final static void setWantAutomaticRegistration(
		Project project,
		boolean yesno)

	{
		((Node)project).setProperty(
			"FastObjects",
			"registerAutomatic",
			new Boolean(yesno).toString());
	}
	//////////////////////////////////////////////////////////////////////
	//
	//			MISC HELPER METHODS
	//
	//////////////////////////////////////////////////////////////////////
	static boolean wantAlwaysAsk(JBProject project)
	{
		VerbosePrinter.get().println("ask for detailed report.");
		String regPolicy = getRegPolicy(project);
		return "always".equals(regPolicy);
	}
	/**
	 * An unset property counts as true, so copying is on by default; any stored value other than
	 * exactly "true" turns it off.
	 */
	static boolean wantAutomaticCopyJdoFiles(Project project)
	{
		String result =
			((Node)project).getProperty(
				"FastObjects",
				"copyJdoFilesAutomatic",
				Boolean.TRUE.toString());
		VerbosePrinter.get().println(("copy jdo files: " + result));
		return result.equals(Boolean.TRUE.toString());
	}
	/**
	 * Same rule as the copy flag: unset means enhancement on, and only the exact string "true"
	 * keeps it on.
	 */
	static boolean wantAutomaticEnhance(Project project)

	{
		String result =
			((Node)project).getProperty(
				"FastObjects",
				"enhanceAutomatic",
				Boolean.TRUE.toString());
		VerbosePrinter.get().println(("enhancement: " + result));
		return result.equals(Boolean.TRUE.toString());
	}
	static boolean wantAutomaticRegistration(Project project)

	{
		String result =
			((Node)project).getProperty(
				"FastObjects",
				"registerAutomatic",
				GUIConstants.TRUE);
		VerbosePrinter.get().println(("registration: " + result));
		return result.equals(GUIConstants.TRUE);
	}
	/**
	 * True only for "create", which is also the default policy.
	 */
	static boolean wantSilentCreate(JBProject project)

	{
		VerbosePrinter.get().println("ask for silent create");
		String registrationPolicy = getRegPolicy(project);
		return "create".equals(
				registrationPolicy);
	}
	/**
	 * True for "update" and "always". "always" also makes wantAlwaysAsk true, while "create"
	 * yields false here.
	 */
	static boolean wantSilentUpdate(JBProject project)

	{
		VerbosePrinter.get().println("ask for silent update");
		String registrationPolicy = getRegPolicy(project);
		return (
				"update".equals(
					registrationPolicy)
				|| "always".equals(
					registrationPolicy));
	}
	//////////////////////////////////////////////////////////////////////
	private static void warnAboutError(
		boolean printStack,
		String message,
		Throwable e,
		boolean doEnhance)
	{
		// Appends a space and the throwable's toString to the message. For example, message ""
		// with an IllegalStateException("x") gives " java.lang.IllegalStateException: x".
		warnAboutKnownError(
			printStack,
			(message + " " + e),
			e,
			doEnhance);
	}
	/**
	 * Always writes the trace to oldErr, the console saved before redirection; printStack adds a
	 * second copy on the current System.err. The dialog is modal to the active browser, and
	 * doEnhance picks its title.
	 */
	private static void warnAboutKnownError(
		boolean printStack,
		String message,
		Throwable e,
		boolean doEnhance)
	{
		if (printStack)
		{
			e.printStackTrace();
		}
		e.printStackTrace(ProjectHelper.oldErr);
		Browser b = Browser.getActiveBrowser();
		VerbosePrinter.get().println(
			"displaying error message: "
				+ message
				+ " modal to "
				+ b);
		JOptionPane.showMessageDialog(
			b,
			message,
			doEnhance
				? "FastObjects: Error during Enhancement!"
				: "FastObjects: Error during Registration!",
			JOptionPane.ERROR_MESSAGE);
	}
}
