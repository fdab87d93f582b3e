/*
 * Parses the -deploy switches, then either builds a deployment JAR or lists the components that
 * the input offers. Each call to digestNextSwitch consumes one switch and any argument it takes.
 * preExecute must then run before execute, because it turns the input path into URLs and, in an
 * isolated class loader, reflectively reads the input's deployables into the components array that
 * execute relies on. In create mode, execute adds the required deployables' switches to the chosen
 * ones and maps them to entry-point class names. Deployer then collects the classes reachable from
 * those names and writes the JAR; otherwise execute prints each component switch.
 */
package com.midaza.tools.deploy;

import com.midaza.product.Deployable;
import com.midaza.product.Product;
import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DeployToolJob implements com.midaza.tools.util.app.ToolJob
{

	private static final boolean debugEnabled = false;

	private static final String SWITCH =
		"-deploy";

	private static final String INCLUDE_ALL =
		"-all";
	private static final String OUTPUT_FILE =
		"-output";	
	private static final String INPUT_FILE =
		"-input";
	private static final String LIST_PACKAGES =
		"-components";

	private static final String COMPONENTS_ERR_MSG =
		"Illegal input jar-file: ";
    
	private CompilationOutputReporter outputReporter;

	/**
	 * Raw set of switch strings exactly as typed, leading dash included. Case variants such as
	 * "-A" and "-a" are stored separately, but both match the same component later because
	 * matching ignores case.
	 */
	private HashSet componentSwitches =
		new HashSet();

	private String inputFileNames = ".";
	private URL[]   inputUrls;
	private File    outputFile ;
	private Deployable packages[];
	/**
	 * Filled by preExecute from the input's own deployables. Both branches of execute read it, so
	 * preExecute has to run first.
	 */
	private ComponentDesc[] components;

	private boolean createMode;
	private boolean listMode;
	private boolean includeAll = false;
	private boolean remoteMode;
	private boolean localMode;
   

   	static java.io.PrintStream console = System.out;

	public DeployToolJob(ClassesCommandShell classesShell,
						 MultiCommandShell    commandShell,
						 CompilationOutputReporter outputReporter)
	{
		this.outputReporter = outputReporter;
	}

	public void digestNextSwitch(PushbackIterator switchIterator) throws ArgumentParsingException
	{
		String cmdLineSwitch = switchIterator.next();
		

		if (cmdLineSwitch.equalsIgnoreCase(OUTPUT_FILE))
		{
			createMode = true;
			if (switchIterator.hasNext())
			{
				outputFile = new File(switchIterator.next());
			} else {
				// When -output is the last token there is no file name to take, so parsing fails
				// with the switch itself as the message.
				throw new ArgumentParsingException(cmdLineSwitch);
			}
		}
		else if (cmdLineSwitch.equalsIgnoreCase(INPUT_FILE))
		{
			if (switchIterator.hasNext())
			{
				inputFileNames=switchIterator.next();
			}
		}
		else if (cmdLineSwitch.equalsIgnoreCase(INCLUDE_ALL))
		{
			includeAll = true;
			createMode = true;
		}
		else if (cmdLineSwitch.equalsIgnoreCase(LIST_PACKAGES))
		{
			listMode = true;
		}
		else
		{
			componentSwitches.add(cmdLineSwitch);
			localMode = true;
			createMode = true;
		}
	}

	public void execute()
	{
		// createMode is set by -output, -all or any unrecognised token; only -components without
		// those reaches the listing branch.
		if (createMode) //createJar
		{
			// Required deployables come from the tool's own Product, not from the copy loaded out
			// of the input. They are added even when the user named no components.
			Deployable[] requiredDeployables = Product.get().getRequiredDeployables();
			for (int idx =0; idx < requiredDeployables.length; idx++)
			{
				componentSwitches.add(requiredDeployables[idx].getSwitch());
			}

			try
			{
				// Holds entry-point class names, which drive both the dependency walk and the
				// manifest's entry-point list.
				HashSet components = getSelectedComponents(); 
				
				outputReporter.report("Creating JAR: " + outputFile.getAbsolutePath() + " ...");
				Deployer.createJar(Deployer.
					calculateClasses(components, inputFileNames),
								   outputFile, components);
				outputReporter.report(" done.");
			}
			catch (Deployer.RequiredClassNotFoundException ex)
			{
				// Failures are reported rather than rethrown, so execute returns normally and the
				// " done." line is skipped.
				this.outputReporter.report(ex);
			}
			catch (IOException ex)
			{
				this.outputReporter.report(ex);
			}
		}
		else //list content
		{
			outputReporter.report("List of supported packages:");
			for (int idx=0; idx < components.length; idx++)
			{
				outputReporter.report(
					"  " + components[idx].cmdLineSwitch);
			}
		}
	}

	private final ComponentDesc[] getComponents() throws InvalidUsageException
	{
		Class [] emptyClassArray = new Class[0];
		Object[] emptyObjectArray = new Object[0];

		// A null parent means lookups see only the input URLs plus the bootstrap classes, so the
		// Product found here is the input's copy. Because that copy is a different Class from the
		// tool's own, its methods are called by reflection instead of by casting.
		URLClassLoader loader = new URLClassLoader(inputUrls,
												   null);
		Class productClass = null;
		Object productInstance = null;
		try
		{
			productClass = loader.loadClass("com.midaza.product.Product");
			Method getProductInstanceMethod =
				productClass.getMethod("get", emptyClassArray);
			productInstance =
				getProductInstanceMethod.invoke(null,
												emptyObjectArray);
			Method getDeployablesMethod =
				productInstance.getClass().
				getMethod("getDeployables", emptyClassArray);
			Object[] deployables = (Object[])getDeployablesMethod.invoke(productInstance,
																		 emptyObjectArray);
			Method getSwitchMethod =
				loader.loadClass("com.midaza.product.Deployable").
				getMethod("getSwitch", emptyClassArray);
			ComponentDesc[] cmdLineSwitches =
				new ComponentDesc[deployables.length];
			for (int idx = 0; idx < deployables.length; idx++)
			{
				String entryPoint = (String)getSwitchMethod.invoke(deployables[idx],
																   emptyObjectArray);
				// The deployable's class name goes into entryPoint, and the value returned by its
				// getSwitch goes into cmdLineSwitch.
				cmdLineSwitches[idx] =
					new ComponentDesc(deployables[idx].getClass().
									  getName(),
									  entryPoint);
			}
			return cmdLineSwitches;
		}
		catch (NoSuchMethodException ex)
		{
			throw new InvalidUsageException(COMPONENTS_ERR_MSG +
											ex.toString());
		}
		catch (InvocationTargetException ex)
		{
			throw new InvalidUsageException(COMPONENTS_ERR_MSG +
											ex.toString());
		}
		catch (IllegalAccessException ex)
		{
			throw new InvalidUsageException(COMPONENTS_ERR_MSG +
											ex.toString());
		}
		catch (ClassNotFoundException ex)
		{
			throw new InvalidUsageException(COMPONENTS_ERR_MSG +
											ex.toString());
		}
		finally
		{
			try
			{
				// Closing releases the opened input jars; a close failure is ignored so that it
				// cannot replace the returned array or an exception already thrown.
				loader.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	private HashSet getSelectedComponents()
	{
		HashSet selectedComponents = new HashSet();

		if (!includeAll)
		{
			Iterator pit = componentSwitches.iterator();

			while (pit.hasNext())
			{
				String pname = (String)pit.next();

				boolean found = false;
				// The scan does not stop at the first hit, so several components sharing one
				// switch are all selected; the set keeps each entry point only once.
				for (int idx = 0; idx < components.length; idx++)
				{
					if (pname.equalsIgnoreCase(components[idx].
											   cmdLineSwitch))
					{
						selectedComponents.add(components[idx].
											   entryPoint);
						found = true;
					}
				}
				// An unknown switch only produces a warning; the JAR is still built from the
				// switches that did match.
				if (!found)
				{
					this.outputReporter.
						report("Warning: Component '" + pname +
							   "' not found\n");
				}
			}
		}
		else
		{
			for (int idx = 0; idx < components.length; idx++)
			{
				selectedComponents.add(components[idx].entryPoint);
			}
		}

		return selectedComponents;
	}
   
	public boolean isCmdLineSwitch(String token)
	{
		return token.equalsIgnoreCase(SWITCH);
	}
   
	public void preExecute() throws InvalidUsageException
	{
		if ((outputFile == null) && !listMode)
		{
			throw new InvalidUsageException(
				"You must specify an " + "output file.");
		}
		if (inputFileNames == null  )
		{
			throw new InvalidUsageException(
				"You must specify an input file.");
		}
		ArrayList inputUrlsList = new ArrayList();
		// Example: where the separator is ':', "lib/a.jar:classes" yields two tokens, and each is
		// turned below into an absolute file URL. Empty tokens between adjacent separators are
		// dropped.
		StringTokenizer tokenizer = new StringTokenizer(inputFileNames,
														System.getProperty(
															"path.separator"));
		while (tokenizer.hasMoreElements())
		{
			inputUrlsList.add(tokenizer.nextToken());
		}

		this.inputUrls = new URL[inputUrlsList.size()];
		
		Iterator iter = inputUrlsList.iterator();
		int inputUrlIdx=0;
		while (iter.hasNext())
		{
			String fileName = (String)iter.next();
			try
			{
				File inputFilePointer = new File(fileName);
				this.inputUrls[inputUrlIdx++] =
					inputFilePointer.getAbsoluteFile().toURI().toURL();
			}
			catch (MalformedURLException ex)
			{
				throw new InvalidUsageException(
					"Invalid input file.");
			}
		}

		// Checked after the output-file test, so "-components -output x" passes that test and
		// fails here.
		if (listMode && createMode)
		{
			throw new InvalidUsageException(
				"You may not specify " + LIST_PACKAGES +
				" AND " + INCLUDE_ALL + "/component names.");
		}
		if (remoteMode && localMode)
		{
			throw new InvalidUsageException(
				"You may not mix local with remote components");
		}
		components = getComponents();
	}

	public void usage()
	{
		String us = "Use";

		this.outputReporter.
			report("\nUsage: ptj " + SWITCH + " [" + INCLUDE_ALL
				   + "| {-<component>}+ ] " + INPUT_FILE +
				   " <input file> " + OUTPUT_FILE + " <output file>"
			);
		this.outputReporter.
			report("  "+us+" ptj " + SWITCH + " " + INPUT_FILE +
				   " <input file> " + LIST_PACKAGES +
				   " for a list of supported components.\n");
	}
	/**
	 * Pairs a component's entry-point class name with the switch that selects it.
	 */
	class ComponentDesc
	{
		String entryPoint;
		String cmdLineSwitch;

		ComponentDesc(String entryPoint, String cmdLineSwitch)
		{
			this.entryPoint=entryPoint;
			this.cmdLineSwitch=cmdLineSwitch;
		}
	}
}
