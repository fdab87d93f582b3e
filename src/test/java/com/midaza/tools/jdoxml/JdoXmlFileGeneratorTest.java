/*
 * Runs JdoXmlFileGenerator's main in a child JVM whose working directory is the temporary folder.
 * The input is a .jdo file with one unnamed package that carries a schema extension and a class
 * Person. The tests check the written file's header lines and that it parses back with the same
 * schema. They also check that the tool rewrites its own output but refuses a file it did not
 * write.
 */
package com.midaza.tools.jdoxml;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.metadata.GlobalMetaData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The generator's main: a .jdo file in, the default package's .jdo file out.
 */
public class JdoXmlFileGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written under a plain name so run can pass it as a path relative to the folder.
     */
    private File input() throws Exception {
        File in = new File(tmp.getRoot(), "def.jdo");
        Files.write(in.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE jdo SYSTEM \"jdo.dtd\">\n"
            + "<jdo>\n"
            + " <package name=\"\">\n"
            + "  <extension vendor-name=\"x\" key=\"schema\" value=\"base\"/>\n"
            + "  <class name=\"Person\"><field name=\"name\"/></class>\n"
            + " </package>\n"
            + "</jdo>\n").getBytes(StandardCharsets.UTF_8));
        return in;
    }

    /** Runs the main in the temporary folder; returns its exit code, output appended to out. */
    private int run(StringBuffer out, String... args) throws Exception {
        // Four fixed slots hold the running JRE's java binary, -cp, this test's class path and the
        // main class; the caller's arguments follow them.
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = JdoXmlFileGenerator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Error output is merged into standard output, and all of it is read before waitFor. Error
        // messages therefore reach out, and the child's pipe is drained while it runs.
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return p.waitFor();
    }

    @Test
    public void mainWritesTheDefaultPackageOfTheInput() throws Exception {
        input();
        StringBuffer out = new StringBuffer();
        assertEquals(out.toString(), 0, run(out, "def.jdo", "out.jdo"));
        File written = new File(tmp.getRoot(), "out.jdo");
        List<String> lines = Files.readAllLines(written.toPath(), StandardCharsets.UTF_8);
        // The written declaration has a space before ?>, unlike the input's.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", lines.get(0));
        assertEquals("<!DOCTYPE jdo SYSTEM \"jdo.dtd\">", lines.get(1));
        assertEquals(XmlPrintStream.THIRD_HEADER_LINE, lines.get(2));
        // The fourth line, index 3, is not checked.
        assertEquals("<jdo>", lines.get(4));
        assertEquals("\t<package name=\"\">", lines.get(5));
        assertTrue(lines.get(6), lines.get(6).contains("key=\"schema\" value=\"base\""));

        // Parsing the output back shows the unnamed package still has schema base.
        GlobalMetaData g = new GlobalMetaData(BindingSupport.getBindingSupport(), false);
        MetaDataDocumentHandler.readFile(g, written);
        assertEquals("base", g.getPackageMetaData("").getSchema());
    }

    @Test
    public void itOverwritesItsOwnFilesButNotOthers() throws Exception {
        input();
        StringBuffer out = new StringBuffer();
        assertEquals(out.toString(), 0, run(out, "def.jdo", "sub/out.jdo"));
        // A second run into the same file succeeds because that file was written by the tool.
        assertEquals(out.toString(), 0, run(out, "def.jdo", "sub/out.jdo"));
        File manual = tmp.newFile("manual.jdo");
        Files.write(manual.toPath(), "<jdo>\n</jdo>\n".getBytes(StandardCharsets.UTF_8));
        // A file the tool didn't write gives exit code 1 and a message, and keeps its content.
        assertEquals(1, run(out, "def.jdo", "manual.jdo"));
        assertTrue(out.toString(), out.toString().contains("Cannot overwrite '" + "manual.jdo" + "'. File seems to be created manually."));
        assertEquals("<jdo>\n</jdo>\n", new String(Files.readAllBytes(manual.toPath()), StandardCharsets.UTF_8));
    }
}
