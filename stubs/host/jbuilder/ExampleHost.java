/*
 * An example that does the part of the JBuilder host (the IDE itself, which
 * can't be had here) for the OpenTool in com.midaza.tools.ide.jbuilder, on the
 * host's stand-ins in stubs/com/borland. It starts the OpenTools named in the
 * class path's manifests as the host does (the "OpenTools-Core" ones, then the
 * host's command line, then the "OpenTools-UI" ones), opens a project, offers
 * the context menus, builds (compiling with the JDK's compiler, then running
 * the tasks the builders added) and opens the project-properties menu item.
 *
 * Start: java -cp <classes and libraries> host.jbuilder.ExampleHost DIR [switches]
 * DIR gets a sample project (Java sources, a .jdo file and a ptj.opt) when it
 * has no example.jpx yet. The example switches the options file off and on
 * through its context menu, builds, and opens the project-properties dialog,
 * which its user closes with OK.
 */
package host.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.Command;
import com.borland.primetime.PrimeTime;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.build.BuildAdapter;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildTask;
import com.borland.primetime.build.Builder;
import com.borland.primetime.build.BuilderManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.ide.Message;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.node.TextFileNode;
import com.borland.primetime.vfs.Url;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class ExampleHost
{
    /** The OpenTools API version the host hands to initOpenTool. */
    public static final byte MAJOR_VERSION = 4;
    public static final byte MINOR_VERSION = 0;

    private static final MessageCategory BUILD_CATEGORY = new MessageCategory("Build", "Build problems", null, null);

    private final Browser browser = new Browser();
    private final JBProject project;

    /** Starts the OpenTools and reads the host's command line, as the host does on start. */
    public static void startOpenTools(String[] commandLine) throws Exception
    {
        initOpenTools("OpenTools-Core");
        startIde(commandLine);
    }

    /** After the core OpenTools: the command line, then the IDE with the user-interface OpenTools. */
    public static void startIde(String[] commandLine) throws Exception
    {
        runCommandLine(commandLine);
        // the host's own file type and compiler come before the OpenTools' user interface
        FileNode.registerFileNodeClass("txt", "Text file", TextFileNode.class,
                                       new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
        BuilderManager.registerBuilder(new JavaBuilder());
        initOpenTools("OpenTools-UI");
    }

    /** Calls initOpenTool(major, minor) of each class a manifest names in this category. */
    public static void initOpenTools(String category) throws Exception
    {
        Enumeration<URL> manifests = ExampleHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            InputStream in = manifests.nextElement().openStream();
            String classNames;
            try {
                classNames = new Manifest(in).getMainAttributes().getValue(category);
            } finally {
                in.close();
            }
            if (classNames == null)
                continue;
            for (String className : classNames.trim().split("\\s+"))
                Class.forName(className).getMethod("initOpenTool", byte.class, byte.class)
                    .invoke(null, MAJOR_VERSION, MINOR_VERSION);
        }
    }

    /** Hands each "-switch [arguments]" to the command registered under that switch. */
    public static void runCommandLine(String[] args)
    {
        for (int i = 0; i < args.length; i++) {
            Command command = PrimeTime.getCommands().get(args[i].substring(1));
            if (!args[i].startsWith("-") || command == null)
                throw new IllegalArgumentException("unknown switch " + args[i]);
            List<String> commandArgs = new ArrayList<String>();
            while (command.takesCommandArguments() && i + 1 < args.length && !args[i + 1].startsWith("-"))
                commandArgs.add(args[++i]);
            command.invokeCommand(commandArgs.toArray(new String[commandArgs.size()]));
        }
    }

    /**
     * Opens the project of this project file in a new browser. The files in the project's
     * directory and in its source path become the project's nodes, each of the class registered
     * for its extension.
     */
    public ExampleHost(File projectFile) throws Exception
    {
        project = new JBProject(new Url(projectFile));
        browser.getProjectView().setActiveProject(project);
        List<File> files = new ArrayList<File>();
        for (File f : listFiles(projectFile.getAbsoluteFile().getParentFile()))
            if (f.isFile() && !f.getName().equals(projectFile.getName()))
                files.add(f);
        for (Url sourceDir : project.getPaths().getSourcePath())
            collectFiles(sourceDir.getFileObject(), files);
        for (File f : files) {
            String extension = f.getName().substring(f.getName().lastIndexOf('.') + 1);
            Class nodeClass = FileNode.getFileNodeClass(extension);
            (nodeClass == null ? TextFileNode.class : nodeClass)
                .getConstructor(Project.class, Node.class, Url.class).newInstance(project, project, new Url(f));
        }
    }

    public Node findNode(String displayName)
    {
        for (Node n : project.getChildren())
            if (n.getDisplayName().equals(displayName))
                return n;
        return null;
    }

    /** The actions of the context menu for these selected nodes, groups opened. */
    public List<Action> getContextActions(Node[] nodes)
    {
        List<Action> actions = new ArrayList<Action>();
        for (ContextActionProvider provider : ProjectView.getContextActionProviders()) {
            Action action = provider.getContextAction(browser, nodes);
            if (action instanceof ActionGroup)
                actions.addAll(Arrays.asList(((ActionGroup)action).getActions()));
            else if (action != null)
                actions.add(action);
        }
        return actions;
    }

    public void perform(Action action)
    {
        action.actionPerformed(new ActionEvent(browser, ActionEvent.ACTION_PERFORMED, null));
    }

    /** Opens each item of the project-properties menu group. */
    public void showProjectProperties()
    {
        for (Action action : JBuilderMenu.GROUP_ProjectProps.getActions())
            perform(action);
    }

    /**
     * Makes the project: the builders add their tasks for the project and each of its nodes, then
     * the tasks run in list order until the build is cancelled. Problems and messages go to the
     * message view, status texts to the status line. True when no error was reported and the
     * build wasn't cancelled.
     */
    public boolean build()
    {
        final boolean[] errors = { false };
        BuildProcess process = new BuildProcess(project);
        process.addBuildListener(new BuildAdapter() {
            public void buildStatus(BuildProcess p, String text, boolean important)
            {
                browser.getStatusView().setText(text);
            }

            public void buildProblem(BuildProcess p, Project prj, Url url, boolean error, String text,
                                     int line, int column, String helpTopic)
            {
                errors[0] |= error;
                browser.getMessageView().addMessage(BUILD_CATEGORY,
                    new Message(url.getFileObject().getName() + ":" + line + ": " + text, null, text));
            }

            public void buildMessage(BuildProcess p, String text, String detail)
            {
                browser.getMessageView().addMessage(BUILD_CATEGORY, new Message(text, null, detail));
            }
        });
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(project);
        nodes.addAll(Arrays.asList(project.getChildren()));
        for (Node node : nodes)
            for (Builder builder : BuilderManager.getBuilders())
                builder.updateBuildProcess(process, node);
        process.fireBuildStart();
        for (Object task : new ArrayList<Object>(process.getBuildTaskList())) {
            if (process.isCancelled())
                break;
            ((BuildTask)task).build(process, project, false);
        }
        return !errors[0] && !process.isCancelled();
    }

    /** The host's Java builder: one task that compiles the source path into the out path. */
    static class JavaBuilder implements Builder
    {
        public void updateBuildProcess(BuildProcess process, Node node)
        {
            if (process.getTask("compile") != null)
                return;
            BuildTask compile = new BuildTask() {
                public boolean build(BuildProcess p, Project prj, boolean isAutomatic)
                {
                    return compile(p, (JBProject)prj);
                }
            };
            process.putTask("compile", compile);
            process.getBuildTaskList().add(compile);
        }

        static boolean compile(BuildProcess process, JBProject project)
        {
            process.fireBuildStatus("Compiling ...", false);
            List<File> sources = new ArrayList<File>();
            for (Url sourceDir : project.getPaths().getSourcePath())
                collectFiles(sourceDir.getFileObject(), sources);
            sources.removeIf(f -> !f.getName().endsWith(".java"));
            File out = project.getPaths().getOutPath().getFileObject();
            out.mkdirs();
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null);
            boolean ok = compiler.getTask(null, files, diagnostics,
                                          Arrays.asList("-d", out.getPath(), "-cp", System.getProperty("java.class.path")),
                                          null, files.getJavaFileObjectsFromFiles(sources)).call();
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                if (d.getSource() == null)
                    process.fireBuildMessage(d.getMessage(null), d.getMessage(null));
                else
                    process.fireBuildProblem(new Url(new File(d.getSource().toUri())), d.getKind() == Diagnostic.Kind.ERROR,
                                             d.getMessage(null), (int)d.getLineNumber(), (int)d.getColumnNumber(), null);
            }
            return ok;
        }
    }

    private static List<File> listFiles(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return Collections.emptyList();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static void collectFiles(File dir, List<File> files)
    {
        for (File f : listFiles(dir)) {
            if (f.isDirectory())
                collectFiles(f, files);
            else
                files.add(f);
        }
    }

    /** Writes a sample project: a persistent class, its .jdo file and a ptj.opt with a database. */
    public static File writeSampleProject(File dir) throws IOException
    {
        write(new File(dir, "src/demo/Item.java"),
              "package demo;\n\npublic class Item {\n    private String name;\n\n    public Item() {\n    }\n\n"
              + "    public Item(String name) {\n        this.name = name;\n    }\n\n"
              + "    public String getName() {\n        return name;\n    }\n}\n");
        write(new File(dir, "src/demo/package.jdo"),
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jdo>\n  <package name=\"demo\">\n"
              + "    <class name=\"Item\"/>\n  </package>\n</jdo>\n");
        write(new File(dir, "ptj.opt"), "[databases\\example]\nname = example\n\n[classes\\demo.Item]\npersistent = true\n");
        File projectFile = new File(dir, "example.jpx");
        write(projectFile, "");
        return projectFile;
    }

    static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        Writer w = new FileWriter(file);
        try {
            w.write(text);
        } finally {
            w.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        File projectFile = new File(args[0], "example.jpx");
        startOpenTools(Arrays.copyOfRange(args, 1, args.length));
        if (!projectFile.exists())
            writeSampleProject(new File(args[0]));
        ExampleHost host = new ExampleHost(projectFile);
        Node[] options = { host.findNode("ptj.opt") };
        // the options file starts active: its context menu switches it off, then on again
        for (int i = 0; i < 2; i++) {
            Action action = host.getContextActions(options).get(0);
            System.out.println("context menu of ptj.opt: " + action.getValue(Action.NAME));
            host.perform(action);
        }
        boolean ok = host.build();
        System.out.println(ok ? "build done" : "build failed");
        pressDefaultButton();
        host.showProjectProperties();
        System.exit(ok ? 0 : 1);
    }

    /** When a dialog shows, the user presses its default button, as the host's user would. */
    static void pressDefaultButton()
    {
        Thread user = new Thread("user") {
            public void run()
            {
                for (int n = 0; n < 400; n++) {
                    for (Window w : Window.getWindows()) {
                        final JButton button = w instanceof JDialog && w.isShowing()
                            ? ((JDialog)w).getRootPane().getDefaultButton() : null;
                        if (button != null) {
                            System.out.println(((JDialog)w).getTitle() + ": " + button.getText().trim());
                            SwingUtilities.invokeLater(button::doClick);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        user.setDaemon(true);
        user.start();
    }
}
