/*
 * Registers the tool with the IDE once the startup call reaches the final phase. It sets up the
 * shared verbose printer, adds file node types for opt, ptj, jdo and cfg files, installs the setup
 * action and the toolbar group, and registers two project view context menus. It then hooks in a
 * post-compile builder, trying the interface-based class first and, if that throws, the
 * class-based variant loaded by reflection. Node classes are looked up by name on first use and
 * then reused.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.build.Builder;
import com.borland.primetime.build.BuilderManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.FileType;
import com.borland.primetime.node.Node;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.misc.gui.ImageProvider;

import javax.swing.Action;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;

public class Main {
  /**
   * Captured when the class loads; the constructor points the verbose printer's writer at this
   * stream.
   */
  private static PrintStream oldOut = System.out;
  private static PrintStream oldErr = System.err;

  private static VerbosePrinter verbosePrinter;

  /**
   * Node classes loaded by name on first use in run and reused on later runs.
   */
  static Class optFileNodeClass;
  static Class ptjFileNodeClass;
  static Class cfgFileNodeClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
   * message, so the call can sit inside the conditional expressions in run.
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Only initOpenTool creates an instance. The printer is static, so every instance shares it;
   * this takes its level from VerboseCommand and prefixes output with a fixed prompt.
   */
  private Main() {
    verbosePrinter = VerbosePrinter.get();
    verbosePrinter.setCurrentLevel(VerboseCommand.get().getLevel());
    verbosePrinter.setWriter(new OutputStreamWriter(oldOut));
    verbosePrinter.setDefaultLevel(2);
    verbosePrinter.setPrompt("(FastObjects)");
  }

  public VerbosePrinter getVerbosePrinter() {
    return verbosePrinter;
  }

  /**
   * Each call whose first argument is 4 builds a new Main and reruns every registration; any other
   * value returns at once.
   */
  public static void initOpenTool(final byte b, final byte b1) {
    // only the last initialization phase registers the tool
    if (b != 4) {
      return;
    }
    new Main().run();
  }

  public static void main(final String[] args) {
    VerbosePrinter.get().println("Hallo", 1);
  }

  public void run() {
    // The opt and ptj types share icon slot 33, while cfg below uses slot 35.
    FileNode.registerFileNodeClass("opt", "FastObjects ODMG options file",
                                   optFileNodeClass != null ?
                                   optFileNodeClass :
                                   (optFileNodeClass = loadClass("com.midaza.tools.ide.jbuilder.OptFileNode")),
                                   ImageProvider.getInstance().getIcon(33));
    FileNode.registerFileNodeClass("ptj", "FastObjects cmd-line options file",
                                   ptjFileNodeClass != null ?
                                   ptjFileNodeClass :
                                   (ptjFileNodeClass = loadClass("com.midaza.tools.ide.jbuilder.PtjFileNode")),
                                   ImageProvider.getInstance().getIcon(33));
    // XMLFileNode is looked up by name, so when it is absent the jdo type is skipped and only
    // logged instead of failing startup.
    try {
      FileNode.registerFileNodeClass("jdo", "JDO XML metadata file",
                                     Class.forName("com.borland.jbuilder.node.XMLFileNode"),
                                     ImageProvider.getInstance().getIcon(33));
      getVerbosePrinter().println("Registered jdo file node class");
    } catch (final ClassNotFoundException e) {
      getVerbosePrinter().println("Unable to register jdo file node class.");
    }

    FileNode.registerFileNodeClass("cfg", "FastObjects Runtime Configurations",
                                   cfgFileNodeClass != null ?
                                   cfgFileNodeClass :
                                   (cfgFileNodeClass = loadClass("com.midaza.tools.ide.jbuilder.CfgFileNode")),
                                   ImageProvider.getInstance().getIcon(35));

    // Both the setup action and the toolbar group come from the shared ActionProvider.
    JBuilderMenu.GROUP_ProjectProps.add(ActionProvider.get().getSetupAction());

    Browser.addToolBarGroup(ActionProvider.get().getPoetGroup());

    getVerbosePrinter().println("** Registering FastObjects Project context menu.");
    ProjectView.registerContextActionProvider(new ContextActionProvider() {
      public Action getContextAction(final Browser browser, final Node[] nodes) {
        // The group is offered only when every selected node is a project. A single other node
        // returns null, and an empty selection passes the loop and gets the group.
        for (int i = 0; i < nodes.length; i++) {
          if (!(nodes[i] instanceof JBProject)) return null;
        }
        return ActionProvider.get().getPoetGroup();
      }
    });

    getVerbosePrinter().println("Registering FastObjects ConfFile context menu.");
    ProjectView.registerContextActionProvider(new ActivateableFileContextActionProvider());

    getVerbosePrinter().println("Registering FastObjects post compiler");

    BuilderManager.getBuilders();

    // Catching Throwable also covers linkage errors raised by the interface-based builder. The
    // fallback then loads PostCompileBuilderVersion70 by name and calls its static get
    // reflectively, so that class is resolved only on this path.
    try {
      BuilderManager.registerBuilder(PostCompileBuilder.get());
    } catch (final Throwable t) {
      // it seems to be jbuilder7
      getVerbosePrinter().println("JBuilder 7+ detected!");
      try {
        final Class builderVersion70Class = Class.forName("com.midaza.tools.ide.jbuilder.PostCompileBuilderVersion70");
        final Method getMethod = builderVersion70Class.getDeclaredMethod("get", new Class[0]);
        final Builder postCompileBuilderVersion70 = (Builder)getMethod.invoke(null, new Object[0]);
        BuilderManager.registerBuilder(postCompileBuilderVersion70);
      } catch (final Exception e) {
        // A reflection failure is logged, and no post-compile builder is registered.
        getVerbosePrinter().println("Exception caught while trying to use reflection: " + e.getMessage());
      }
    }
    // Slot 36 gets the txt file icon; OptFileNode shows it for inactive nodes.
    ImageProvider.getInstance().putIcon(36, FileType.getFileType("txt").getIcon());
  }

}
