/*
 * Runs the toolkit's `main(String[])` entry point by reflection as a command-line tool job. The
 * constructor looks up `com.midaza.tools.dbtoolkit.Main.main` and starts `argv` with the
 * subclass's switch. `digestNextSwitch` appends every remaining token. `execute` then adds `-conf`
 * with the first configuration file, plus the shell's class names, and invokes `main`. If the
 * lookup fails, `mainMethod` stays null, so `preExecute` must run before `execute`.
 */
package com.midaza.tools.ptjx;

import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.ToolJob;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public abstract class ToolkitToolJob implements ToolJob {

	static final PrintStream ps=System.out;

	private Method mainMethod;
	private Vector argv=new Vector();
	private ClassesCommandShell shell;
	private CompilationOutputReporter outputReporter;

	public ToolkitToolJob(ClassesCommandShell shell, CompilationOutputReporter outputReporter) {
		this.shell=shell;
		this.outputReporter=outputReporter;
		try {
			// The array serves only for its `String[]` class in the method lookup; `argv` is still
			// empty here, so its length is zero.
			String[] emptyStringArray=new String[argv.size()];
			mainMethod=Class.forName("com.midaza.tools.dbtoolkit.Main").getDeclaredMethod("main",new Class[]{emptyStringArray.getClass()});
		} catch (Throwable e) {
			// Toolkit not available; mainMethod stays null
		}
		// Added after the lookup, so the switch is always the first argument passed to `main`.
		argv.addElement(SWITCH());
	}

	protected abstract String SWITCH();

	public static ToolJob browser(ClassesCommandShell shell, CompilationOutputReporter outputReporter) {
		return new Browser(shell, outputReporter);
	}

	public void digestNextSwitch(PushbackIterator pit)
		throws ArgumentParsingException {
		// Consumes every remaining token, not just one switch.
		while (pit.hasNext()) {
			String a=(String) pit.next();
			argv.addElement(a);
		}
	}

	private void error(Exception ex) {
		outputReporter.report(ex);
	}

	public void execute() {
		try {

			// Only the first configuration file is passed on.
			String[] files=shell.getConfFileNames();
			if (files!=null && files.length>0) {
				argv.addElement("-conf");
				argv.addElement(files[0]);
			}

			String[] classes=shell.getClassNames();
			for (int i=0; i<classes.length; i++) {
				argv.addElement(classes[i]);
			}

			// `execute` appends to `argv` each time it runs, so a second call would repeat the
			// conf and class entries.
			String[] argvArray=new String[argv.size()];
			for (int i=0; i<argv.size(); i++) {
				argvArray[i]=(String) argv.elementAt(i);
			}
			// The static method takes a null receiver, and the array is wrapped in `Object[]` so
			// that it arrives as the single `String[]` parameter.
			mainMethod.invoke(null, new Object[]{argvArray});
		} catch (IllegalAccessException ex) {
			error(ex);
		} catch (IllegalArgumentException ex) {
			error(ex);
		} catch (InvocationTargetException ex) {
			// Exceptions thrown inside the toolkit's `main` arrive wrapped here and are reported,
			// not rethrown.
			error(ex);
		}
	}

	private boolean hasToolkit() {
		return (mainMethod!=null);
	}

	/**
	 * The comparison ignores case.
	 */
	public boolean isCmdLineSwitch(String curr) {
		if (curr.equalsIgnoreCase(SWITCH()))
			return true;
		else
			return false;
	}

	public static ToolJob optionsEditor(ClassesCommandShell shell, CompilationOutputReporter outputReporter) {
		return new OptionsEditor(shell, outputReporter);
	}

	public void preExecute() throws InvalidUsageException {
		if (!hasToolkit())
			throw new InvalidUsageException("Toolkit: not available.");
	}

	public void usage() {
		ps.println(SWITCH());
		ps.println(usageMessage());
	}

	protected abstract String usageMessage();
}
