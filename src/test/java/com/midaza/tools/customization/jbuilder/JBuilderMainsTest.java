/*
 * Runs the main methods of JBCustomizer and ConfigParser on trees that CustomizerTrees builds in a
 * temporary folder, and checks what they print and write. JBCustomizer gets the product and
 * t.jbuilder directories after license.txt is swapped for a release_notes.html. ConfigParser runs
 * in this JVM through CustomizerTrees.output, and its output is compared as lines of the form
 * >>>file:line: path. Two of its cases cover relative, absolute, commented, directory and included
 * entries, and a pair of config files that include each other.
 */
package com.midaza.tools.customization.jbuilder;

import com.midaza.tools.customization.CustomizerTrees;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The mains of JBCustomizer and ConfigParser, each run with the arguments it reads.
 */
public class JBuilderMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** JBCustomizer instDir jbuilderDir: adds the product; the version comes from release_notes.html. */
    @Test
    public void jbCustomizerMainAddsAndPrintsTheVersionAndUserDirectory() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        // The assertion fails the test if the fresh tree had no license.txt to delete, so
        // release_notes.html is the only file left for the version.
        assertTrue(new File(t.jbuilder, "license.txt").delete());
        CustomizerTrees.write(new File(t.jbuilder, "release_notes.html"),
            "<html>\n<title>Release notes for JBuilder 9</title>\n</html>\n");
        CustomizerTrees.Run r = t.run(JBCustomizer.class.getName(), t.product.getPath(),
            t.jbuilder.getPath());
        assertEquals(r.out, 0, r.code);
        // Carriage returns are stripped so the expected newline-separated text matches whatever
        // line separator the platform prints.
        assertEquals("9\n" + t.jbUserDir() + "\n", r.out.replace("\r", ""));
        String config = read(t.config());
        // The newlines around the entry make the match a whole line of its own.
        assertTrue(config, config.contains("\naddpath " + t.sdkJar() + "\n"));
        assertTrue(new File(t.jbUserDir(), "the product j2 ODMG Library.library").isFile());
    }

    /** ConfigParser configFile: lists the class path entries of addpath, addjars and include. */
    @Test
    public void configParserMainListsTheClassPathWithLocations() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        final File config = t.config();
        File bin = config.getParentFile();
        CustomizerTrees.write(config, "# addpath hidden.jar\n"
            + "addpath ../lib/a.jar # the IDE\n"
            + "addjars ../jars\n"
            + "include more.config\n");
        // Only b.jar appears in the expected output, so readme.txt checks that addjars leaves out
        // files that aren't jars.
        CustomizerTrees.write(new File(t.jbuilder, "jars/b.jar"), "");
        CustomizerTrees.write(new File(t.jbuilder, "jars/readme.txt"), "");
        // vmparam yields no entry; the addpath in the included file is reported with that file's
        // name and its line number 2.
        CustomizerTrees.write(new File(bin, "more.config"), "vmparam -Xmx1g\naddpath /opt/c.jar\n");
        String out = CustomizerTrees.output(new CustomizerTrees.Main() {
            public void run() throws Exception {
                ConfigParser.main(new String[] {config.getPath()});
            }
        });
        // Relative entries resolve against the config's directory: for example ../lib/a.jar read
        // from bin is expected as lib/a.jar under t.jbuilder, while the absolute /opt/c.jar is
        // shown in canonical form.
        assertEquals(">>>" + config + ":2: " + new File(t.jbuilder, "lib/a.jar") + "\n"
            + ">>>" + config + ":3: " + new File(t.jbuilder, "jars/b.jar") + "\n"
            + ">>>" + new File(bin, "more.config") + ":2: " + new File("/opt/c.jar").getCanonicalPath()
            + "\n", out);
    }

    /** ConfigParser configFile: two config files that include each other are each read once. */
    @Test
    public void configParserMainReadsConfigFilesThatIncludeEachOtherOnce() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        final File config = t.config();
        File bin = config.getParentFile();
        CustomizerTrees.write(config, "addpath /opt/a.jar\ninclude more.config\n");
        // more.config includes the first config file back by name, which closes a cycle; the
        // expected output holds each addpath once, so the second visit adds nothing.
        CustomizerTrees.write(new File(bin, "more.config"), "include jbuilder.config\naddpath /opt/c.jar\n");
        String out = CustomizerTrees.output(new CustomizerTrees.Main() {
            public void run() throws Exception {
                ConfigParser.main(new String[] {config.getPath()});
            }
        });
        assertEquals(">>>" + config + ":1: " + new File("/opt/a.jar").getCanonicalPath() + "\n"
            + ">>>" + new File(bin, "more.config") + ":2: " + new File("/opt/c.jar").getCanonicalPath()
            + "\n", out);
    }
}
