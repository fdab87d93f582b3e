package com.midaza.rt.jdoxml;

/**
 * Names of the elements, attributes and vendor extensions of the JDO
 * metadata files (*.jdo), as MetaDataDocumentHandler reads them and
 * tools.jdoxml.XmlDumperVisitor writes them.
 */
public interface JdoMetaDataConstants
{
    String ELEMENT_JDO = "jdo";
    String ELEMENT_PACKAGE = "package";
    String ELEMENT_CLASS = "class";
    String ELEMENT_FIELD = "field";
    String ELEMENT_COLLECTION = "collection";
    String ELEMENT_MAP = "map";
    String ELEMENT_EXTENSION = "extension";

    String ATTRIBUTE_NAME = "name";
    String ATTRIBUTE_REQUIRES_EXTENT = "requires-extent";
    String ATTRIBUTE_PERSISTENCE_MODIFIER = "persistence-modifier";
    String ATTRIBUTE_NULL_VALUE = "null-value";
    String ATTRIBUTE_EMBEDDED = "embedded";
    String ATTRIBUTE_ELEMENT_TYPE = "element-type";
    String ATTRIBUTE_EMBEDDED_ELEMENT = "embedded-element";
    String ATTRIBUTE_KEY_TYPE = "key-type";
    String ATTRIBUTE_VALUE_TYPE = "value-type";
    String ATTRIBUTE_KEY = "key";
    String ATTRIBUTE_VALUE = "value";

    /**
     * The values of persistence-modifier, by their number in FieldMetaData.
     */
    String[] PERSISTENCE_MODIFIERS = {"none", "persistent", "transactional"};

    /**
     * The values of null-value and of the null-element, null-key and
     * null-value extensions, by their number in FieldMetaData.
     */
    String[] NULL_VALUES = {"none", "default", "exception"};
}
