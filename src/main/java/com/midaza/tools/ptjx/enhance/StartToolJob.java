/*
 * Runs an application with enhancement for the "-start" switch. After the base tool's execute, the
 * first class name from the invoking shell is the main class and the remaining names are its
 * arguments. That class is loaded through an EnhancingClassLoader built from the registered
 * GlobalMetaData and the shell's class path. Its public static main is then called by reflection.
 * preExecute rejects an empty class list, and each failure caught during the launch is written to
 * System.err and becomes SystemExitException(-1).
 */
package com.midaza.tools.ptjx.enhance;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.app.SystemExitException;
import com.midaza.tools.util.bytecode.ClassPath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartToolJob extends EnhanceTools {

	public StartToolJob(ClassesCommandShell classesCommandShell, MultiCommandShell msl, CompilationOutputReporter outputReporter) {
		super(classesCommandShell, msl, outputReporter);
	}

	@Override
	public void digestNextSwitch(PushbackIterator pi) throws ArgumentParsingException {
		pi.next();
		pi.pushback(); // the first class name in the argument list should not be consumed here
		super.digestNextSwitch(pi);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute() {
		super.execute();
		String classPathString = envokingClassesShell.getClassPathString();
		envokingClassesShell.getConfFileNames();
		String[] classNames = envokingClassesShell.getClassNames();
		try {
			GlobalMetaData gmd = envokingClassesShell.getAdmin().getRegistrationInfo();
			// The first name is the class to start, and each later name becomes a main argument:
			// for {"app.Main", "a", "b"} main receives {"a", "b"}. This needs at least one name,
			// which preExecute requires.
			String[] args = new String[classNames.length - 1];
			for (int i = 0; i < classNames.length - 1; i++)
				args[i] = classNames[i + 1];
			ClassPath cp = new ClassPath(classPathString);
			// The loader is given the metadata, the class path and the verbose flag, and the main
			// class is resolved from cp through it.
			ClassLoader cl = new EnhancingClassLoader(gmd, cp, verbose);
			Class c = cl.loadClass(classNames[0]);
			// The parameter type comes from args, so it is String[]; getMethod finds only a public
			// main with exactly that signature.
			Method m = c.getMethod("main", new Class[] { args.getClass() });
			Object[] mainArguments = new Object[] { args };
			// Set before the call so that code inside main which asks for the context class loader
			// gets the same loader as the main class.
			Thread.currentThread().setContextClassLoader(cl);
			// A null receiver works because main is static; wrapping args in an Object[] passes
			// the array as the one parameter instead of spreading its elements.
			m.invoke(null, mainArguments);
		} catch (NoClassDefFoundError e) {
			System.err.println("FastObjects Start: NoClassDefFoundError " + e.getMessage());
			throw new SystemExitException(-1);
		} catch (ClassNotFoundException e) {
			System.err.println("FastObjects Start: ClassNotFoundException " + e.getMessage());
			throw new SystemExitException(-1);
		} catch (NoSuchMethodException e) {
			System.err.println("FastObjects Start: NoSuchMethodException " + e.getMessage());
			throw new SystemExitException(-1);
		} catch (IllegalAccessException e) {
			e.printStackTrace(System.err);
			System.err.println("FastObjects Start: IllegalAccessException " + e);
			throw new SystemExitException(-1);
		} catch (InvocationTargetException e) {
			// Prints the exception that main itself threw rather than the reflection wrapper.
			e.getTargetException().printStackTrace(System.err);
			throw new SystemExitException(-1);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new SystemExitException(-1);
		}
	}

	@Override
	public boolean isCmdLineSwitch(String argument) {
		return argument.equalsIgnoreCase("-start");
	}

	@Override
	public void preExecute() throws InvalidUsageException {
		super.preExecute();
		if (envokingClassesShell.getClassNames().length == 0) {
			throw new InvalidUsageException(MessageTemplate.START_NO_CLASSES.getExpandedMessage(null, null, null));
		}
	}

	@Override
	public void usage() {
		getOutputReporter().report(MessageTemplate.PTJ_USAGE_START.getExpandedMessage(null, null, null));
	}
}
