/*
 * Drives the OpenTool through the example host. startHost initialises the OpenTools and starts the
 * IDE once for the whole class. Each test then writes the sample project into its own temporary
 * folder and opens a host on it. The tests check what registration installed (file node classes,
 * menu and toolbar actions, the post-compile builder), the options file's context-menu toggle, a
 * build with and without compile errors, the project properties dialog, and the verbosity set by
 * the switch. The IDE state is shared by every test, so user.dir is put back after each one.
 */
package com.midaza.tools.ide.jbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.XMLFileNode;
import com.borland.primetime.Command;
import com.borland.primetime.PrimeTime;
import com.borland.primetime.build.BuilderManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.Url;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ide.jbuilder.gui.EnhancerPanel;
import com.midaza.tools.ide.jbuilder.gui.ProjectPropertiesJFrame;
import com.midaza.tools.ide.jbuilder.gui.RegistrationModePanel;
import com.midaza.tools.ide.jbuilder.gui.RegistrationPanel;
import com.midaza.tools.misc.gui.ImageConstants;
import com.midaza.tools.misc.gui.ImageProvider;

import host.jbuilder.ExampleHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OpenTool's jobs, run on the example host (stubs/host/jbuilder). The host is a GUI program:
 * its browser is a frame, so these tests need a display.
 */
public class OpenToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An instance field, so it is read afresh for each test before that test runs; restoreUserDir
     * writes it back.
     */
    private final String userDir = System.getProperty("user.dir");

    /** Starts the OpenTools once, with the verbose switch (no level) on the command line. */
    @BeforeClass
    public static void startHost() throws Exception
    {
        // Skips, rather than fails, every test when no display is available.
        Assume.assumeFalse("the host needs a display", GraphicsEnvironment.isHeadless());
        // The OpenTools are initialised before the command table is read. A VerboseCommand
        // registered during initialisation is therefore found by its type instead of by a
        // hard-coded key; if several match, the last one iterated wins.
        ExampleHost.initOpenTools("OpenTools-Core");
        String verboseSwitch = null;
        for (Map.Entry<String, Command> e : PrimeTime.getCommands().entrySet())
            if (e.getValue() instanceof VerboseCommand)
                verboseSwitch = e.getKey();
        // The switch is passed bare, without a level; verboseSwitchSetsTheVerbosityLevel checks
        // the outcome, with level 1 printed and level 2 not.
        ExampleHost.startIde(new String[] { "-" + verboseSwitch });
    }

    /** Registration sets user.dir to the project's directory. */
    @After
    public void restoreUserDir()
    {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void registersNodeTypesActionsAndBuilder() throws Exception
    {
        assertSame(OptFileNode.class, FileNode.getFileNodeClass("opt"));
        assertSame(PtjFileNode.class, FileNode.getFileNodeClass("ptj"));
        assertSame(XMLFileNode.class, FileNode.getFileNodeClass("jdo"));
        assertSame(CfgFileNode.class, FileNode.getFileNodeClass("cfg"));
        assertTrue(Arrays.asList(JBuilderMenu.GROUP_ProjectProps.getActions()).contains(ActionProvider.get().getSetupAction()));
        // Exactly one toolbar group exists in the whole browser, holding only the setup action, so
        // any other toolbar group added at start-up fails this.
        assertEquals(1, Browser.getToolBarGroups().length);
        assertEquals(Arrays.asList(ActionProvider.get().getSetupAction()), Arrays.asList(Browser.getToolBarGroups()[0].getActions()));
        assertTrue(Arrays.asList(BuilderManager.getBuilders()).contains(PostCompileBuilder.get()));

        // Opening a real project shows the options file as an OptFileNode and gives the project
        // node a context menu of just the setup action.
        ExampleHost host = new ExampleHost(ExampleHost.writeSampleProject(tmp.getRoot()));
        assertTrue(host.findNode("ptj.opt") instanceof OptFileNode);
        assertEquals(Collections.singletonList(ActionProvider.get().getSetupAction()),
                     host.getContextActions(new Node[] { Browser.getActiveBrowser().getActiveProject() }));
    }

    @Test
    public void contextMenuDeactivatesAndActivatesTheOptionsFile() throws Exception
    {
        File projectFile = ExampleHost.writeSampleProject(tmp.getRoot());
        ExampleHost host = new ExampleHost(projectFile);
        OptFileNode options = (OptFileNode)host.findNode("ptj.opt");
        Node[] selection = { options };

        // The options file's menu holds a single toggle. In the freshly written sample project the
        // file starts active, so the first perform deactivates it.
        List<Action> menu = host.getContextActions(selection);
        assertEquals(1, menu.size());
        host.perform(menu.get(0));
        assertFalse(options.isActive());
        assertSame(ImageProvider.getInstance().getIcon(ImageConstants.PASSIVE_FILE), options.getDisplayIcon());
        // the status is a property of the node, kept in the project file
        assertFalse(((OptFileNode)new ExampleHost(projectFile).findNode("ptj.opt")).isActive());

        // The menu is fetched again after the change; its one entry now reactivates the file and
        // restores the options icon.
        host.perform(host.getContextActions(selection).get(0));
        assertTrue(options.isActive());
        assertSame(ImageProvider.getInstance().getIcon(ImageConstants.OPTIONS_FILE), options.getDisplayIcon());
    }

    @Test
    public void buildCopiesJdoFilesEnhancesAndRegisters() throws Exception
    {
        File dir = tmp.getRoot();
        ExampleHost host = new ExampleHost(ExampleHost.writeSampleProject(dir));

        // The message view's text is the failure message, so a broken build shows its compiler
        // output.
        assertTrue(Browser.getActiveBrowser().getMessageView().getMessages().toString(), host.build());

        File classes = new File(dir, "classes");
        // The copy in classes records the source .jdo's full path in an Original file: line.
        assertTrue(new String(Files.readAllBytes(new File(classes, "demo/package.jdo").toPath()), StandardCharsets.UTF_8)
                   .contains("Original file: " + new File(dir, "src/demo/package.jdo")));
        // A separate loader reads demo.Item from the output folder. The test's loader is its
        // parent, so PersistenceCapable resolves to the same class the assertion uses; a pass
        // shows the class on disk was enhanced.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
            assertTrue(PersistenceCapable.class.isAssignableFrom(loader.loadClass("demo.Item")));
        }
        // the default policy "create" creates the options file's database in the working directory
        assertTrue(new File(dir, "example").isFile());
    }

    @Test
    public void compileErrorStopsThePostCompileTasks() throws Exception
    {
        File dir = tmp.getRoot();
        File projectFile = ExampleHost.writeSampleProject(dir);
        Files.write(new File(dir, "src/demo/Broken.java").toPath(),
                    "package demo;\nclass Broken {\n    int n = \"text\";\n}\n".getBytes(StandardCharsets.UTF_8));
        ExampleHost host = new ExampleHost(projectFile);

        assertFalse(host.build());
        // none of the three tasks ran: no .jdo file copied, no database registered
        assertFalse(new File(dir, "classes/demo/package.jdo").exists());
        assertFalse(new File(dir, "example").exists());
        assertTrue(Browser.getActiveBrowser().getMessageView().getMessages().toString().contains("Broken.java:3: "));
    }

    @Test
    public void projectPropertiesDialogShowsAndSavesTheSettings() throws Exception
    {
        File projectFile = ExampleHost.writeSampleProject(tmp.getRoot());
        ExampleHost host = new ExampleHost(projectFile);
        JBProject project = (JBProject)Browser.getActiveBrowser().getActiveProject();
        // Distinct values are stored first so the dialog's fields can be told apart when read
        // back.
        ProjectHelper.setEnhancerCmdLine(project, "-enh");
        ProjectHelper.setRegCmdLine(project, "-reg");
        ProjectHelper.setRegPolicy(project, "update");

        // Shown on a separate thread so the test can reach the dialog while the call is open; the
        // thread is joined once the dialog has been confirmed.
        Thread menu = new Thread(host::showProjectProperties);
        menu.start();
        ProjectPropertiesJFrame dialog = null;
        // Polls every 20 ms, up to 500 times (about 10 seconds), for a showing properties frame.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(20);
            for (Window w : Window.getWindows())
                if (w instanceof ProjectPropertiesJFrame && w.isShowing())
                    dialog = (ProjectPropertiesJFrame)w;
        }
        final ProjectPropertiesJFrame shown = dialog;
        final String[] seen = new String[3];
        // The reads and edits run on the event dispatch thread. invokeAndWait returns only after
        // they are done, so seen is filled before the assertions.
        SwingUtilities.invokeAndWait(() -> {
            // find searches depth-first, so this is the first text field inside the enhancer
            // panel.
            JTextField enhancer = find(find(shown, EnhancerPanel.class), JTextField.class);
            RegistrationModePanel mode = find(shown, RegistrationModePanel.class);
            seen[0] = enhancer.getText();
            seen[1] = find(find(shown, RegistrationPanel.class), JTextField.class).getText();
            seen[2] = mode.getState();
            enhancer.setText("-enh2");
            mode.setState("always");
            // Pressing the default button confirms the dialog, which saves the settings read back
            // below.
            shown.getRootPane().getDefaultButton().doClick();
        });
        menu.join(10000);

        assertEquals(Arrays.asList("-enh", "-reg", "update"), Arrays.asList(seen));
        // Loading the project again from its file shows the new values were written to disk, not
        // only kept in the open project.
        JBProject reopened = new JBProject(new Url(projectFile));
        assertEquals("-enh2", ProjectHelper.getEnhancerCmdLine(reopened));
        assertEquals("always", ProjectHelper.getRegPolicy(reopened));
    }

    @Test
    public void verboseSwitchSetsTheVerbosityLevel()
    {
        // The printer's writer is swapped for a StringWriter and put back in finally, even if a
        // println throws.
        StringWriter out = new StringWriter();
        VerbosePrinter.get().setWriter(out);
        try {
            VerbosePrinter.get().println("level one", 1);
            VerbosePrinter.get().println("level two", 2);
        } finally {
            VerbosePrinter.get().setWriter(new OutputStreamWriter(System.out));
        }
        // With the bare switch from startHost, a level-1 message is written and a level-2 one is
        // not.
        assertTrue(out.toString().contains("level one"));
        assertFalse(out.toString().contains("level two"));
    }

    /**
     * Depth-first search in getComponents order. A matching child is returned at once, and a
     * non-matching container is searched before the next sibling. Null comes back when nothing
     * matches, and the parent itself is never tested.
     */
    private static <T> T find(Container parent, Class<T> type)
    {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container)c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
