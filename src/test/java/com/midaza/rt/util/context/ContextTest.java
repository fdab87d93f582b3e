/*
 * Feeds ptj.opt text to Context.read through an in-memory UTF-8 stream and checks how sections,
 * keys, comments and warnings come out, using get, getSection, getFileLocation, the typed getters
 * and a ContextVisitor walk. print writes a Context back out, so the round-trip tests can compare
 * the visited sections and also the printed text.
 */
package com.midaza.rt.util.context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The ptj.opt file format as Context reads and prints it.
 */
public class ContextTest {

    private static final File FILE = new File("ptj.opt");

    /**
     * Each call builds a new Context, so no test shares parsed state with another.
     */
    private static Context read(String text) throws Exception {
        Context ctx = Context.create();
        ctx.read(new ByteArrayInputStream(text.getBytes("UTF-8")), FILE);
        return ctx;
    }

    /**
     * The autoflushing UTF-8 PrintStream matches the decoding here and in read, so printed text
     * can be read straight back.
     */
    private static String print(Context ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ctx.print(new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    /** Each section as "path: key=value ..." in visiting order. */
    private static List<String> sections(Context ctx) throws Exception {
        // beginSection starts one string with the path joined by | and a colon, entry appends each
        // key=value, and endSection stores the result; entry relies on beginSection having run
        // first, because current starts as null.
        final List<String> result = new ArrayList<String>();
        ctx.visit(new ContextVisitor() {
            StringBuffer current;
            public void beginSection(String[] path, com.midaza.rt.util.misc.FileLocation location) {
                current = new StringBuffer(String.join("|", path)).append(":");
            }
            public void entry(String key, String value, com.midaza.rt.util.misc.FileLocation location) {
                current.append(' ').append(key).append('=').append(value);
            }
            public void endSection(String[] path) {
                result.add(current.toString());
            }
        });
        return result;
    }

    @Test
    public void sectionsAreDelimitedByBackslashOrSlashAndEmptyNamesAreSkipped() throws Exception {
        // Both \ and / split paths, and a leading separator adds an empty name that is dropped, so
        // the first and third headers name one section and their entries merge; [] returns to the
        // root, so late=2 is a root entry even though it comes last.
        Context ctx = read("top=1\n"
            + "[classes\\com.acme.Person]\n"
            + "persistent=true\n"
            + "[classes/com.acme.Person/members/name]\n"
            + "unicode=true\n"
            + "[\\classes\\com.acme.Person]\n"
            + "alias=P\n"
            + "[]\n"
            + "late=2\n");
        String[] person = {"classes", "com.acme.Person"};
        assertEquals("true", ctx.get(person, "persistent", null));
        assertEquals("P", ctx.get(person, "alias", null));
        assertEquals("true", ctx.get(new String[] {"classes", "com.acme.Person", "members", "name"}, "unicode", null));
        assertEquals("2", ctx.get(null, "late", null));
        // Declaring classes\com.acme.Person also puts com.acme.Person=* into the parent section
        // classes.
        assertEquals("*", ctx.getSection(new String[] {"classes"}).getProperty("com.acme.Person"));
        // Although both entries end up in one section, each location keeps its own line: 3 for
        // persistent and 7 for alias.
        assertEquals(3, ctx.getFileLocation(person, "persistent").getLineNumber());
        assertEquals(7, ctx.getFileLocation(person, "alias").getLineNumber());
    }

    @Test
    public void commentsAndLinesWithoutKeyAreSkipped() throws Exception {
        Context ctx = read("; a comment\n"
            + "\n"
            + "   ;indented comment\n"
            + "classpath=a.jar;b.jar\n"
            + "name=value ; trailing comment\n"
            + "no equals sign\n"
            + "=empty key\n"
            + "[classes\\X] ; comment after the header\n"
            + "k = v \n");
        assertEquals("a.jar;b.jar", ctx.get(null, "classpath", null));
        assertEquals("value", ctx.get(null, "name", null));
        assertEquals("v", ctx.get(new String[] {"classes", "X"}, "k", null));
        assertEquals(2, ctx.getParseWarnings().size());
        assertEquals(6, ctx.getParseWarnings().get(0).getFileLocation().getLineNumber());
        assertEquals(7, ctx.getParseWarnings().get(1).getFileLocation().getLineNumber());
    }

    @Test
    public void keysAreCaseInsensitiveAndASecondValueKeepsTheFirstPlace() throws Exception {
        Context ctx = read("[classes\\X]\nUseIndexes=a\nalias=A\nuseindexes=b\n");
        String[] x = {"classes", "X"};
        assertEquals("b", ctx.get(x, "USEINDEXES", null));
        Properties section = ctx.getSection(x);
        assertEquals(2, section.size());
        assertEquals("b", section.getProperty("UseIndexes"));
        assertEquals(4, ctx.getFileLocation(x, "useIndexes").getLineNumber());
        assertEquals("classes|X: UseIndexes=b alias=A", sections(ctx).get(1));
        // section names keep their case
        assertNull(ctx.get(new String[] {"Classes", "X"}, "alias", null));
    }

    @Test
    public void printThenReadGivesTheSameSectionsAndEntries() throws Exception {
        Context ctx = read("defaultDatabasePath=db\n"
            + "[schemata/base]\nname=base\n"
            + "[classes\\com.acme.Person]\npersistent=true\nuseIndexes=a,b\n"
            + "[indexes\\a\\members\\name]\nsignificance=32\n");
        // set creates the databases\mydb section, and setting useIndexes to null leaves no
        // useIndexes entry after the round trip.
        ctx.set(new String[] {"databases", "mydb"}, "schema", "base");
        ctx.set(new String[] {"classes", "com.acme.Person"}, "useIndexes", null);
        String printed = print(ctx);
        // Printed headers use backslashes, even for a four-level path.
        assertTrue(printed, printed.contains("[indexes\\a\\members\\name]"));
        Context again = read(printed);
        assertEquals(sections(ctx), sections(again));
        // The second print must equal the first, so after one round the output no longer changes.
        assertEquals(printed, print(again));
        assertNull(again.get(new String[] {"classes", "com.acme.Person"}, "useIndexes", null));
    }

    @Test
    public void aSubContextPrintsItsRootEntriesBeforeItsSubsections() throws Exception {
        // The sub-context rooted at a has y=2 as a root entry and b as a subsection; if the print
        // listed [b] first, y would be read back as part of b.
        Context sub = read("[a\\b]\nx=1\n[a]\ny=2\n").getSubContext(new String[] {"a"});
        assertEquals(sections(sub), sections(read(print(sub))));
    }

    @Test
    public void typedGettersAndHeadersCheckTheirValues() throws Exception {
        // " 17" is trimmed to 17 and TRUE counts as true; "no" is not accepted as a boolean, and a
        // missing key returns the default.
        Context ctx = read("a=TRUE\nb=no\nn= 17\nm=x\n");
        assertTrue(ctx.getBoolean(null, "a", false));
        assertTrue(ctx.getBoolean(null, "missing", true));
        assertEquals(17, ctx.getInteger(null, "n", 0));
        try {
            ctx.getBoolean(null, "b", false);
            fail();
        } catch (ParseException e) {
            assertEquals(2, e.getFileLocation().getLineNumber());
        }
        try {
            ctx.getInteger(null, "m", 0);
            fail();
        } catch (ParseException e) {
            assertEquals(4, e.getFileLocation().getLineNumber());
        }
        try {
            read("ok=1\n[classes\\X\nk=v\n");
            fail();
        } catch (SyntaxException e) {
            assertEquals(2, e.getFileLocation().getLineNumber());
        }
    }
}
