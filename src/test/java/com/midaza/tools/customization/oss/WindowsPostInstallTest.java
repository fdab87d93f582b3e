/*
 * Runs CustomizerApp with -install for edition e7 while os.name holds a Windows value, so the
 * Windows step runs on any host. Afterwards it checks run.bat and bin/setenv.bat. Each file must
 * have no %% left, must set ROOT to the product directory, and must name the e7 SDK and runtime
 * jars. Each must also quote the java launcher under the given java directory.
 */
package com.midaza.tools.customization.oss;

import com.midaza.tools.customization.CustomizerApp;
import com.midaza.tools.customization.CustomizerTrees;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The Windows post-install step of the editions with the native kernel, as the customizer's
 * -install reaches it. The customizer tells Windows by os.name alone, so the run sets it.
 */
public class WindowsPostInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installOnWindowsRewritesTheBatFilesForEditionE7() throws Exception {
        CustomizerTrees t = new CustomizerTrees(tmp.getRoot());
        File javaDir = new File(t.root, "jre");
        CustomizerTrees.Run r = CustomizerTrees.run(t.home,
            new String[] {"-Dos.name=Windows 10", "-Dcom.midaza.product=e7"},
            CustomizerApp.class.getName(), CustomizerTrees.dirSwitch(), t.product.getPath(),
            "-noedit", "-install", "-javadir", javaDir.getPath(), "-explicit", "1");
        // r.out serves as the failure message if the exit code isn't 0.
        assertEquals(r.out, 0, r.code);
        for (String bat : new String[] {"run.bat", "bin/setenv.bat"}) {
            String text = read(new File(t.product, bat));
            assertFalse(text, text.contains("%%"));
            assertTrue(text, text.contains("set ROOT=" + t.product.getPath()));
            assertTrue(text, text.contains(new File(t.product, "lib/e7JC_SDK.jar").getPath()));
            assertTrue(text, text.contains(new File(t.product, "runtime/lib/e7JC_RT.jar").getPath()));
            // The launcher path adds backslashes as Windows writes them, while the java directory
            // part keeps this host's separators.
            assertTrue(text, text.contains("\"" + javaDir.getPath() + "\\bin\\java\""));
        }
    }
}
