/*
 * Runs WindowsPostInstall's main for the j2 edition with a java directory and the product
 * directory. It then checks that run.bat and bin/setenv.bat had every %%NAME%% pattern of
 * CustomizerTrees.BAT replaced, and that notes.txt, which holds the same text, is unchanged. The
 * expected text applies the same replacements to BAT: the product root, the lib and runtime/lib
 * jar lists joined with File.pathSeparator, the SDK jar and the java directory.
 */
package com.midaza.tools.customization.navajo;

import com.midaza.tools.customization.CustomizerTrees;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The Windows post-install step of the edition j2, run as its main with javaDir and instDir.
 */
public class WindowsPostInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainRewritesEachPatternInTheBatFiles() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        File notes = new File(t.product, "notes.txt");
        // notes.txt carries the same patterns but must keep them, and it is compared unchanged at
        // the end.
        CustomizerTrees.write(notes, CustomizerTrees.BAT);
        File javaDir = new File(t.root, "jre");
        CustomizerTrees.Run r = CustomizerTrees.run(t.home, new String[] {"-Dcom.midaza.product=j2"},
            WindowsPostInstall.class.getName(), javaDir.getPath(), t.product.getPath());
        assertEquals(r.out, 0, r.code);

        String sep = File.pathSeparator;
        String lib = new File(t.product, "lib") + File.separator;
        String rt = new File(t.product, "runtime/lib") + File.separator;
        // The runtime list is shared: the ODMG class path expected below is this JDO list plus
        // odmg.jar.
        String rtJdo = rt + "j2JC_RT.jar" + sep + rt + "jdo.jar" + sep + rt + "jta.jar";
        String expected = CustomizerTrees.BAT.replace("\r", "")
            .replace("%%POET_ROOT%%", t.product.getPath())
            .replace("%%SDK_CLASSPATH%%", lib + "j2JC_SDK.jar" + sep + lib + "jdo.jar" + sep
                + lib + "jta.jar" + sep + lib + "odmg.jar")
            .replace("%%SDK_JAR%%", lib + "j2JC_SDK.jar")
            .replace("%%RT_JDO_CLASSPATH%%", rtJdo)
            .replace("%%RT_ODMG_CLASSPATH%%", rtJdo + sep + rt + "odmg.jar")
            .replace("%%JAVA_HOME_DIR%%", javaDir.getPath());
        // Carriage returns are dropped on both sides so line endings don't affect the comparison.
        assertEquals(expected, read(new File(t.product, "run.bat")).replace("\r", ""));
        assertEquals(expected, read(new File(t.product, "bin/setenv.bat")).replace("\r", ""));
        assertEquals(CustomizerTrees.BAT, read(notes));
    }
}
