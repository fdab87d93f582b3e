/*
 * Hooks jdo file copying, enhancement and registration into builds of active FastObjects projects
 * through the older interface-based builder API. For each build process it appends three tasks
 * once, in the order copy, enhance, register. It also attaches a listener that clears their
 * suppression flags when a build starts and sets them when an error is reported, so a failed
 * compile skips all three. The enhance and register tasks check project settings before delegating
 * to ProjectHelper, the copy task always delegates, and any PostCompileException cancels the whole
 * build.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.build.BuildAdapter;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildTask;
import com.borland.primetime.build.Builder;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;
import com.midaza.tools.ide.VerbosePrinter;

import java.util.Iterator;
import java.util.List;

/**
 * Helper to peform enhancer/register task after a compile.
 */
public class PostCompileBuilder implements Builder {
  private static PostCompileBuilder theInstance;

  /**
   * Created lazily on the first call; Main registers this one shared instance.
   */
  public static PostCompileBuilder get() {
    if (theInstance == null) {
      theInstance = new PostCompileBuilder();
    }
    return theInstance;
  }

  /**
   * Base for the three tasks: a suppression flag that the build listener sets on errors and resets
   * at build start.
   */
  public abstract static class AbstractPoetTask implements BuildTask {
    private boolean surpressed;

    public AbstractPoetTask() {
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

    public abstract boolean build(BuildProcess buildProcess, Project project, boolean isAutomatic);
  }

  public static class EnhanceTask extends AbstractPoetTask {
    public final static String SHARED_KEY = "EnhanceTask";

    public boolean build(final BuildProcess buildProcess, final Project project, final boolean b) {
      // A suppressed task does nothing; every path of this method returns false.
      if (isSurpressed()) return false;

      final boolean want = ProjectHelper.wantAutomaticEnhance(project);
      if (!want) {
        return false;
      }
      buildProcess.fireBuildStatus("Enhancing ...", false);
      try {
        // A PostCompileException cancels the whole build process, not just this task.
        ProjectHelper.doEnhance(buildProcess, project, Browser.getActiveBrowser());
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        buildProcess.cancel();
      }
      return false;
    }
  }

  public static class RegisterTask extends AbstractPoetTask {
    public final static String SHARED_KEY = "RegisterTask";

    public boolean build(final BuildProcess buildProcess, final Project project, final boolean b) {
      if (isSurpressed()) return false;

      final boolean want = ProjectHelper.wantAutomaticRegistration(project);
      if (!want) {
        return false;
      }
      buildProcess.fireBuildStatus("Registering ...", false);
      try {
        ProjectHelper.doRegister(buildProcess, project, Browser.getActiveBrowser());
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        buildProcess.cancel();
      }
      try {
        // Waits one second after registration whether or not it succeeded; an interruption is
        // ignored.
        Thread.currentThread().sleep(1000);
      } catch (final Exception e) {
      }
      return false;
    }
  }

  public static class CopyJdoFilesTask extends AbstractPoetTask {
    public final static String SHARED_KEY = "CopyJdoFilesTask";

    public boolean build(final BuildProcess buildProcess, final Project project, final boolean b) {
      // Unlike the other two tasks, this one checks no project setting and runs whenever it is not
      // suppressed.
      if (isSurpressed()) return false;

      buildProcess.fireBuildStatus("Copy jdo files ...", false);
      try {
        ProjectHelper.doCopyJdoFiles(buildProcess, project, Browser.getActiveBrowser(), true);
      } catch (final PostCompileException e) {
        VerbosePrinter.get().println("Cancelling build process", 1);
        buildProcess.cancel();
      }
      return false;
    }
  }

  public void updateBuildProcess(final BuildProcess buildProcess, final Node node) {
    VerbosePrinter.get().println("PostCompiler: updateBuildProcess");

    // Logs every task already queued, for diagnosis only.
    final List buildTaskList = buildProcess.getBuildTaskList();
    VerbosePrinter.get().println("buildProcess has following tasks:");
    for (final Iterator iterator = buildTaskList.iterator(); iterator.hasNext();) {
      final Object buildTask = iterator.next();
      VerbosePrinter.get().println(buildTask.toString());
    }

    // Nodes outside an active FastObjects project add no tasks. The nested check only adds a log
    // line when ProjectHelper reports a FastObjects project at all.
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

    // Only Java sources and opt nodes trigger the tasks; a node named Foo.xml returns here.
    if (!(node.getDisplayName().endsWith(".java") || (node instanceof OptFileNode))) return;

    // A task under the enhance key marks this process as already set up, so a second node in the
    // same process adds nothing.
    if (buildProcess.getTask(EnhanceTask.SHARED_KEY) != null) return;

    VerbosePrinter.get().println("create fresh " + CopyJdoFilesTask.SHARED_KEY + " for " + buildProcess);
    // Tasks are appended in copy, enhance, register order and also stored under their keys, which
    // is what the guard above reads.
    final CopyJdoFilesTask copyJdoFilesTask = new CopyJdoFilesTask();
    buildProcess.putTask(CopyJdoFilesTask.SHARED_KEY, copyJdoFilesTask);
    buildProcess.getBuildTaskList().add(copyJdoFilesTask);

    VerbosePrinter.get().println("create fresh " + EnhanceTask.SHARED_KEY + " for " + buildProcess);
    final EnhanceTask enhanceTask = new EnhanceTask();
    buildProcess.putTask(EnhanceTask.SHARED_KEY, enhanceTask);
    buildProcess.getBuildTaskList().add(enhanceTask);

    VerbosePrinter.get().println("create fresh " + RegisterTask.SHARED_KEY + " for " + buildProcess);
    final RegisterTask registerTask = new RegisterTask();
    buildProcess.putTask(RegisterTask.SHARED_KEY, registerTask);
    buildProcess.getBuildTaskList().add(registerTask);

    VerbosePrinter.get().println("add BuildListener");
    // The listener captures these three task objects, so resets and suppression apply only to this
    // process's tasks.
    buildProcess.addBuildListener(new BuildAdapter() {
      public void buildStart(final BuildProcess buildProcess) {
        VerbosePrinter.get().println("started build process: " + buildProcess);
        enhanceTask.init();
        registerTask.init();
        copyJdoFilesTask.init();
      }

      public void buildProblem(final BuildProcess buildProcess, final Project project, final Url sourceUrl,
                               final boolean error, final String text, final int line, final int column,
                               final String columnType) {
        VerbosePrinter.get().println("FastObjects buildListener: Problem " + text + " Enhancer/Registration will be surpressed.");
        // Only errors suppress the tasks; a warning is logged, but the tasks still run.
        if (error) {
          enhanceTask.surpress();
          registerTask.surpress();
          copyJdoFilesTask.surpress();
        }
      }
    });
  }
}
