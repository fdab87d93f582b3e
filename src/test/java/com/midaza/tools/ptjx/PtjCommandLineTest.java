/*
 * Tests CommandLine's expansion of response files and how the ptj driver parses switches, through
 * PtjFixture's ptj (run in this JVM) and ptjProcess (a separate process in a chosen working
 * directory). A token "@file" is replaced by the tokens of that file, recursively. A ';' starts a
 * comment to the end of the line, quotes group words into one token, and '/' in paths becomes the
 * platform separator. The asserted exit codes are 0 on success, 1 for an unknown switch and 2 for
 * a wrong use that prints the usage.
 */
package com.midaza.tools.ptjx;

import com.midaza.tools.util.app.CommandLine;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.jdo.spi.PersistenceCapable;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the ptj jobs rest on: how switches are parsed and in which order, response files,
 * and the default files of the working directory.
 */
public class PtjCommandLineTest extends PtjFixture {
    @Test
    public void responseFilesNestAndKeepCommentsQuotesAndPaths() throws Exception {
        File outer = new File(tmp.getRoot(), "outer.rsp");
        File inner = new File(tmp.getRoot(), "inner.rsp");
        // outer has a comment after ';', a nested @inner, a quoted two-word token and a path
        // followed by ";comment".
        write(outer, "-enhance ; the job\n@" + inner.getPath() + " \"two words\"\n-ep lib/classes;comment\n");
        write(inner, "-d out/dir\n");

        // inner's tokens appear where @inner stood, ahead of "two words". Comments are dropped and
        // quotes removed.
        String[] args = new CommandLine(new String[] { "-v", "@" + outer.getPath(), "b3shop.Item" }, null).expand();
        // "out/dir" comes back with the platform separator, e.g. "out\dir" on Windows.
        String sep = File.separator;
        assertEquals(Arrays.asList("-v", "-enhance", "-d", "out" + sep + "dir", "two words", "-ep", "lib" + sep + "classes",
            "b3shop.Item"), Arrays.asList(args));
    }

    /**
     * A file that refers to itself expands again and again until the nesting limit throws
     * StackOverflowException.
     */
    @Test(expected = CommandLine.StackOverflowException.class)
    public void responseFilesNestSixteenDeepAtMost() throws Exception {
        File self = new File(tmp.getRoot(), "self.rsp");
        write(self, "-v @" + self.getPath() + "\n");
        new CommandLine(new String[] { "@" + self.getPath() }, null).expand();
    }

    @Test
    public void switchesComeBeforeClassNames() {
        // after the first class name every token is a class name
        Result r = ptj("-depend", "-ep", compiled.getPath(), "b3shop.Shop", "-unreachable");
        assertEquals(r.toString(), 0, r.code);
        assertTrue(r.out, r.out.contains("-unreachable NOT FOUND"));

        // a generic switch is taken wherever it stands among the switches
        r = ptj("-depend", "-unreachable", "-ep", compiled.getPath(), "-zap", "javax", "b3shop.Shop");
        assertEquals(r.toString(), 2, r.code);
    }

    @Test
    public void anUnknownSwitchIsAnErrorAndAWrongUseShowsTheUsage() {
        // An unknown switch exits 1 with a parse message.
        Result r = ptj("-enhance", "-bogus", "-ep", compiled.getPath());
        assertEquals(r.toString(), 1, r.code);
        assertTrue(r.out, r.out.contains("Cannot parse switch '-bogus'."));

        // Adding -i to -enhance with -d is a wrong use: the exit code is 2 and the enhance usage
        // is printed.
        r = ptj("-enhance", "-d", tmp.getRoot().getPath(), "-i", "-ep", compiled.getPath());
        assertEquals(r.toString(), 2, r.code);
        assertTrue(r.out, r.out.contains("Usage: ptj -enhance"));

        // -which without any class name is also a wrong use.
        r = ptj("-which", "-ep", compiled.getPath());
        assertEquals(r.toString(), 2, r.code);
    }

    @Test
    public void optFileIsReadAfterTheCommandLine() throws Exception {
        File classes = copy(compiled, new File(tmp.getRoot(), "classes"));
        File opt = new File(tmp.getRoot(), "ptj.opt");
        write(opt, PTJ_OPT);
        File cmd = new File(tmp.getRoot(), "cmd.ptj");
        // The command file carries -conf and -ep. ';' comments out the rest of the line.
        write(cmd, "-conf " + opt.getPath() + " -ep " + classes.getPath() + " ; all but the job\n");

        // -opt reads cmd.ptj after the command line. Its -conf and -ep take effect, so the copy is
        // enhanced in place.
        Result r = ptj("-enhance", "-opt", cmd.getPath());
        assertEquals(r.toString(), 0, r.code);
        // Item being PersistenceCapable in the copy shows that the ptj.opt named inside cmd.ptj
        // was applied.
        try (URLClassLoader l = loader(classes)) {
            assertTrue(PersistenceCapable.class.isAssignableFrom(l.loadClass("b3shop.Item")));
        }
    }

    @Test
    public void defaultFilesOfTheWorkingDirectoryAndTheirSwitches() throws Exception {
        File dir = tmp.getRoot();
        // options.ptj in the working directory is read by default. Its bogus switch makes the run
        // exit 1.
        write(new File(dir, "options.ptj"), "-bogusFromOptions\n");
        write(new File(dir, "ptj.opt"), PTJ_OPT);

        // A separate process is needed because the default files are looked up in the working
        // directory.
        Result r = ptjProcess(dir, "-register", "-update", "-dump", "-ep", compiled.getPath());
        assertEquals(r.toString(), 1, r.code);
        assertTrue(r.out, r.out.contains("Cannot parse switch '-bogusFromOptions'."));

        // Hiding options.ptj removes the bad switch. ptj.opt is still read, so the dump lists
        // Item.
        r = ptjProcess(dir, "-hideDefaultOptionFile", "-register", "-update", "-dump", "-ep", compiled.getPath());
        assertEquals(r.toString(), 0, r.code);
        assertTrue("ptj.opt is read", r.out.contains("class b3shop.Item:"));

        // With both default files hidden, Item is not configured and does not appear in the dump.
        r = ptjProcess(dir, "-hideDefaultOptionFile", "-hideDefaultConfFile", "-register", "-update", "-dump", "-ep",
            compiled.getPath());
        assertEquals(r.toString(), 0, r.code);
        assertFalse(r.out, r.out.contains("class b3shop.Item:"));
    }
}
