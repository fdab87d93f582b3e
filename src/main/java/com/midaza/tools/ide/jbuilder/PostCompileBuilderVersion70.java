/*
 * Class-based counterpart of the post-compile builder, used when registering the interface-based
 * one fails. For an active FastObjects project and a Java or opt node, it has the build process
 * create copy, enhance and register tasks by class and key. It chains them with dependencies from
 * compile through copy, enhance and register to postcompile. Tasks return true when they run
 * cleanly or have nothing to do, and false after a PostCompileException has cancelled the build.
 * Task classes are loaded by nested name on first use and cached in static fields.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildTask;
import com.borland.primetime.build.Builder;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.midaza.tools.ide.VerbosePrinter;

/**
 * Helper to peform enhancer/register task after a compile.
 */
public class PostCompileBuilderVersion70 extends Builder {
  private static PostCompileBuilderVersion70 theInstance;

  /**
   * Lazily created single instance; Main obtains it by calling this method through reflection.
   */
  public static PostCompileBuilderVersion70 get() {
    if (theInstance == null) {
      theInstance = new PostCompileBuilderVersion70();
    }
    return theInstance;
  }

  /**
   * Base for the three tasks, holding a suppression flag that makes build return true without
   * doing any work.
   */
  public abstract static class AbstractPoetTaskVersion70 extends BuildTask {
    private boolean surpressed;

    public AbstractPoetTaskVersion70() {
      surpressed = false;
    }

    void init() {
      surpressed = false;
    }

    boolean isSurpressed() {
      return surpressed;
    }

    void surpress() {
      surpressed = true;
    }
  }

  public static class EnhanceTaskVersion70 extends AbstractPoetTaskVersion70 {
    public static final String SHARED_KEY = "EnhanceTask";

    public boolean build(final BuildProcess buildProcess) {

      // success stays true on skips and is cleared only when ProjectHelper throws. The project is
      // read from the process because this build signature receives none.
      boolean success = true;
      final Project project = buildProcess.getProject();

      if (isSurpressed()) return true;

      final boolean want = ProjectHelper.wantAutomaticEnhance(project);
      if (!want) {
        return true;
      }

      buildProcess.fireBuildStatus("Enhancing ...", false);
      try {
        ProjectHelper.doEnhance(buildProcess, project, Browser.getActiveBrowser());
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        // Cancels the whole build and reports failure for this task.
        buildProcess.cancel();
        success = false;
      }
      return success;
    }
  }

  public static class RegisterTaskVersion70 extends AbstractPoetTaskVersion70 {
    public static final String SHARED_KEY = "RegisterTask";

    public boolean build(final BuildProcess buildProcess) {

      boolean success = true;
      final Project project = buildProcess.getProject();

      if (isSurpressed()) return true;

      final boolean want = ProjectHelper.wantAutomaticRegistration(project);
      if (!want) {
        return true;
      }

      buildProcess.fireBuildStatus("Registering ...", false);
      try {
        ProjectHelper.doRegister(buildProcess, project, Browser.getActiveBrowser());
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        buildProcess.cancel();
        success = false;
      }
      try {
        // One-second pause after registration, even when it failed; interruptions are ignored.
        Thread.currentThread().sleep(1000);
      } catch (final Exception e) {
      }

      return success;
    }
  }

  public static class CopyJdoFilesTaskVersion70 extends AbstractPoetTaskVersion70 {
    public static final String SHARED_KEY = "CopyJdoFilesTask";

    public boolean build(final BuildProcess buildProcess) {

      boolean success = true;
      final Project project = buildProcess.getProject();

      // Runs on every build where it is not suppressed, with no project setting checked.
      if (isSurpressed()) return true;

      buildProcess.fireBuildStatus("Copy jdo files ...", false);
      try {
        ProjectHelper.doCopyJdoFiles(buildProcess, project, Browser.getActiveBrowser(), true);
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        buildProcess.cancel();
        success = false;
      }
      return success;
    }
  }

  /**
   * Cached task classes, because createTask receives classes rather than instances.
   */
  static Class enhanceTaskVersion70Class;
  static Class copyJdoFilesTaskVersion70Class;
  static Class registerTaskVersion70Class;

  /**
   * Same conversion as Main.loadClass: a missing class becomes an unchecked NoClassDefFoundError.
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void updateBuildProcess(final BuildProcess buildProcess, final Node node) {
    VerbosePrinter.get().println("PostCompiler: updateBuildProcess");

    final boolean isPoetProject = ProjectHelper.isActivePoetProject(node.getProject());
    if (!isPoetProject) {
      final String displayName = node.getDisplayName();
      VerbosePrinter.get().println("The project of node " + displayName + " is not an active FastObjects Project.");
      if (ProjectHelper.isPoetProject()) {
        VerbosePrinter.get().println("The project of node " + displayName + " is inactive.");
      }
      return;
    }
    VerbosePrinter.get().println("The project of node " + node.getDisplayName() + " contains an active conf file.");

    // Only .java sources and opt nodes proceed; other node types leave the process unchanged.
    if (!(node.getDisplayName().endsWith(".java") || (node instanceof OptFileNode))) return;

    // Tasks already present under the enhance key and class mean an earlier node set up this
    // process, so only a null or empty result continues.
    final Object[] tasks = buildProcess.getBuildTasks(EnhanceTaskVersion70.SHARED_KEY,
                                                      enhanceTaskVersion70Class != null ?
                                                      enhanceTaskVersion70Class :
                                                      (enhanceTaskVersion70Class = loadClass(
                                                          "com.midaza.tools.ide.jbuilder.PostCompileBuilderVersion70$EnhanceTaskVersion70")));
    if (tasks != null && tasks.length != 0) return;

    VerbosePrinter.get().println("create fresh " + CopyJdoFilesTaskVersion70.SHARED_KEY + " for " + buildProcess);
    // The link from compile is added before the copy task exists; with the calls below, the chain
    // links compile, copy, enhance, register and postcompile in that order.
    buildProcess.addDependency("compile", CopyJdoFilesTaskVersion70.SHARED_KEY);
    // The process is handed the class and key and creates the task itself.
    buildProcess.createTask((copyJdoFilesTaskVersion70Class != null ?
                             copyJdoFilesTaskVersion70Class :
                             (copyJdoFilesTaskVersion70Class = loadClass(
                                 "com.midaza.tools.ide.jbuilder.PostCompileBuilderVersion70$CopyJdoFilesTaskVersion70"))),
                            CopyJdoFilesTaskVersion70.SHARED_KEY);

    VerbosePrinter.get().println("create fresh " + EnhanceTaskVersion70.SHARED_KEY + " for " + buildProcess);
    buildProcess.createTask(enhanceTaskVersion70Class != null ?
                            enhanceTaskVersion70Class :
                            (enhanceTaskVersion70Class =
                             loadClass("com.midaza.tools.ide.jbuilder.PostCompileBuilderVersion70$EnhanceTaskVersion70")),
                            EnhanceTaskVersion70.SHARED_KEY);
    buildProcess.addDependency(CopyJdoFilesTaskVersion70.SHARED_KEY, EnhanceTaskVersion70.SHARED_KEY);

    VerbosePrinter.get().println("create fresh " + RegisterTaskVersion70.SHARED_KEY + " for " + buildProcess);
    buildProcess.createTask(registerTaskVersion70Class != null ?
                            registerTaskVersion70Class :
                            (registerTaskVersion70Class =
                             loadClass("com.midaza.tools.ide.jbuilder.PostCompileBuilderVersion70$RegisterTaskVersion70")),
                            RegisterTaskVersion70.SHARED_KEY);
    buildProcess.addDependency(EnhanceTaskVersion70.SHARED_KEY, RegisterTaskVersion70.SHARED_KEY);
    // Ties register to the postcompile step, closing the chain.
    buildProcess.addDependency(RegisterTaskVersion70.SHARED_KEY, "postcompile");
  }
}
