/*
 * Reads a .jdo file with a SAX parser and fills a GlobalMetaData. The static read methods make one
 * handler per parse, so the handler's state only ever covers one document. As elements open,
 * startElement fills in the current package, class, field, index or index member, and pushes onto
 * a stack either the element name or, for an extension, its key. endElement pops that entry and
 * clears the matching current object. Each value the file gives also clears the option's IsDefault
 * flag, and a bad value stops the parse with a SAXParseException that carries the locator's
 * position.
 */
package com.midaza.rt.jdoxml;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.PackageMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a JDO metadata file (*.jdo) into a GlobalMetaData: the packages,
 * the classes they declare persistent, their fields, and the vendor
 * extensions that tools.jdoxml.XmlDumperVisitor writes (unicode,
 * incremental, embedded, weak, alias, implementation, serialized, depend,
 * null-element, null-key, null-value, schema, requires-extent,
 * name-significance, name-unique, and index with its nested unique,
 * fulltext, service, max-entries, max-dup-entries and member with
 * descending, lexicalOrder, significance). An extension is read whatever
 * its vendor-name; keys the reader doesn't know are ignored, as are
 * elements and attributes of the JDO format that the metadata doesn't keep.
 * The DTD that a file names is not read.
 */
public class MetaDataDocumentHandler extends DefaultHandler
    implements JdoMetaDataConstants
{
    /**
     * Receives everything read; packages, classes and types are fetched with getOrCreate, so
     * reading a second file into the same global merges into entries that already exist.
     */
    private final GlobalMetaData global;
    /**
     * Set by the parser before the first element event and used only by error() to give the
     * position of a bad value.
     */
    private Locator locator;
    /**
     * Each current object is the innermost open element of its kind; startElement sets it and
     * endElement clears it.
     */
    private PackageMetaData currentPackage;
    private ClassMetaData currentClass;
    private FieldMetaData currentField;
    /**
     * Set by an index extension of a class and cleared when that extension closes; extensions
     * nested inside it go to this index.
     */
    private IndexMetaData currentIndex;
    /**
     * Set by a member extension inside an index; its nested descending, lexicalOrder and
     * significance extensions apply to it.
     */
    private IndexMemberMetaData currentIndexMember;
    /**
     * The enclosing elements: element names, and for an extension its key.
     */
    private final ArrayList open = new ArrayList();

    /**
     * Private, so handlers only come from read, each with empty per-document state.
     */
    private MetaDataDocumentHandler(GlobalMetaData global)
    {
        this.global = global;
    }

    /**
     * Reads a .jdo file from a stream into the metadata.
     *
     * @param entryName the file's name, e.g. "com/acme/package.jdo", for
     *        error messages; may be null.
     */
    public static void read(GlobalMetaData global, InputStream in, String entryName)
        throws SAXException, IOException
    {
        InputSource source = new InputSource(in);
        // The system id lets the parser's errors name the file.
        if (entryName != null)
            source.setSystemId(entryName);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // No validation, and resolveEntity below supplies no DTD, so the DOCTYPE is never
            // checked.
            factory.setValidating(false);
            factory.newSAXParser().parse(source, new MetaDataDocumentHandler(global));
        } catch (ParserConfigurationException e) {
            // Wrapped so that callers only have to handle SAXException and IOException.
            throw new SAXException(e);
        }
    }

    /**
     * Reads a .jdo file into the metadata.
     */
    public static void readFile(GlobalMetaData global, File file)
        throws SAXException, IOException
    {
        // read leaves the stream open, so this method closes it in finally, even when parsing
        // fails.
        InputStream in = new FileInputStream(file);
        try {
            read(global, in, file.getPath());
        } finally {
            in.close();
        }
    }

    /**
     * Every external entity, the DTD included, resolves to an empty document, so nothing is
     * fetched.
     */
    public InputSource resolveEntity(String publicId, String systemId)
    {
        // the DTD adds nothing that the reader needs
        return new InputSource(new StringReader(""));
    }

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // For most elements the stack gets the element name; for an extension it gets the key, so
        // extensions nested in it see "index" or "member" as their parent.
        String opened = qName;
        if (qName.equals(ELEMENT_PACKAGE)) {
            currentPackage = global.getOrCreatePackageMetaData(required(atts, ATTRIBUTE_NAME));
        } else if (qName.equals(ELEMENT_CLASS)) {
            startClass(atts);
        } else if (qName.equals(ELEMENT_FIELD)) {
            startField(atts);
        } else if (qName.equals(ELEMENT_COLLECTION)) {
            startCollection(atts);
        } else if (qName.equals(ELEMENT_MAP)) {
            startMap(atts);
        } else if (qName.equals(ELEMENT_EXTENSION)) {
            // The key is required; the value may be missing and becomes "" in extension().
            opened = required(atts, ATTRIBUTE_KEY);
            // Called before the push below, so the top of the stack is still the enclosing
            // element.
            extension(opened, atts.getValue(ATTRIBUTE_VALUE));
        }
        // Every element is pushed, unknown ones included, which keeps the pops in endElement
        // paired with these pushes.
        open.add(opened);
    }

    public void endElement(String uri, String localName, String qName)
    {
        // Pops what the matching startElement pushed; for an extension that is its key, not
        // "extension".
        String closed = (String)open.remove(open.size() - 1);
        if (closed.equals(ELEMENT_PACKAGE))
            currentPackage = null;
        else if (closed.equals(ELEMENT_CLASS))
            currentClass = null;
        else if (closed.equals(ELEMENT_FIELD))
            currentField = null;
        else if (qName.equals(ELEMENT_EXTENSION) && closed.equals("index"))
            currentIndex = null;
        else if (qName.equals(ELEMENT_EXTENSION) && closed.equals("member"))
            currentIndexMember = null;
    }

    /**
     * The class name is qualified with the enclosing package: package "com.acme" and class "Foo"
     * give "com.acme.Foo". In the default package "", or outside any package, the name is used as
     * written.
     */
    private void startClass(Attributes atts) throws SAXException
    {
        String name = required(atts, ATTRIBUTE_NAME);
        if (currentPackage != null && currentPackage.getName().length() > 0)
            name = currentPackage.getName() + "." + name;
        currentClass = global.getOrCreateClassMetaData(name);
        // a class in a .jdo file is persistent, as persistent=true says in ptj.opt
        currentClass.setExtension(Boolean.TRUE);
        // A class starts out registered as itself with the flag still set; an implementation
        // extension later replaces both.
        currentClass.setRegisteredClassMetaData(currentClass);
        currentClass.setRegisteredClassMetaDataIsDefault(true);
        String extent = atts.getValue(ATTRIBUTE_REQUIRES_EXTENT);
        // Only a requires-extent that is actually given clears the flag, so propagateValues()
        // leaves that value alone.
        if (extent != null) {
            currentClass.setHasExtent(bool(extent));
            currentClass.setHasExtentIsDefault(false);
        }
    }

    private void startField(Attributes atts) throws SAXException
    {
        if (currentClass == null)
            throw error("field outside of a class");
        // A field element repeated for the same name reuses the existing field.
        currentField = currentClass.getOrCreateFieldMetaData(required(atts, ATTRIBUTE_NAME));
        String value = atts.getValue(ATTRIBUTE_PERSISTENCE_MODIFIER);
        if (value != null) {
            // choice() turns the word into its position in the array, e.g. "transactional" becomes
            // 2.
            currentField.setPersistenceModifier(choice(value, PERSISTENCE_MODIFIERS));
            currentField.setPersistenceModifierIsDefault(false);
        }
        value = atts.getValue(ATTRIBUTE_NULL_VALUE);
        if (value != null) {
            currentField.setNullValue(choice(value, NULL_VALUES));
            currentField.setNullValueIsDefault(false);
        }
        value = atts.getValue(ATTRIBUTE_EMBEDDED);
        if (value != null) {
            currentField.setEmbedded(bool(value));
            currentField.setEmbeddedIsDefault(false);
        }
    }

    private void startCollection(Attributes atts) throws SAXException
    {
        // Collection and map attributes are stored on the enclosing field and fail if there is
        // none.
        FieldMetaData field = field(ELEMENT_COLLECTION);
        String value = atts.getValue(ATTRIBUTE_ELEMENT_TYPE);
        if (value != null) {
            field.setItemType(global.getOrCreateTypeMetaData(value));
            field.setItemTypeIsDefault(false);
        }
        value = atts.getValue(ATTRIBUTE_EMBEDDED_ELEMENT);
        if (value != null) {
            field.setItemsEmbedded(bool(value));
            field.setItemsEmbeddedIsDefault(false);
        }
    }

    private void startMap(Attributes atts) throws SAXException
    {
        FieldMetaData field = field(ELEMENT_MAP);
        String value = atts.getValue(ATTRIBUTE_KEY_TYPE);
        if (value != null) {
            field.setKeyType(global.getOrCreateTypeMetaData(value));
            field.setKeyTypeIsDefault(false);
        }
        value = atts.getValue(ATTRIBUTE_VALUE_TYPE);
        if (value != null) {
            field.setValueType(global.getOrCreateTypeMetaData(value));
            field.setValueTypeIsDefault(false);
        }
    }

    private FieldMetaData field(String element) throws SAXException
    {
        if (currentField == null)
            throw error(element + " outside of a field");
        return currentField;
    }

    /**
     * Applies an extension to the innermost element it stands in.
     */
    private void extension(String key, String value) throws SAXException
    {
        // The stack is only empty if the extension is the root element; "" matches no parent, and
        // the extension is ignored.
        String parent = open.isEmpty() ? "" : (String)open.get(open.size() - 1);
        // A missing value becomes "", which bool and integer reject, while alias, schema and
        // service accept it as given.
        if (value == null)
            value = "";
        // The parent decides the target, so the same key, e.g. unicode, means a package, class or
        // field option depending on where it stands.
        if (parent.equals("member")) {
            memberExtension(key, value);
        } else if (parent.equals("index")) {
            indexExtension(key, value);
        } else if (parent.equals(ELEMENT_COLLECTION) || parent.equals(ELEMENT_MAP)) {
            containerExtension(parent, key, value);
        } else if (parent.equals(ELEMENT_FIELD)) {
            fieldExtension(key, value);
        } else if (parent.equals(ELEMENT_CLASS)) {
            classExtension(key, value);
        } else if (parent.equals(ELEMENT_PACKAGE)) {
            packageExtension(key, value);
        } else if (parent.equals(ELEMENT_JDO)) {
            // The global naming options are only read directly under the jdo root.
            if (key.equals("name-significance")) {
                global.setNameSignificance(integer(value));
                global.setNameSignificanceIsDefault(false);
            } else if (key.equals("name-unique")) {
                global.setNameUnique(bool(value));
                global.setNameUniqueIsDefault(false);
            }
        }
    }

    private void packageExtension(String key, String value) throws SAXException
    {
        if (key.equals("schema")) {
            // The schema has no IsDefault flag to clear.
            currentPackage.setSchema(value);
        } else if (key.equals("unicode")) {
            currentPackage.setUnicode(bool(value));
            currentPackage.setUnicodeIsDefault(false);
        } else if (key.equals("incremental")) {
            currentPackage.setIncremental(bool(value));
            currentPackage.setIncrementalIsDefault(false);
        } else if (key.equals(ATTRIBUTE_REQUIRES_EXTENT)) {
            currentPackage.setHasExtent(bool(value));
            currentPackage.setHasExtentIsDefault(false);
        }
    }

    private void classExtension(String key, String value) throws SAXException
    {
        if (key.equals("unicode")) {
            currentClass.setUnicode(bool(value));
            currentClass.setUnicodeIsDefault(false);
        } else if (key.equals("incremental")) {
            currentClass.setIncremental(bool(value));
            currentClass.setIncrementalIsDefault(false);
        } else if (key.equals("embedded")) {
            currentClass.setEmbedded(bool(value));
            currentClass.setEmbeddedIsDefault(false);
        } else if (key.equals("weak")) {
            currentClass.setWeak(bool(value));
            currentClass.setWeakIsDefault(false);
        } else if (key.equals("alias")) {
            currentClass.setAlias(value);
            currentClass.setAliasIsDefault(false);
        } else if (key.equals("implementation")) {
            // The implementation names another class, which is created if it is not known yet.
            currentClass.setRegisteredClassMetaData(global.getOrCreateClassMetaData(value));
            currentClass.setRegisteredClassMetaDataIsDefault(false);
        } else if (key.equals("index")) {
            // Extensions nested in this one apply to currentIndex until the index extension
            // closes.
            currentIndex = new IndexMetaData(value);
            currentIndex.setClassName(currentClass.getName());
            currentClass.addUsedIndex(currentIndex);
        }
    }

    private void fieldExtension(String key, String value) throws SAXException
    {
        if (key.equals("unicode")) {
            currentField.setUnicode(bool(value));
            currentField.setUnicodeIsDefault(false);
        } else if (key.equals("incremental")) {
            currentField.setIncremental(bool(value));
            currentField.setIncrementalIsDefault(false);
        } else if (key.equals("serialized")) {
            currentField.setSerialized(bool(value));
            currentField.setSerializedIsDefault(false);
        } else if (key.equals("depend")) {
            currentField.setDepend(bool(value));
            currentField.setDependIsDefault(false);
        }
    }

    private void containerExtension(String container, String key, String value)
        throws SAXException
    {
        // the writer keeps a map's null-value in the null element, as for a collection
        if ((container.equals(ELEMENT_COLLECTION) && key.equals("null-element"))
            || (container.equals(ELEMENT_MAP) && key.equals("null-value"))) {
            currentField.setNullElement(choice(value, NULL_VALUES));
            currentField.setNullElementIsDefault(false);
        } else if (container.equals(ELEMENT_MAP) && key.equals("null-key")) {
            currentField.setNullKey(choice(value, NULL_VALUES));
            currentField.setNullKeyIsDefault(false);
        }
    }

    private void indexExtension(String key, String value) throws SAXException
    {
        if (key.equals("unique")) {
            currentIndex.setUnique(bool(value));
            currentIndex.setUniqueIsDefault(false);
        } else if (key.equals("fulltext")) {
            currentIndex.setFulltext(bool(value));
            currentIndex.setFulltextIsDefault(false);
        } else if (key.equals("service")) {
            currentIndex.setService(value);
            currentIndex.setServiceIsDefault(false);
        } else if (key.equals("max-entries")) {
            currentIndex.setMaxEntries(integer(value));
            currentIndex.setMaxEntriesIsDefault(false);
        } else if (key.equals("max-dup-entries")) {
            currentIndex.setMaxDupEntries(integer(value));
            currentIndex.setMaxDupEntriesIsDefault(false);
        } else if (key.equals("member")) {
            // The member's name is appended to the index's member list, and the member's metadata
            // becomes the target for nested extensions.
            currentIndex.appendMember(value);
            currentIndexMember = currentIndex.getOrCreateIndexMemberMetaData(value);
        }
    }

    private void memberExtension(String key, String value) throws SAXException
    {
        if (key.equals("descending")) {
            currentIndexMember.setDescending(bool(value));
            currentIndexMember.setDescendingIsDefault(false);
        } else if (key.equals("lexicalOrder")) {
            currentIndexMember.setLexicalOrder(bool(value));
            currentIndexMember.setLexicalOrderIsDefault(false);
        } else if (key.equals("significance")) {
            currentIndexMember.setSignificance(integer(value));
            currentIndexMember.setSignificanceIsDefault(false);
        }
    }

    private String required(Attributes atts, String name) throws SAXException
    {
        String value = atts.getValue(name);
        if (value == null)
            throw error("attribute '" + name + "' missing");
        return value;
    }

    private boolean bool(String value) throws SAXException
    {
        // Only the exact, case-sensitive words "true" and "false" are accepted; "TRUE" or "yes"
        // ends the parse with an error.
        if (value.equals("true"))
            return true;
        if (value.equals("false"))
            return false;
        throw error("not a boolean value: " + value);
    }

    private int integer(String value) throws SAXException
    {
        try {
            // "12" gives 12; "", "x" or a value beyond int range becomes a parse error instead of
            // a NumberFormatException.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw error("not an integer value: " + value);
        }
    }

    private int choice(String value, String[] choices) throws SAXException
    {
        // Exact matching, e.g. "default" in NULL_VALUES gives 1, and a misspelt word is an error.
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].equals(value))
                return i;
        }
        throw error("invalid value: " + value);
    }

    private SAXParseException error(String message)
    {
        // Returns rather than throws, so callers write "throw error(...)" and the compiler sees
        // that the method ends there.
        return new SAXParseException(message, locator);
    }
}
