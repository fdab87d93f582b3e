package com.midaza.tools.customization;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.list;
import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The customizer in text mode (-noedit), run as its main in a new JVM, on fake install trees.
 */
public class CustomizerAppTest {

    static final String MARKER = " +++ DO NOT EDIT/DELETE THIS AND THE FOLLOWING LINE +++ ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Asserts that the JBuilder installation and the user's JBuilder directory hold the product once. */
    static void assertJBuilderCustomized(CustomizerTrees t) throws Exception {
        String config = read(t.config());
        assertTrue(config, config.startsWith(CustomizerTrees.CONFIG));
        String[] lines = config.split("\r?\n");
        int markers = 0;
        int addpaths = 0;
        for (String line : lines) {
            if (line.endsWith(MARKER))
                markers++;
            if (line.equals("addpath " + t.sdkJar().getPath()))
                addpaths++;
        }
        assertEquals(config, 2, markers);
        assertEquals(config, 1, addpaths);
        String library = read(new File(t.jbUserDir(), "the product j2 JDO Library.library"));
        assertTrue(library, library.contains(
            "[" + new File(t.product, "runtime/lib/j2JC_RT.jar").getPath() + "]"));
        assertFalse(library, library.contains("%%"));
        assertEquals(Arrays.asList("Default.jpr",
                "the product j2 JDO Library Example Resources.library",
                "the product j2 JDO Library.library",
                "the product j2 ODMG Library Example Resources.library",
                "the product j2 ODMG Library.library"),
            list(t.jbUserDir()));
        assertEquals("sys[0].Libraries=JUnit;the product j2 JDO Library",
            read(new File(t.jbUserDir(), "Default.jpr")).trim());
    }

    @Test
    public void jbuilderInstallTwiceThenUninstall() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        for (int i = 0; i < 2; i++) {
            CustomizerTrees.Run r = t.customize("-install", "-explicit", "1", "-jbuilder", "1",
                "-jbuilderdir", t.jbuilder.getPath());
            assertEquals(r.out, 0, r.code);
            assertJBuilderCustomized(t);
        }
        CustomizerTrees.Run r = t.customize("-uninstall");
        assertEquals(r.out, 0, r.code);
        assertEquals(CustomizerTrees.CONFIG, read(t.config()).replace("\r", ""));
        assertEquals(Arrays.asList("Default.jpr"), list(t.jbUserDir()));
        assertEquals("sys[0].Libraries=JUnit", read(new File(t.jbUserDir(), "Default.jpr")).trim());
    }

    @Test
    public void forteInstallThenUninstall() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        File modules = new File(t.forte, "modules");
        CustomizerTrees.Run r = t.customize("-install", "-explicit", "1", "-forte", "1",
            "-fortedir", t.forte.getPath());
        assertEquals(r.out, 0, r.code);
        assertEquals(Arrays.asList("j2JC_SDK.jar"), list(modules));
        assertEquals(read(t.sdkJar()), read(new File(modules, "j2JC_SDK.jar")));
        r = t.customize("-uninstall");
        assertEquals(r.out, 0, r.code);
        assertEquals(Arrays.asList(), list(modules));
    }

    /**
     * A run in mode 0 changes nothing but stores both IDE directories in custom.properties; -recall
     * then finds them there.
     */
    @Test
    public void recallReusesTheStoredDirectories() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        CustomizerTrees.Run r = t.customize("-explicit", "1", "-jbuilder", "0", "-jbuilderdir",
            t.jbuilder.getPath(), "-forte", "0", "-fortedir", t.forte.getPath());
        assertEquals(r.out, 0, r.code);
        assertEquals(CustomizerTrees.CONFIG, read(t.config()));
        assertTrue(new File(t.home, ".j2/custom.properties").isFile());

        r = t.customize("-recall", "1");
        assertEquals(r.out, 0, r.code);
        assertJBuilderCustomized(t);
        assertEquals(Arrays.asList("j2JC_SDK.jar"), list(new File(t.forte, "modules")));
    }

    @Test
    public void withoutTheDirectorySwitchOrWithInstallAndUninstallItPrintsTheUsage()
            throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        String app = CustomizerApp.class.getName();
        CustomizerTrees.Run noDir = t.run(app, "-noedit", "-explicit", "1", "-jbuilder", "1",
            "-jbuilderdir", t.jbuilder.getPath());
        CustomizerTrees.Run both = t.customize("-install", "-uninstall");
        assertTrue(both.out, both.out.contains("Cannot install and uninstall at the same time."));
        for (CustomizerTrees.Run r : new CustomizerTrees.Run[] {noDir, both}) {
            assertEquals(r.out, 2, r.code);
            assertTrue(r.out, r.out.contains("Please use the following arguments: " + System.lineSeparator()
                + CustomizerTrees.dirSwitch() + " <DIRECTORY>"));
        }
        assertEquals(CustomizerTrees.CONFIG, read(t.config()));
        assertFalse(new File(t.home, ".j2").exists());
    }
}
