/*
 * Runs ForteCustomizer's main in a separate JVM against a fake install tree, and
 * ForteClassPathSearcher's main in this JVM with its output captured, checking each against files
 * that CustomizerTrees creates. The searcher case first rewrites ide.cfg and adds files to
 * modules, and its expected output follows from that setup.
 */
package com.midaza.tools.customization.forte;

import com.midaza.tools.customization.CustomizerTrees;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The mains of ForteCustomizer and ForteClassPathSearcher, each run with the arguments it reads.
 */
public class ForteMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** ForteCustomizer forteDir instDir: checks for an older integration, then copies the jar. */
    @Test
    public void forteCustomizerMainCopiesTheSdkJar() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        // The arguments are the Forte directory, then the product directory; the run must exit 0,
        // print one line, and leave a copy that equals the fake SDK jar's text.
        CustomizerTrees.Run r = t.run(ForteCustomizer.class.getName(), t.forte.getPath(),
            t.product.getPath());
        assertEquals(r.out, 0, r.code);
        // Carriage returns are stripped, so the check holds with either line ending.
        assertEquals("the product j2\n", r.out.replace("\r", ""));
        assertEquals(read(t.sdkJar()), read(new File(t.forte, "modules/j2JC_SDK.jar")));
    }

    /** ForteClassPathSearcher libDir extDir cfgFile: the -cp entries of the cfg file, then the jars. */
    @Test
    public void classPathSearcherMainListsCfgEntriesThenJars() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        final File modules = new File(t.forte, "modules");
        final File cfg = new File(t.forte, "bin/ide.cfg");
        // The cfg holds two -cp entries joined by the platform path separator, one relative and
        // one absolute, followed by a -jdkhome option that must not be listed.
        CustomizerTrees.write(cfg, "-J-Xmx96m -cp ../lib/a.jar" + File.pathSeparator
            + "/opt/b.jar -jdkhome /opt/jdk\n");
        CustomizerTrees.write(new File(modules, "c.jar"), "");
        CustomizerTrees.write(new File(modules, "c.txt"), "");
        String out = CustomizerTrees.output(new CustomizerTrees.Main() {
            public void run() throws Exception {
                ForteClassPathSearcher.main(new String[] {modules.getPath(),
                    new File(modules, "ext").getPath(), cfg.getPath()});
            }
        });
        assertEquals(">>>" + cfg + ":1: " + new File(t.forte, "lib/a.jar") + "\n"
            + ">>>" + cfg + ":1: " + new File("/opt/b.jar").getCanonicalPath() + "\n"
            + ">>>null: " + new File(modules, "c.jar") + "\n"
            + "ignoring FileSetVisitor(): java.io.IOException: " + new File(modules, "ext")
            + " does not exist.\n", out);
    }
}
