/*
 * Feeds ptj.opt text, written to temporary files, through GlobalContext2MetaDataVisitor.read with
 * a Messages collector. The tests check the resulting metadata, the ParseException thrown for bad
 * values with its line number, and the warnings and errors reported for unknown, deprecated and
 * obsolete keys. One test instead runs the class's main in a child JVM and reads its printed
 * metadata dump, followed by an XML dump. Messages keeps every report in order, and text() formats
 * each as severity, message and line, which the tests compare whole.
 */
package com.midaza.tools.metadata;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.util.context.ParseException;
import com.midaza.tools.util.app.CompilationDumper;
import com.midaza.tools.util.app.OutputMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Reading a ptj.opt into the metadata: the dump main, then the reader's value checks and its
 * messages.
 */
public class GlobalContext2MetaDataVisitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps the messages instead of printing them. */
    static class Messages extends CompilationDumper {
        final List<OutputMessage> all = new ArrayList<OutputMessage>();
        /**
         * Also hands each message to CompilationDumper, whose error and warning counts the
         * deprecated-key test reads.
         */
        public void report(OutputMessage msg) {
            all.add(msg);
            super.report(msg);
        }
        protected void plainReport(String text) {
        }
        String text() {
            StringBuffer b = new StringBuffer();
            for (OutputMessage m : all) {
                b.append(m.getSeverity()).append(' ').append(m.getMessage())
                    .append(" @").append(m.getFileLocation() == null ? 0 : m.getFileLocation().getLineNumber())
                    .append('\n');
            }
            return b.toString();
        }
    }

    private File opt(String text) throws Exception {
        // newFile picks a fresh name, so a test may write several files.
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private GlobalMetaData read(Messages messages, String text) throws Exception {
        return GlobalContext2MetaDataVisitor.read(messages, opt(text));
    }

    @Test
    public void mainPrintsTheMetadataDumpAndTheXmlDump() throws Exception {
        File ptjOpt = opt("defaultDatabasePath=db\n"
            + "[schemata\\base]\nname=base\noneFile=true\n"
            + "[databases\\mydb]\nname=mydb\nschema=base\n"
            + "[classes\\com.acme.Person]\npersistent=true\nuseIndexes=personName\n"
            + "[classes\\com.acme.Person\\members\\name]\nunicode=true\n"
            + "[indexes\\personName]\nclass=com.acme.Person\nmembers=name\nunique=true\n"
            + "[indexes\\personName\\members\\name]\nsignificance=32\n");
        Process p = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"),
            GlobalContext2MetaDataVisitor.class.getName(), ptjOpt.getPath())
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("global: defaultDatabasePath=db"));
        assertTrue(out, out.contains("schema base: physicalName=base oneFile=true"));
        assertTrue(out, out.contains("database mydb: physicalName=mydb oneFile=false schema=base"));
        assertTrue(out, out.contains("class com.acme.Person: alias=com.acme.Person registered=com.acme.Person"));
        assertTrue(out, out.contains("unicode=true nullValue=0"));
        assertTrue(out, out.contains("index personName: class=com.acme.Person unique=true"));
        assertTrue(out, out.contains("member name: descending=false lexicalOrder=false significance=32"));
        // The XML dump starts at the first ---- separator; cutting there keeps the XML assertions
        // from matching the metadata dump.
        String xml = out.substring(out.indexOf("----"));
        assertTrue(xml, xml.contains("<class name=\"Person\">"));
        assertTrue(xml, xml.contains("<extension key=\"index\" value=\"personName\""));
        assertTrue(xml, xml.contains("<extension key=\"significance\" value=\"32\""));
    }

    @Test
    public void booleansAreTrueOrFalseInAnyCase() throws Exception {
        Messages m = new Messages();
        GlobalMetaData g = read(m, "[classes\\A]\npersistent=TRUE\nweak=False\n"
            + "[classes\\A\\members\\f]\ndepend=true\n");
        ClassMetaData a = g.getClassMetaData("A");
        // weak=False is read as false and marked as explicitly set, not default.
        assertFalse(a.getWeak());
        assertFalse(a.getWeakIsDefault());
        assertTrue(a.getFieldMetaData("f").getDepend());
        assertEquals("", m.text());
        try {
            read(new Messages(), "[classes\\A]\npersistent=true\n[classes\\A\\members\\f]\nunicode=yes\n");
            fail();
        } catch (ParseException e) {
            assertEquals(4, e.getFileLocation().getLineNumber());
        }
    }

    @Test
    public void indexNumbersMustLieInTheirRanges() throws Exception {
        GlobalMetaData g = read(new Messages(), "[classes\\A]\npersistent=true\nuseIndexes=i\n"
            + "[indexes\\i]\nclass=A\nmaxEntries=16\nmaxDupEntries=1024\n"
            + "[indexes\\i\\members\\a]\nsignificance=0\n[indexes\\i\\members\\b]\nsignificance=255\n");
        IndexMetaData i = g.getClassMetaData("A").getUsedIndex("i");
        assertEquals(16, i.getMaxEntries());
        assertEquals(1024, i.getMaxDupEntries());
        assertEquals(255, i.getIndexMemberMetaData("b").getSignificance());
        String[][] bad = {
            {"maxEntries=15", "indexes\\i"}, {"maxEntries=1025", "indexes\\i"},
            {"maxDupEntries=15", "indexes\\i"}, {"maxDupEntries=2048", "indexes\\i"},
            {"significance=-1", "indexes\\i\\members\\a"}, {"significance=256", "indexes\\i\\members\\a"}};
        for (String[] b : bad) {
            try {
                read(new Messages(), "[" + b[1] + "]\n" + b[0] + "\n");
                fail(b[0]);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("out of range"));
                assertEquals(2, e.getFileLocation().getLineNumber());
            }
        }
    }

    @Test
    public void unknownKeysAndSectionsAreReportedAndSkipped() throws Exception {
        Messages m = new Messages();
        GlobalMetaData g = read(m, "backend=poet\nfoo=bar\n"
            + "[classes\\A]\npersistent=true\ncolour=red\n"
            + "[misc\\x]\nanything=1\n"
            + "[indexes\\i\\services\\mim]\nparameters=p\n"
            + "[packages\\p]\nunicode=true\n");
        // The reported lines are foo=bar at 2, colour=red at 5, the misc header at 6, parameters=p
        // at 9 and unicode=true at 11. backend=poet and the key inside the skipped misc section
        // give no message, and section paths are printed with slashes.
        assertEquals("1 unrecognized property: 'foo=bar' @2\n"
            + "1 unrecognized property: 'colour=red' @5\n"
            + "1 ignoring section [misc/x] @6\n"
            + "1 unrecognized property: 'parameters=p' @9\n"
            + "1 unrecognized property: 'unicode=true' @11\n", m.text());
        assertNotNull(g.getClassMetaData("A"));
    }

    @Test
    public void fourPartSectionsOfUnknownKindsAreIgnored() throws Exception {
        Messages m = new Messages();
        GlobalMetaData g = read(m, "[classes\\A]\npersistent=true\n"
            + "[classes\\A\\fields\\f]\nunicode=true\n"
            + "[indexes\\i]\nclass=A\n"
            + "[indexes\\i\\keys\\k]\nunique=true\n");
        // Only members sections are known at the fourth level, so the fields and keys sections are
        // skipped. The unicode=true inside one of them leaves class A's unicode at its default.
        assertEquals("1 ignoring section [classes/A/fields/f] @3\n"
            + "1 ignoring section [indexes/i/keys/k] @7\n", m.text());
        assertTrue(g.getClassMetaData("A").getUnicodeIsDefault());
    }

    @Test
    public void deprecatedKeysWarnAndObsoleteKeysAreErrors() throws Exception {
        Messages m = new Messages();
        GlobalMetaData g = read(m, "oneFile=true\nrootPath=x\ncontainerType=lset\n"
            + "[classes\\A]\npersistent=true\nschema=s\n"
            + "[classes\\A\\members\\f]\ncontainerType=class\nbinaryType=PtStorage\n"
            + "[classes\\A\\members\\g]\nbinaryType=Other\n");
        // Severity 1 marks the four warnings and 2 the two errors, matching the counts below. The
        // top-level containerType has no hint, hence the two spaces before @3.
        assertEquals("1 Deprecated key: 'oneFile'. @1\n"
            + "1 Deprecated key: 'rootPath'. @2\n"
            + "2 Obsolete key: 'containerType'.  @3\n"
            + "1 Deprecated key: 'schema'. @6\n"
            + "2 Obsolete key: 'containerType'. Please use 'embedded=false' instead of 'containerType=class'. @8\n"
            + "1 Deprecated key: 'binaryType = Other'. @11\n", m.text());
        assertEquals(2, m.getNumberOfCompilationErrors());
        assertEquals(4, m.getNumberOfCompilationWarnings());
        FieldMetaData f = g.getClassMetaData("A").getFieldMetaData("f");
        // binaryType=PtStorage sets f's incremental flag explicitly, while binaryType=Other only
        // warns and leaves g's at its default.
        assertTrue(f.getIncremental());
        assertFalse(f.getIncrementalIsDefault());
        assertTrue(g.getClassMetaData("A").getFieldMetaData("g").getIncrementalIsDefault());
    }

    @Test
    public void onlyPersistentClassesStayAndIndexesAreSharedByName() throws Exception {
        GlobalMetaData g = read(new Messages(), "[classes\\A]\npersistent=true\nuseIndexes=i\n"
            + "[classes\\B]\nunicode=true\n"
            + "[classes\\C]\npersistent=false\n"
            + "[indexes\\i]\nclass=A\nmembers=x,y\n");
        // B, with no persistent key, and C, with persistent=false, are both dropped.
        assertNotNull(g.getClassMetaData("A"));
        assertNull(g.getClassMetaData("B"));
        assertNull(g.getClassMetaData("C"));
        // The index is reached through A's useIndexes, and its members value is split at the
        // comma.
        IndexMetaData used = g.getClassMetaData("A").getUsedIndex("i");
        assertEquals("A", used.getClassName());
        assertArrayEquals(new String[] {"x", "y"}, used.getMembers());
    }
}
