/*
 * Writes JDO metadata back out as indented XML by acting as a MetaDataVisitor, turning each start
 * callback into an opening jdo, package, class or field element (or an extension element for
 * indexes) and each finished callback into its closing tag. Settings whose metadata flags them as
 * default are left out unless printDefaults is set, and vendor settings become self-closing
 * extension elements. Indentation is shared state in the print stream: openTagEnd raises it and
 * closeTag lowers it, so every opened element must be finished in nesting order for the output to
 * balance. Two flags let a package or class visit write its own enclosing elements, and a
 * class-name filter can drop classes.
 */
package com.midaza.tools.jdoxml;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.jdoxml.JdoMetaDataConstants;
import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.MetaDataVisitor;
import com.midaza.rt.metadata.PackageMetaData;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Indentation rule: openTagBegin indents at the current depth, and openTagEnd then steps one level
 * deeper for children, while a self-closing extension leaves the depth unchanged.
 */
public class XmlDumperVisitor implements MetaDataVisitor, JdoMetaDataConstants {
	private IndentedPrintStream ps;
	/**
	 * When true, settings flagged as default are written as well; it starts false.
	 */
	private boolean printDefaults = false;
	private boolean startGlobalOnPackage;
	/**
	 * When set, startClass opens a package element itself and finishedClass closes it, so each
	 * class gets its own package wrapper.
	 */
	private boolean startPackageOnClass;
	private boolean includeClassesInPackage = true;
	/**
	 * Null lets every class through; otherwise only a class whose full getName() equals this
	 * string is written.
	 */
	private String classFilter = null;
	/**
	 * Carries the filter decision from startClass to finishedClass, so a rejected class gets no
	 * closing tag.
	 */
	private boolean classDropped = false;
	
	public XmlDumperVisitor() {
		setPrintStream(new XmlPrintStream());	
	}
	/**
	 * Writes the pair unconditionally, so any caller wanting default suppression must use the
	 * overloads below.
	 */
	private void attribute(String key, String value) {
		ps.print(" " + key + "=\"" + value + "\"");
	}
	private void attribute(String key, String value, boolean isDefault) {
		if(printDefaults || !isDefault) {
			attribute(key, value);
		}
	}
	private void attribute(String key, boolean value, boolean isDefault) {
		attribute(key, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString(), isDefault);
	}
	private void closeTag(String tag) {
		ps.decIndent();
		ps.indent();
		ps.println("</" + tag + ">");
	}
	/**
	 * Writes one self-closing extension child at the current depth, or nothing when the setting is
	 * default and defaults are not printed.
	 */
	private void extension(String key, String value, boolean isDefault) {
		if(printDefaults || !isDefault) {
			openTagBegin("extension");
			attribute("key", key);
			attribute("value", value);
			attribute("vendor-name", "FastObjects");
			openTagEndAndCloseTag();	
		}
	}
	private void extension(String key, boolean value, boolean isDefault) {
		extension(key, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString(), isDefault);
	}
	/**
	 * Unlike extension, this always writes the element and leaves it open with deeper indentation;
	 * finishedIndex or finishedIndexMember must close it through extensionEnd.
	 */
	private void extensionBegin(String key, String value, boolean isDefault) {
		openTagBegin("extension");
		attribute("key", key);
		attribute("value", value);
		attribute("vendor-name", "FastObjects");
		openTagEnd();	
	}
	private void extensionBegin(String key, boolean value, boolean isDefault) {
		extensionBegin(key, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString(), isDefault);
	}
	private void extensionEnd() {
		closeTag("extension");
	}
	private void fieldCollection(FieldMetaData fieldMetaData) {
		// The element is written when any of item type, embedded items or null-element differs
		// from its default, so a field whose only non-default setting is null-element still gets
		// an otherwise empty collection element carrying that extension.
		boolean shouldPrint = !fieldMetaData.getItemTypeIsDefault()
			|| !fieldMetaData.getItemsEmbeddedIsDefault()
			|| !fieldMetaData.getNullElementIsDefault();
		// if at least one legal child element probably present
		if (shouldPrint) { 
			openTagBegin("collection");
			if(!fieldMetaData.getItemTypeIsDefault()) {
				attribute("element-type",
						fieldMetaData.getItemType().getName(),
						fieldMetaData.getItemTypeIsDefault());
			}
			if(!fieldMetaData.getItemsEmbeddedIsDefault()) {
				attribute("embedded-element",
						fieldMetaData.getItemsEmbedded(),
						fieldMetaData.getItemsEmbeddedIsDefault());
			}
			openTagEnd();
			if(!fieldMetaData.getNullElementIsDefault()) {
				extension("null-element",
						getFieldNullValueString(fieldMetaData.getNullElement()),
						fieldMetaData.getNullElementIsDefault());
			}
			closeTag("collection");
		}
	}
	private void fieldMap(FieldMetaData fieldMetaData) {
		// Same scheme as fieldCollection, but the map element also covers key type, value type and
		// null-key, and the shared null-element setting is written under the key null-value.
		boolean shouldPrint = !fieldMetaData.getKeyTypeIsDefault()
			|| !fieldMetaData.getValueTypeIsDefault()
			|| !fieldMetaData.getNullElementIsDefault()
			|| !fieldMetaData.getNullKeyIsDefault();

			// if at least one legal child element probably present
		if (shouldPrint) {
			openTagBegin("map");
			if(!fieldMetaData.getKeyTypeIsDefault()) {
				attribute("key-type",
					fieldMetaData.getKeyType().getName(),
					fieldMetaData.getKeyTypeIsDefault());
			}
			if(!fieldMetaData.getValueTypeIsDefault()) {
				attribute("value-type",
					fieldMetaData.getValueType().getName(),
					fieldMetaData.getValueTypeIsDefault());
			}
			openTagEnd();
			if(!fieldMetaData.getNullElementIsDefault()) {
				extension("null-value",
					getFieldNullValueString(fieldMetaData.getNullElement()),
					fieldMetaData.getNullElementIsDefault());
			}
			if (!fieldMetaData.getNullKeyIsDefault()) {
				extension("null-key",
					getFieldNullValueString(fieldMetaData.getNullKey()),
					fieldMetaData.getNullKeyIsDefault());
			}
			closeTag("map");
		}
	}
	public void finishedClass() {
		// A class rejected in startClass opened no tag, so closing one here would unbalance the
		// output.
		if(classDropped) {
			return;
		}
		closeTag("class");
		// Mirrors startClass, which opened the package (and, if startGlobalOnPackage is also set,
		// the jdo element) around this class.
		if(startPackageOnClass) {
			finishedPackage();
		}
	}
	public void finishedClassFields() {
	}
	public void finishedClassIndexes() {
	}
	public void finishedField() {
		closeTag("field");
	}
	public void finishedGlobal() {
		closeTag("jdo");
	}
	public void finishedGlobalPackages() {
	}
	public void finishedIndex() {
		extensionEnd();
	}
	public void finishedIndexMember() {
		extensionEnd();
	}
	public void finishedIndexMembers() {
	}
	public void finishedPackage() {
		closeTag("package");
		// Closes the jdo element that startPackage(String) opened when this flag is set.
		if(startGlobalOnPackage) {
			closeTag("jdo");
		}
	}
	public void finishedPackageClasses() throws VisitorException {
	}
	public String getFieldNullValueString(int nullValue) {
		// Example: 2 gives "exception", and an unknown code such as 7 gives "*ERROR*7" rather than
		// throwing.
		switch(nullValue) {
			case 1: return "default";
			case 2: return "exception";
			case 0: return "none";
			default: return "*ERROR*" + nullValue;
		}
	}
	public String getFieldPersistenceModifierString(int persistenceModifier) {
		switch(persistenceModifier) {
			case 2: return "transactional";
			case 1: return "persistent";
			case 0: return "none";
			default: return "*ERROR*" + persistenceModifier;
		}
	}
	public static void main(String[] args) throws IOException, VisitorException {
		// Expects the metadata file path as args[0]; SAX errors are printed, with the line number
		// for parse errors, and end the program with status 1.
		GlobalMetaData globalMetaData =
			new GlobalMetaData(BindingSupport.getBindingSupport(), false);
		try {
			MetaDataDocumentHandler.readFile(globalMetaData, new File(args[0]));
		} catch(SAXParseException ex) {
			System.out.println(ex + ": " + ex.getClass().getName() + ": " + ex.getLineNumber());
			System.exit(1);
		} catch(SAXException ex) {
			System.out.println(ex + ": " + ex.getClass().getName());
			System.exit(1);
		}
		System.out.println(globalMetaData.getDump());
		XmlDumperVisitor visitor = new XmlDumperVisitor();
		// Both flags off, since the visit of the whole global tree supplies the jdo and package
		// elements itself.
		visitor.setStartGlobalOnPackage(false);
		visitor.setStartPackageOnClass(false);
		globalMetaData.visit(visitor);
	}
	private void openTagBegin(String tag) {
		ps.indent();
		ps.print("<" + tag);
	}
	private void openTagEnd() {
		ps.println(">");
		ps.incIndent();
	}
	private void openTagEndAndCloseTag() {
		ps.println("/>");
	}
	public void setClassFilter(String classFilter) {
		this.classFilter = classFilter;
	}
	public void setIncludeClassesInPackage(boolean includeClassesInPackage) {
		this.includeClassesInPackage = includeClassesInPackage;
	}
	public void setPrintStream(IndentedPrintStream ps) {
		this.ps = ps;
	}
	public void setStartGlobalOnPackage(boolean b) {
		this.startGlobalOnPackage = b;
	}
	public void setStartPackageOnClass(boolean b) {
		this.startPackageOnClass = b;
	}
	/**
	 * Returns false for a class rejected by the filter after marking it dropped.
	 */
	public boolean startClass(ClassMetaData classMetaData) throws VisitorException {
		if(classFilter != null && !classFilter.equals(classMetaData.getName())) {
			classDropped = true;
			return false;
		}
		classDropped = false;
		if(startPackageOnClass) {
			startPackage(classMetaData.getPackageName());
		}
		// The class tag is left without its closing bracket so startClassFields can finish it;
		// that call must come next or later output lands inside the open tag.
		openTagBegin("class");
		attribute("name", classMetaData.getShortName());
		// Short name goes into the class element, whereas the filter above compares the full name.
		attribute("requires-extent", classMetaData.getHasExtent(), classMetaData.getHasExtentIsDefault());
		return true;	
	}
	public void startClassFields(ClassMetaData classMetaData) {
		// Closes the class start tag that startClass left open, then writes class-level extensions
		// as its first children.
		openTagEnd();
		extension("unicode", classMetaData.getUnicode(), classMetaData.getUnicodeIsDefault());
		extension("incremental", classMetaData.getIncremental(), classMetaData.getIncrementalIsDefault());
		extension("embedded", classMetaData.getEmbedded(), classMetaData.getEmbeddedIsDefault());
		extension("weak", classMetaData.getWeak(), classMetaData.getWeakIsDefault());
		extension("alias", classMetaData.getAlias(), classMetaData.getAliasIsDefault());
		// Counted as default when the registered class metadata is this same object, so
		// implementation appears only when another class is registered for it.
		extension("implementation", classMetaData.getRegisteredClassMetaData().getName(), classMetaData.getRegisteredClassMetaData() == classMetaData);
	}
	public void startClassIndexes(ClassMetaData classMetaData) {
	}
	public boolean startField(FieldMetaData fieldMetaData) {
		openTagBegin("field");
		// Passed false as the default flag, so the name is written even when defaults are
		// suppressed.
		attribute("name", fieldMetaData.getName(), false);
		attribute("persistence-modifier",
			getFieldPersistenceModifierString(fieldMetaData.getPersistenceModifier()),
			fieldMetaData.getPersistenceModifierIsDefault());
		attribute("null-value", getFieldNullValueString(fieldMetaData.getNullValue()), fieldMetaData.getNullValueIsDefault());
		attribute("embedded", new Boolean(fieldMetaData.getEmbedded()).toString(), fieldMetaData.getEmbeddedIsDefault());
		openTagEnd();
		// a map is told by its map-only settings; a map's null-value alone reads back the same as a null-element
		if(fieldMetaData.getKeyTypeIsDefault() && fieldMetaData.getValueTypeIsDefault() && fieldMetaData.getNullKeyIsDefault()) {
			fieldCollection(fieldMetaData);
		} else {
			fieldMap(fieldMetaData);
		}
		extension("unicode", fieldMetaData.getUnicode(), fieldMetaData.getUnicodeIsDefault());
		extension("incremental",
			fieldMetaData.getIncremental(),
			fieldMetaData.getIncrementalIsDefault());
		extension("serialized",
			fieldMetaData.getSerialized(),
			fieldMetaData.getSerializedIsDefault());
		extension("depend",
			fieldMetaData.getDepend(),
			fieldMetaData.getDependIsDefault());
		return true;
	}
	final protected void startGlobal() {
		// Opened here and closed by finishedGlobal, with global extensions written as its first
		// children.
		openTagBegin("jdo");
		openTagEnd();
	}
	public boolean startGlobal(GlobalMetaData globalMetaData) {
		startGlobal();
		extension("name-significance",
			Integer.toString(globalMetaData.getNameSignificance()),
			globalMetaData.getNameSignificanceIsDefault());
		extension("name-unique",
			globalMetaData.getNameUnique(),
			globalMetaData.getNameUniqueIsDefault());
		return true;
	}
	public void startGlobalPackages() {
	}
	public boolean startIndex(IndexMetaData indexMetaData) {
		// Opens an index extension that stays open so the settings below and its member extensions
		// nest inside it, closed by finishedIndex.
		extensionBegin("index", indexMetaData.getName(), false);
		extension("unique", indexMetaData.getUnique(), indexMetaData.getUniqueIsDefault());
		extension("fulltext", indexMetaData.getFulltext(), indexMetaData.getFulltextIsDefault());
		extension("service", indexMetaData.getService(), indexMetaData.getServiceIsDefault());
		extension("max-dup-entries", Integer.toString(indexMetaData.getMaxDupEntries()), indexMetaData.getMaxDupEntriesIsDefault());
		extension("max-entries", Integer.toString(indexMetaData.getMaxEntries()), indexMetaData.getMaxEntriesIsDefault());
		return true;
	}
	public boolean startIndexMember(IndexMemberMetaData indexMemberMetaData) {
		// Each member extension stays open, nested inside its index, until finishedIndexMember
		// closes it.
		extensionBegin("member", indexMemberMetaData.getName(), false);
		extension("descending", indexMemberMetaData.getDescending(), indexMemberMetaData.getDescendingIsDefault());
		extension("lexicalOrder", indexMemberMetaData.getLexicalOrder(), indexMemberMetaData.getLexicalOrderIsDefault());
		extension("significance", Integer.toString(indexMemberMetaData.getSignificance()), indexMemberMetaData.getSignificanceIsDefault());
		return true;
	}
	public void startIndexMembers() {
	}
	public boolean startPackage(PackageMetaData packageMetaData) throws VisitorException {
		// Writes the package element, then its settings as extension children.
		startPackage(packageMetaData.getName());
		extension("schema", packageMetaData.getSchema(), packageMetaData.getSchemaIsDefault());
		extension("unicode", packageMetaData.getUnicode(), packageMetaData.getUnicodeIsDefault());
		extension("incremental", packageMetaData.getIncremental(), packageMetaData.getIncrementalIsDefault());
		extension("requires-extent", packageMetaData.getHasExtent(), packageMetaData.getHasExtentIsDefault());
		// The value returned is the includeClassesInPackage flag, true unless changed through its
		// setter.
		return includeClassesInPackage;
	}
	/**
	 * Shared by the package visit and by startClass; the latter path writes only the name, without
	 * the package's extensions.
	 */
	final protected void startPackage(String name) {
		if(startGlobalOnPackage) {
			openTagBegin("jdo");
			openTagEnd();
		}
		openTagBegin("package");
		attribute("name", name, false);
		openTagEnd();
	}
	public void startPackageClasses(PackageMetaData packageMetaData) {
	}
}
