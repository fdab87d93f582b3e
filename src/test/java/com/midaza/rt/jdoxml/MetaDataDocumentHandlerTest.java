/*
 * Reads .jdo text from a temporary folder into a fresh GlobalMetaData and checks where each
 * element and vendor extension lands: global, package, class, field, collection, map and index
 * settings. A second test writes the parsed package and global settings back out with
 * JdoXmlFileGenerator, reads both files into another fresh GlobalMetaData and compares the two
 * dumps. A third test feeds faulty documents and expects a SAXParseException that carries both the
 * exact message and the line of the fault.
 */
package com.midaza.rt.jdoxml;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.PackageMetaData;
import com.midaza.tools.jdoxml.JdoXmlFileGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

import static org.junit.Assert.*;

/**
 * How the .jdo reader maps elements and vendor extensions to the metadata, and that the .jdo
 * writer's output reads back the same.
 */
public class MetaDataDocumentHandlerTest {

    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards; file() and the
     * writer test put all their files there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE jdo SYSTEM \"jdo.dtd\">\n";

    /**
     * The document sets extensions at every level: two directly under jdo are global, four sit on
     * the package, and others sit on classes, fields, a collection, a map, and an index whose
     * nested member extensions hold per-member settings. The no-such-key extension must not make
     * the read fail. requires-extent is false on the package but true on Person, so the class
     * attribute has to win there.
     */
    static final String ACME = HEAD
        + "<jdo>\n"
        + " <extension vendor-name=\"x\" key=\"name-significance\" value=\"20\"/>\n"
        + " <extension vendor-name=\"x\" key=\"name-unique\" value=\"false\"/>\n"
        + " <package name=\"com.acme\">\n"
        + "  <extension vendor-name=\"x\" key=\"schema\" value=\"base\"/>\n"
        + "  <extension vendor-name=\"x\" key=\"unicode\" value=\"true\"/>\n"
        + "  <extension vendor-name=\"x\" key=\"incremental\" value=\"true\"/>\n"
        + "  <extension vendor-name=\"x\" key=\"requires-extent\" value=\"false\"/>\n"
        + "  <class name=\"Person\" requires-extent=\"true\">\n"
        + "   <extension vendor-name=\"x\" key=\"alias\" value=\"P\"/>\n"
        + "   <extension vendor-name=\"x\" key=\"weak\" value=\"true\"/>\n"
        + "   <extension vendor-name=\"x\" key=\"no-such-key\" value=\"whatever\"/>\n"
        + "   <field name=\"name\" persistence-modifier=\"persistent\" null-value=\"exception\">\n"
        + "    <extension vendor-name=\"x\" key=\"unicode\" value=\"true\"/>\n"
        + "    <extension vendor-name=\"x\" key=\"depend\" value=\"true\"/>\n"
        + "   </field>\n"
        + "   <field name=\"cache\" persistence-modifier=\"none\"/>\n"
        + "   <field name=\"home\" embedded=\"true\">\n"
        + "    <extension vendor-name=\"x\" key=\"serialized\" value=\"true\"/>\n"
        + "   </field>\n"
        + "   <field name=\"friends\">\n"
        + "    <collection element-type=\"com.acme.Person\" embedded-element=\"false\">\n"
        + "     <extension vendor-name=\"x\" key=\"null-element\" value=\"default\"/>\n"
        + "    </collection>\n"
        + "   </field>\n"
        + "   <field name=\"byKey\">\n"
        + "    <map key-type=\"java.lang.String\" value-type=\"com.acme.Person\">\n"
        + "     <extension vendor-name=\"x\" key=\"null-key\" value=\"exception\"/>\n"
        + "     <extension vendor-name=\"x\" key=\"null-value\" value=\"default\"/>\n"
        + "    </map>\n"
        + "   </field>\n"
        + "   <extension vendor-name=\"x\" key=\"index\" value=\"byName\">\n"
        + "    <extension vendor-name=\"x\" key=\"unique\" value=\"true\"/>\n"
        + "    <extension vendor-name=\"x\" key=\"max-entries\" value=\"64\"/>\n"
        + "    <extension vendor-name=\"x\" key=\"max-dup-entries\" value=\"128\"/>\n"
        + "    <extension vendor-name=\"x\" key=\"member\" value=\"name\">\n"
        + "     <extension vendor-name=\"x\" key=\"significance\" value=\"32\"/>\n"
        + "     <extension vendor-name=\"x\" key=\"descending\" value=\"true\"/>\n"
        + "    </extension>\n"
        + "    <extension vendor-name=\"x\" key=\"member\" value=\"cache\">\n"
        + "     <extension vendor-name=\"x\" key=\"lexicalOrder\" value=\"true\"/>\n"
        + "    </extension>\n"
        + "   </extension>\n"
        + "  </class>\n"
        + "  <class name=\"Home\">\n"
        + "   <extension vendor-name=\"x\" key=\"embedded\" value=\"true\"/>\n"
        + "  </class>\n"
        + "  <class name=\"IPerson\">\n"
        + "   <extension vendor-name=\"x\" key=\"implementation\" value=\"com.acme.Person\"/>\n"
        + "  </class>\n"
        + " </package>\n"
        + "</jdo>\n";

    /**
     * Writes text as UTF-8 under name and returns the file; writing the same name again overwrites
     * it, which the faulty-document loop relies on when it reuses bad.jdo.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Every read gets a new GlobalMetaData, so no state from an earlier document can reach the
     * checks.
     */
    private static GlobalMetaData fresh() {
        return new GlobalMetaData(BindingSupport.getBindingSupport(), false);
    }

    /**
     * Checks one value for each setting in ACME; the numeric codes are the ones the reader stores:
     * persistent gives 1 and none gives 0 as the persistence modifier, and exception gives 2 and
     * default gives 1 for null handling.
     */
    @Test
    public void elementsAndExtensionsGoToTheirMetadata() throws Exception {
        GlobalMetaData g = fresh();
        MetaDataDocumentHandler.readFile(g, file("acme.jdo", ACME));

        assertEquals(20, g.getNameSignificance());
        assertFalse(g.getNameUnique());
        PackageMetaData acme = g.getPackageMetaData("com.acme");
        assertEquals("base", acme.getSchema());
        assertTrue(acme.getUnicode());
        assertTrue(acme.getIncremental());
        assertFalse(acme.getHasExtent());

        ClassMetaData person = g.getClassMetaData("com.acme.Person");
        assertEquals(Boolean.TRUE, person.getExtension());
        assertSame(person, person.getRegisteredClassMetaData());
        // Person's own requires-extent="true" overrides the package's false, and because it was
        // set explicitly, the IsDefault flag is false.
        assertTrue(person.getHasExtent());
        assertFalse(person.getHasExtentIsDefault());
        assertEquals("P", person.getAlias());
        assertTrue(person.getWeak());

        FieldMetaData name = person.getFieldMetaData("name");
        assertEquals(1, name.getPersistenceModifier());
        assertEquals(2, name.getNullValue());
        assertTrue(name.getUnicode());
        assertTrue(name.getDepend());
        assertEquals(0, person.getFieldMetaData("cache").getPersistenceModifier());
        FieldMetaData home = person.getFieldMetaData("home");
        assertTrue(home.getEmbedded());
        assertTrue(home.getSerialized());
        FieldMetaData friends = person.getFieldMetaData("friends");
        // element-type is resolved to a type named by the full class name;
        // embedded-element="false" is given explicitly, so its IsDefault flag is false as well.
        assertEquals("com.acme.Person", friends.getItemType().getName());
        assertFalse(friends.getItemsEmbedded());
        assertFalse(friends.getItemsEmbeddedIsDefault());
        assertEquals(1, friends.getNullElement());
        FieldMetaData byKey = person.getFieldMetaData("byKey");
        assertEquals("java.lang.String", byKey.getKeyType().getName());
        assertEquals("com.acme.Person", byKey.getValueType().getName());
        // On a map, null-key exception reads as 2, and the null-value extension fills the same
        // null-element slot that a collection's null-element uses; here default reads as 1.
        assertEquals(2, byKey.getNullKey());
        assertEquals(1, byKey.getNullElement());

        // The index is registered on the class under its extension value byName, and its class
        // name is the enclosing class's full name.
        IndexMetaData byName = person.getUsedIndex("byName");
        assertEquals("com.acme.Person", byName.getClassName());
        assertTrue(byName.getUnique());
        assertEquals(64, byName.getMaxEntries());
        assertEquals(128, byName.getMaxDupEntries());
        // Members keep document order. Nested extensions set only their own member: name gets
        // significance 32 and descending while lexicalOrder stays false, and cache gets
        // lexicalOrder true.
        assertArrayEquals(new String[] {"name", "cache"}, byName.getMembers());
        assertEquals(32, byName.getIndexMemberMetaData("name").getSignificance());
        assertTrue(byName.getIndexMemberMetaData("name").getDescending());
        assertFalse(byName.getIndexMemberMetaData("name").getLexicalOrder());
        assertTrue(byName.getIndexMemberMetaData("cache").getLexicalOrder());

        assertTrue(g.getClassMetaData("com.acme.Home").getEmbedded());
        // The implementation extension makes IPerson's registered metadata the same Person object,
        // hence assertSame rather than assertEquals.
        assertSame(person, g.getClassMetaData("com.acme.IPerson").getRegisteredClassMetaData());
    }

    /**
     * The package file goes to out/com/acme/package.jdo and the global settings to
     * out/package.jdo; reading the global file first and then the package file must rebuild
     * identical metadata.
     */
    @Test
    public void whatTheWriterWritesReadsBackTheSame() throws Exception {
        GlobalMetaData g = fresh();
        MetaDataDocumentHandler.readFile(g, file("acme.jdo", ACME));
        File out = new File(tmp.getRoot(), "out");
        JdoXmlFileGenerator gen = new JdoXmlFileGenerator();
        gen.writePackageJdoFile(g.getPackageMetaData("com.acme"), new File(out, "com/acme/package.jdo"), true);
        gen.writeGlobalSettingsJdoFile(g, new File(out, "package.jdo"));

        GlobalMetaData again = fresh();
        MetaDataDocumentHandler.readFile(again, new File(out, "package.jdo"));
        MetaDataDocumentHandler.readFile(again, new File(out, "com/acme/package.jdo"));
        // The dumps are compared as whole strings, so any setting the writer drops or changes
        // shows up as a difference.
        assertEquals(g.getDump(), again.getDump());
    }

    @Test
    public void faultyDocumentsAreRefusedWithTheirLine() throws Exception {
        // Each pair holds a body and its exact expected message: a bad boolean, a field outside a
        // class, a class without a name, an unknown null-value, and a non-integer inside a nested
        // index extension. The index case has no vendor-name, yet the max-entries message shows
        // its extensions are still read by key.
        String[][] bad = {
            {"<package name=\"p\"><class name=\"A\" requires-extent=\"yes\"/></package>", "not a boolean value: yes"},
            {"<package name=\"p\"><field name=\"f\"/></package>", "field outside of a class"},
            {"<package name=\"p\"><class/></package>", "attribute 'name' missing"},
            {"<package name=\"p\"><class name=\"A\"><field name=\"f\" null-value=\"zero\"/></class></package>", "invalid value: zero"},
            {"<package name=\"p\"><class name=\"A\"><extension key=\"index\" value=\"i\">"
                + "<extension key=\"max-entries\" value=\"many\"/></extension></class></package>", "not an integer value: many"}};
        for (String[] b : bad) {
            try {
                MetaDataDocumentHandler.readFile(fresh(), file("bad.jdo", HEAD + "<jdo>\n" + b[0] + "\n</jdo>\n"));
                // Reached only if the reader accepts the faulty body; b[1] names the case that
                // failed.
                fail(b[1]);
            } catch (SAXParseException e) {
                assertEquals(b[1], e.getMessage());
                assertEquals(b[1], 4, e.getLineNumber());
            }
        }
        // An empty package name gives a class whose full name is just Top and whose package name
        // is the empty string.
        GlobalMetaData g = fresh();
        MetaDataDocumentHandler.readFile(g, file("top.jdo", HEAD + "<jdo><package name=\"\"><class name=\"Top\"/></package></jdo>"));
        assertEquals("", g.getClassMetaData("Top").getPackageName());
    }
}
