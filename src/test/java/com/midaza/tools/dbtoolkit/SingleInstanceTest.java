/*
 * Starts the toolkit as separate JVM processes that share one temporary user.home, and checks
 * their merged stdout and stderr. A second start must hand its -browse arguments to the running
 * one and exit with 0. -kill must end the running one, which then prints a saving line for each
 * open database. A workspace saved on exit must come back with the next start. Started reads each
 * process's output on a daemon thread; waitFor polls that text and exit waits for the process.
 * Every start is recorded so stopAll can kill whatever still runs.
 */
package com.midaza.tools.dbtoolkit;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.dbtoolkit.ToolkitTestSupport.fill;
import static org.junit.Assert.*;

/**
 * The toolkit as a program of its own: the first start serves, a later start hands its arguments
 * to it over the local socket and ends, -kill ends the first one, which saves the workspace that
 * the next start restores. Each start is a process with the test's user directory.
 */
public class SingleInstanceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;
    /**
     * Holds every process this test starts, so stopAll can destroy the ones left running after a
     * failed assertion.
     */
    private final List<Started> started = new ArrayList<Started>();

    /** A started process and what it printed so far. */
    private static class Started {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends while the test thread reads it.
         */
        final StringBuffer out = new StringBuffer();

        Started(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null;)
                        out.append(line).append('\n');
                } catch (Exception e) {
                    // the process ended
                }
            });
            // The thread is a daemon so a reader still blocked on a stream doesn't keep the test
            // JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Polls every 50 ms until the text ends a line of output. It fails after 20 seconds, or
         * earlier once the process has ended without printing the text.
         */
        void waitFor(String line) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!out.toString().contains(line + "\n")) {
                assertTrue("waited in vain for '" + line + "':\n" + out, System.currentTimeMillis() < end);
                assertTrue("ended before '" + line + "':\n" + out, process.isAlive());
                Thread.sleep(50);
            }
        }

        int exit() throws InterruptedException {
            // Fails if the process hasn't ended within 20 seconds.
            assertTrue("still running:\n" + out, process.waitFor(20, TimeUnit.SECONDS));
            Thread.sleep(100); // the rest of the output
            return process.exitValue();
        }
    }

    @Before
    public void needsADisplay() throws Exception {
        Assume.assumeFalse("the toolkit needs a display", GraphicsEnvironment.isHeadless());
        // Each test gets a fresh home, which every process receives as user.home and which holds
        // the saved workspace.
        home = tmp.newFolder("home");
    }

    @After
    public void stopAll() {
        for (Started s : started)
            s.process.destroyForcibly();
    }

    private Started start(String mainClass, String... args) throws Exception {
        return startIn(null, mainClass, args);
    }

    /** Starts the main class in the working directory dir (null: this one). */
    private Started startIn(File dir, String mainClass, String... args) throws Exception {
        // Each process uses the same java binary and class path as this JVM, with only user.home
        // overridden.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into the stream the reader thread collects.
        Started s = new Started(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start());
        started.add(s);
        return s;
    }

    private Started toolkit(String... args) throws Exception {
        return start(Main.class.getName(), args);
    }

    /**
     * Builds the line the toolkit prints for each database it saves, with the URL as
     * ToolkitTestSupport.localUrl gives it.
     */
    private static String saving(File db) throws Exception {
        return "Saving Component Database " + ToolkitTestSupport.localUrl(db);
    }

    @Test
    public void aSecondStartHandsItsArgumentsToTheFirstAndKillEndsIt() throws Exception {
        File first = fill(new File(tmp.getRoot(), "first.j2"));
        File second = fill(new File(tmp.getRoot(), "second.j2"));
        // ptj -browse starts the toolkit
        Started toolkit = start("com.midaza.tools.ptjx.Main", "-browse", "-db", first.getPath());
        // Waiting for the first database to open means the second start finds a serving instance.
        toolkit.waitFor("Opening: " + first.getPath());

        // a path relative to the second start's own working directory
        Started again = startIn(tmp.getRoot(), Main.class.getName(), "-browse", "-db", second.getName());
        assertEquals(again.out.toString(), 0, again.exit());
        toolkit.waitFor("Opening: " + second.getPath());
        // The second start must open nothing itself.
        assertFalse(again.out.toString(), again.out.toString().contains("Opening"));

        Started kill = toolkit("-kill");
        assertEquals(kill.out.toString(), 0, kill.exit());
        assertEquals(toolkit.out.toString(), 0, toolkit.exit());
        // The killed instance saves both databases when it exits.
        assertTrue(toolkit.out.toString(), toolkit.out.toString().contains(saving(first)));
        assertTrue(toolkit.out.toString(), toolkit.out.toString().contains(saving(second)));
    }

    @Test
    public void exitSavesTheWorkspaceAndTheNextStartRestoresIt() throws Exception {
        File first = fill(new File(tmp.getRoot(), "first.j2"));
        File second = fill(new File(tmp.getRoot(), "second.j2"));
        Started toolkit = toolkit("-browse", "-db", first.getPath());
        toolkit.waitFor("Opening: " + first.getPath());
        // The -kill process is waited for before the toolkit's own exit.
        toolkit("-kill").exit();
        assertEquals(toolkit.out.toString(), 0, toolkit.exit());
        // The saved workspace is the file toolkit.project under home/.j2.
        assertTrue(new File(home, ".j2/toolkit.project").isFile());

        Started next = toolkit("-browse", "-db", second.getPath());
        next.waitFor("Opening: " + second.getPath());
        toolkit("-kill").exit();
        assertEquals(next.out.toString(), 0, next.exit());
        // the browser of the first database came back with the workspace
        assertTrue(next.out.toString(), next.out.toString().contains(saving(first)));
        assertTrue(next.out.toString(), next.out.toString().contains(saving(second)));
    }
}
