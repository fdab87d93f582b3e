/*
 * Runs the customizer twice over two separate trees and compares the results. The first run goes
 * through the text-mode customize call. The second runs CustomizerApp.main on a background thread
 * with the same switches plus -externalJVMShutdown, and the test presses the wizard's Finish
 * button. The comparison covers the config file, the names and contents of the files in jbUserDir,
 * and custom.properties after its first two lines. Each tree's root path is replaced by ROOT
 * first, so the different temporary directories don't count. user.home points at the GUI tree's
 * home only while the wizard runs.
 */
package com.midaza.tools.customization.gui;

import com.midaza.tools.customization.CustomizerApp;
import com.midaza.tools.customization.CustomizerTrees;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.list;
import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The Swing wizard, started as the customizer's main with -externalJVMShutdown (so that it does
 * not end this JVM), finished with its Finish button. Needs a display (xvfb-run).
 */
public class SwingCustomizationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches the component tree depth first for the first AbstractButton whose text equals text
     * exactly, recursing into every Container child, and returns null when none matches.
     */
    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = findButton((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Polls every showing window every 50 ms for up to 200 rounds, about ten seconds, and skips a
     * matching button that is still disabled until it becomes enabled.
     */
    private static AbstractButton waitForButton(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w.isShowing() ? findButton(w, text) : null;
                if (b != null && b.isEnabled())
                    return b;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no enabled button '" + text + "' shown");
    }

    @Test
    public void finishGivesTheSameResultAsTextMode() throws Exception {
        // With no display the test is skipped rather than failed, because the wizard opens real
        // windows.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        // Each tree gets its own subdirectory, so the two runs share no files.
        CustomizerTrees gui = new CustomizerTrees(new File(tmp.getRoot(), "gui"));
        CustomizerTrees text = new CustomizerTrees(new File(tmp.getRoot(), "text"));
        // This is the reference run in text mode; r.out is the assertion message when its exit
        // code isn't 0.
        CustomizerTrees.Run r = text.customize("-install", "-explicit", "1", "-jbuilder", "1",
            "-jbuilderdir", text.jbuilder.getPath());
        assertEquals(r.out, 0, r.code);

        final String[] args = {CustomizerTrees.dirSwitch(), gui.product.getPath(), "-install",
            "-explicit", "1", "-jbuilder", "1", "-jbuilderdir", gui.jbuilder.getPath(),
            "-externalJVMShutdown"};
        String home = System.getProperty("user.home");
        // custom.properties is compared later under gui.home, so user.home must point there before
        // the thread starts; the finally block restores it even when waiting fails.
        System.setProperty("user.home", gui.home.getPath());
        // main runs on its own thread so that the test thread stays free to find and press Finish.
        Thread app = new Thread(new Runnable() {
            public void run() {
                CustomizerApp.main(args);
            }
        });
        try {
            app.start();
            final AbstractButton finish = waitForButton("Finish");
            // The click is queued on the event dispatch thread, where Swing components are to be
            // touched.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    finish.doClick();
                }
            });
            // The wait is at most 20 seconds; a thread that is still alive means Finish did not
            // complete the run.
            app.join(20000);
            assertFalse("the wizard did not finish", app.isAlive());
        } finally {
            System.setProperty("user.home", home);
            // Every window still open is disposed, including any the wizard left, so later tests
            // in this JVM don't find them.
            for (Window w : Window.getWindows())
                w.dispose();
        }

        // Root paths differ per tree, so each is replaced by ROOT before the texts are compared.
        assertEquals(read(text.config()).replace(text.root.getPath(), "ROOT"),
            read(gui.config()).replace(gui.root.getPath(), "ROOT"));
        assertEquals(list(text.jbUserDir()), list(gui.jbUserDir()));
        for (String name : list(text.jbUserDir()))
            assertEquals(read(new File(text.jbUserDir(), name)).replace(text.root.getPath(), "ROOT"),
                read(new File(gui.jbUserDir(), name)).replace(gui.root.getPath(), "ROOT"));
        // Because the two name lists were equal above, this fixes the count at exactly five files
        // for both runs.
        assertEquals(5, list(gui.jbUserDir()).size());
        // split with limit 3 leaves everything after the second newline as element 2, so the first
        // two lines are left out of the comparison.
        assertEquals(read(new File(text.home, ".j2/custom.properties")).split("\n", 3)[2]
                .replace(text.root.getPath(), "ROOT"),
            read(new File(gui.home, ".j2/custom.properties")).split("\n", 3)[2]
                .replace(gui.root.getPath(), "ROOT"));
    }
}
