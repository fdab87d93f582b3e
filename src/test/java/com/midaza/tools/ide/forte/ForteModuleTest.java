/*
 * Exercises the IDE module through ExampleHost, which installs the module's manifest once before
 * any test runs. Most tests copy the example project, mount its directories into the global
 * repository and check what the module makes of them: menu entries, nodes for options and JDO
 * files, compiles, the output listener and saved settings. The host, the repository and the
 * compiler type found by CompilerType.find are shared by all tests. For that reason, tests that
 * change them either restore them (install after uninstall) or reset them first through
 * enhancer().
 */
package com.midaza.tools.ide.forte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import host.netbeans.ExampleHost;
import org.openide.TopManager;
import org.openide.compiler.CompilerType;
import org.openide.execution.Executor;
import org.openide.execution.NbClassPath;
import org.openide.execution.ProcessExecutor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataShadow;
import org.openide.loaders.ExecSupport;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.windows.OutputWriter;

/**
 * The jobs of the IDE module, run by the example's host stand-in on copies of the example project.
 */
public class ForteModuleTest {
    private static final String MANIFEST = "com/midaza/tools/ide/forte/manifest.mf";
    /**
     * Set once in startHost and used by every test, so a test that uninstalls the module must
     * install it again before it ends.
     */
    private static ExampleHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new ExampleHost();
        host.install(MANIFEST);
    }

    /**
     * Keeps the nodes' order, because the assertions compare ordered lists such as Person before
     * Address.
     */
    private static List names(Node[] nodes) {
        List names = new ArrayList();
        for (int i = 0; i < nodes.length; i++)
            names.add(nodes[i].getDisplayName());
        return names;
    }

    /** Mounts a directory, as Load Project does. */
    private static FileSystem mount(File dir) throws Exception {
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(dir);
        // Adds the filesystem to the global repository; nothing here removes it, so mounts from
        // earlier tests stay in place.
        TopManager.getDefault().getRepository().addFileSystem(fs);
        return fs;
    }

    /** The compiler type as a later compile finds it: it enhances only, the settings' own path. */
    private static PtjCompilerType enhancer() throws Exception {
        // CompilerType.find returns the shared instance, so the path and options that an earlier
        // test set (such as "-verbose") are cleared here before each use.
        PtjCompilerType enhancer = (PtjCompilerType) CompilerType.find(PtjCompilerType.class);
        enhancer.setEnhancePath(null);
        enhancer.setExtraOptions("");
        // Goes through the host's property setter, not a direct setter; the last test expects the
        // false value to survive a save and restore.
        host.setProperty(enhancer, "doRegister", Boolean.FALSE);
        return enhancer;
    }

    @Test
    public void installPutsLoadProjectIntoTheProjectMenuAndUninstallTakesItOut() throws Exception {
        assertEquals(Arrays.asList("Load Project Action"), host.menu("Project"));
        // Uninstalling must take the entry out again; the reinstall after it leaves the module in
        // place for the tests that follow.
        host.uninstall();
        assertEquals(Collections.emptyList(), host.menu("Project"));
        host.install(MANIFEST);
        assertEquals(Arrays.asList("Load Project Action"), host.menu("Project"));
    }

    @Test
    public void loadProjectMountsItsFilesystemsAddsItsFilesAndAppliesItsSettings() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Made canonical so it compares equal to the files that NbClassPath.toFile returns and to
        // the canonical working directory checked below.
        File example = ExampleHost.copyExample().getCanonicalFile();
        host.loadProject(new File(example, "example.pfp"), "Load Project Action");

        List roots = new ArrayList();
        FileSystem[] mounted = TopManager.getDefault().getRepository().toArray();
        for (int i = 0; i < mounted.length; i++)
            roots.add(NbClassPath.toFile(mounted[i].getRoot()));
        assertTrue(roots.contains(new File(example, "src")));
        assertTrue(roots.contains(new File(example, "errors")));

        Node options = null;
        Node main = null;
        // The project desktop holds shadows, so each node is resolved to its original file. If no
        // file matches, options or main stays null and the assertions below fail with a
        // NullPointerException.
        Node[] files = TopManager.getDefault().getPlaces().nodes().projectDesktop().getChildren().getNodes();
        for (int i = 0; i < files.length; i++) {
            DataObject original = ((DataShadow) files[i].getCookie(DataObject.class)).getOriginal();
            File file = NbClassPath.toFile(original.getPrimaryFile());
            if (file.equals(new File(example, "src/ptj.opt")))
                options = files[i];
            if (file.equals(new File(example, "src/Main.java")))
                main = files[i];
        }
        assertEquals("Options of the example", options.getDisplayName());
        ExecSupport exec = (ExecSupport) ((DataShadow) main.getCookie(DataObject.class)).getOriginal()
                .getCookie(ExecSupport.class);
        assertEquals(Arrays.asList("Ann", "Bob"), Arrays.asList(exec.getArguments()));

        // Loading the project must also point the process executor at the project directory.
        File workingDir = ((ProcessExecutor) Executor.find(ProcessExecutor.class)).getWorkingDirectory();
        assertEquals(example, workingDir.getCanonicalFile());
    }

    @Test
    public void optionsAndJdoFilesListTheirClassesAndTheSheetRewritesTheClassLine() throws Exception {
        File example = ExampleHost.copyExample();
        FileSystem src = mount(new File(example, "src"));
        List classes = Arrays.asList("class com.example.Person", "class com.example.Address");

        Node options = host.node(src, "ptj.opt");
        assertTrue(options instanceof ConfFileDataObject.ConfFileNode);
        assertEquals(classes, names(options.getChildren().getNodes()));
        Node jdo = host.node(src, "com/example/package.jdo");
        assertTrue(jdo instanceof JdoFileDataObject.JdoFileNode);
        assertEquals(classes, names(jdo.getChildren().getNodes()));

        // Sets hasExtent on the second class, Address. The expected lines show the new key
        // appended at the end of that class's section, with the leading comment and the blank line
        // kept.
        host.setProperty(options.getChildren().getNodes()[1], "hasExtent", Boolean.TRUE);
        List lines = Files.readAllLines(new File(example, "src/ptj.opt").toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("; The persistent classes of the example", "[classes\\com.example.Person]",
                "persistent = true", "", "[classes\\com.example.Address]", "persistent = true",
                "hasExtent = true"), lines);
    }

    @Test
    public void recognizeAsOptionsFileMakesTheOptionsLoaderClaimAnotherFile() throws Exception {
        FileSystem src = mount(new File(ExampleHost.copyExample(), "src"));
        SystemAction recognize = SystemAction.get(RecognizeAsOptionsFileAction.class);
        assertTrue(host.tools().contains(recognize));

        Node folder = host.node(src, "com");
        ((RecognizeAsOptionsFileAction) recognize).setActivatedNodes(new Node[] { folder });
        // The action is disabled on a folder node.
        assertFalse(((RecognizeAsOptionsFileAction) recognize).isEnabled());

        Node more = host.node(src, "more.options");
        assertFalse(more instanceof ConfFileDataObject.ConfFileNode);
        host.perform(RecognizeAsOptionsFileAction.class, new Node[] { more });
        // Looked up again because the node found before the action is not expected to become a
        // ConfFileNode; only a fresh lookup shows the options loader's claim.
        more = host.node(src, "more.options");
        assertTrue(more instanceof ConfFileDataObject.ConfFileNode);
        assertEquals(Arrays.asList("class com.example.Address"), names(more.getChildren().getNodes()));
    }

    @Test
    public void compilingAnOptionsFileTakesTheWizardsAnswersAndEnhancesItsClasses() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File example = ExampleHost.copyExample().getCanonicalFile();
        FileSystem src = mount(new File(example, "src"));
        // Compiles the Java source first, so the class files that the options compile enhances
        // already exist.
        assertTrue(host.compile(host.node(src, "com/example/Person.java")));
        PtjCompilerType enhancer = enhancer();
        // Cleared so the assertions below show that compiling ptj.opt filled in the working
        // directory and the register method from the answers given.
        enhancer.setRegisterMethod("");
        enhancer.setWorkingDir(null);

        host.setWorkingDir(example);
        assertTrue(host.compile(host.node(src, "ptj.opt")));
        assertEquals(example, enhancer.getWorkingDir().getCanonicalFile());
        assertEquals("create", enhancer.getRegisterMethod());
        String[] classes = { "Person", "Address" };
        for (int i = 0; i < classes.length; i++) {
            byte[] bytes = Files.readAllBytes(new File(example, "src/com/example/" + classes[i] + ".class").toPath());
            // Decoding as ISO-8859-1 maps each byte to one character, so the search finds the
            // interface name that enhancement adds to the constant pool.
            assertTrue(classes[i], new String(bytes, StandardCharsets.ISO_8859_1).contains("javax/jdo/spi/PersistenceCapable"));
        }
    }

    @Test
    public void compileErrorsAppearInTheOutputWithTheirLine() throws Exception {
        File example = ExampleHost.copyExample();
        FileSystem errors = mount(new File(example, "errors"));
        PtjCompilerType enhancer = enhancer();
        // Set up front here, while the previous test cleared both before compiling.
        enhancer.setRegisterMethod("create");
        enhancer.setWorkingDir(example);

        FileObject broken = errors.findResource("com/example/package.jdo");
        assertFalse(host.compile(DataObject.find(broken).getNodeDelegate()));
        List lines = host.output("Enhancer");
        // Finds the index of the first syntax error line; if no such line exists, lines.get throws
        // IndexOutOfBoundsException.
        int error = 0;
        while (!((String) lines.get(error)).startsWith("Error: XML metadata syntax error"))
            error++;
        OutputWriter out = TopManager.getDefault().getIO("Enhancer", false).getOut();
        // The listener is fetched by the same index, so output lines and listeners must line up
        // one to one.
        PtjOutputListener listener = (PtjOutputListener) out.getListener(error);
        assertSame(broken, listener.fo);
        assertEquals(4, listener.line);
    }

    @Test
    public void enhancerSettingsAreWrittenAndReadBack() throws Exception {
        FileSystem src = mount(new File(ExampleHost.copyExample(), "src"));
        PtjCompilerType enhancer = enhancer();
        enhancer.setEnhancePath(src);
        enhancer.setExtraOptions("-verbose");

        host.saveSettings();
        // Restoring creates a new compiler type instance. Its enhance path must resolve to the
        // same mounted filesystem object, and doRegister must keep the false value that enhancer()
        // set.
        host.restoreSettings();
        PtjCompilerType read = (PtjCompilerType) CompilerType.find(PtjCompilerType.class);
        assertNotSame(enhancer, read);
        assertSame(src, read.getEnhancePath());
        assertEquals("-verbose", read.getExtraOptions());
        assertFalse(read.getDoRegister());
    }
}
