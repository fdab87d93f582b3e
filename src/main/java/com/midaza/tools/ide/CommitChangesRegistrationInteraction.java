/*
 * Answers the callbacks of a schema registration run and decides, with a dialog, whether schema
 * changes get committed. registeringBegin sets the current class and schema. The result and change
 * callbacks then append short tags for that class into a per-schema map, which is cleared whenever
 * the schema name differs from the last one. wantCommitModification turns the map into text and
 * shows it in a SchemaChangesPanel through the guiFactory. The changes are committed on the first
 * option, and with nothing collected they are committed without asking. Errors, infos and reports
 * go to the CompilationOutputReporter, and log lines go to VerbosePrinter.
 */
package com.midaza.tools.ide;

import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class CommitChangesRegistrationInteraction implements LateRegistrationInteraction {

	/**
	  *internal output reporter
	  */
	private CompilationOutputReporter outputReporter;
	/**
	  *last schema name encountered, used for outputting schema messages
	  */
	private String currentSchemaName;
	/**
	  *message for current schema
	  */
	private StringBuffer currentSchemaMsg;
	/**
	  * descriptive strings for a perticular class
	  */
	private Map /*<class name, StringBuffer>*/ class2Message;
	/**
	  * name of class currently being registered
	  */
	private String currentClassName;
	/**
	  * number of compilation errors already reported
	  */
	private int errors = 0;
	/**
	  * default parent getter used when no parent component can be retrieved
	  */
	private static ParentGetter trivialParentGetter = new ParentGetter() {
		// Returning null leaves the dialogs without an owner component; JOptionPane then uses its
		// default frame.
		public Component getParent() {
			return null;
		}
	};
	/**
	 * who is my parent?
	 */
	private ParentGetter myParentGetter;

	/**
	 * class that can produce new gui elements
	 */
	protected GUIElementFactory guiFactory;
	
	/**
	 * Dialogs created through this constructor have no parent component.
	 */
	public CommitChangesRegistrationInteraction(CompilationOutputReporter outputReporter) {
		this(outputReporter, trivialParentGetter);
	}


	public CommitChangesRegistrationInteraction(
		CompilationOutputReporter outputReporter,
		ParentGetter parentGetter
	) {
		// Level 1 is printed at VerbosePrinter's initial current level; the one-argument call
		// below is not.
		VerbosePrinter.get().println(
			"RegistrationInteraction - init",
			1);
		VerbosePrinter.get().println(
			"OutputReporter :" + outputReporter);
		this.outputReporter = outputReporter;
		this.myParentGetter = parentGetter;
		// Dialogs go through JOptionPane until setGuiFactory installs another factory.
		guiFactory = new JOptionPaneGUIElementFactory();
	}
	/**
	  * {@inheritDoc}.
	  */
	public void addSubSchema(String schemaName, String subSchemaName) {
		VerbosePrinter.get()
			.println("added sub schema " + subSchemaName);
		// Uses the parent schema name, so a sub schema does not reset the collected changes unless
		// the parent differs from the current schema.
		updateCurrentSchemaName(schemaName);
	}
	/**
	 * Tags are appended with no separator: after registeringBegin("S", "A"), classesAdded then
	 * indexChanged leave A mapped to "<added><index changed>". Needs class2Message, which is first
	 * created by updateCurrentSchemaName.
	 */
	private void changeToCurrentClass(String change) {
		if (class2Message.get(currentClassName) == null)
			class2Message.put(currentClassName, new StringBuffer());

		((StringBuffer) class2Message.get(currentClassName)).append(change);
	}
	/**
	 * Each schema-level line ends with a newline and comes before the class lines in
	 * getSchemaMessage.
	 */
	private void changeToCurrentSchema(String clock) {
		if (currentSchemaMsg == null)
			currentSchemaMsg = new StringBuffer();
		currentSchemaMsg.append(clock + '\n');
	}
	/**
	 * Like the other change and result callbacks, the argument only reaches the log; the tag is
	 * booked under currentClassName.
	 */
	public void classesAdded(String schema) {
		println("classesAdded: " + schema);
		changeToCurrentClass("<added>");
	}
	public void clockTick(String message) {
		outputReporter.clockTick(message);
	}
	public void createDatabase(String localizedMC) {
		VerbosePrinter.get()
			.println("Creating database " + localizedMC, 1);
	}
	public void diskLayoutChanged(String schema) {
		println("diskLayoutChanged: " + schema);
		changeToCurrentClass("<disk layout changed>");
	}
	public void error(String message) {
		VerbosePrinter.get().println("e: " + message,1);
		outputReporter.report("FastObjects ERROR: " + message);
		// Counted here and added to the reporter's own count in getNumberOfCompilationErrors.
		errors++;
	}
	/**
	 * {@inheritDoc}.
	 */
	public int getNumberOfCompilationErrors() {
		return errors + outputReporter.getNumberOfCompilationErrors();
	}
	/**
	 * {@inheritDoc}.
	 */
	public int getNumberOfCompilationMessages() {
		throw new RuntimeException("getNumberOfCompilationMessages() not implemented.");
	}
	/**
	 * {@inheritDoc}.
	 */
	public int getNumberOfCompilationWarnings() {
		return outputReporter.getNumberOfCompilationWarnings();
	}
	
	/**
	 * Format all changes to classes as one String.
	 */
	protected String getSchemaMessage() {
		// With schema text "x" and class A holding "<added>", the result is "x", a newline, "A:
		// <added>", a newline.
		Set keys = class2Message.keySet();

		// Null when nothing was recorded for the current schema, which makes
		// wantCommitModification commit without a dialog.
		if (keys.isEmpty() && currentSchemaMsg == null)
			return null;

		StringBuffer result = new StringBuffer();
		if (currentSchemaMsg != null) {
			result.append(currentSchemaMsg);
		}
		if (keys != null) {
			// HashMap key order is unspecified, so classes may appear in any order.
			for (Iterator iter = keys.iterator(); iter.hasNext();) {
				String cName = (String) iter.next();
				result.append(cName + ": ");
				result.append(((StringBuffer) class2Message.get(cName)));
				result.append("\n");
			}
		}
		return result.toString();
	}

	public void indexChanged(String schema) {
		println("indexChanged: " + schema);
		changeToCurrentClass("<index changed>");
	}
	public void info(String message) {
		// Unlike error, info is not counted.
		VerbosePrinter.get().println("i: " + message,1);
		outputReporter.report("FastObjects INFO: " + message);
	}
	/**
	 * Demo run without a reporter: collects changes across class switches and a sub schema, then
	 * prints the commit decision.
	 */
	public static void main(String args[]) {
		CommitChangesRegistrationInteraction myFactory =
			new CommitChangesRegistrationInteraction(null);
		myFactory.registeringBegin("Schema XXX", "classname1");
		myFactory.classesAdded("classname1");
		myFactory.indexChanged("classname1");
		myFactory.registeringBegin("Schema XXX", "blah");
		myFactory.classesAdded("blubb");
		myFactory.indexChanged("egal");
		myFactory.registeringBegin("Schema XXX", "classname2");
		myFactory.wantCommitModification("testSchemaName");
		myFactory.addSubSchema("master", "slave");
		boolean res = myFactory.wantCommitModification("master");
		System.out.println(res);
		System.exit(0);
	}
	public void memoryLayoutChanged(String schema) {
		println("memoryLayoutChanged: " + schema);
		changeToCurrentClass("<memory layout changed>");
	}

	/** 
	  *   structure has changed, but is not incompatible
	  */
	public void minStructureChanged(String schema) {
		println("minStructureChanged: " + schema);
		changeToCurrentClass("<minor structure change>");
	}
	/**
	 * Always writes to standard out, and to VerbosePrinter at its default level, which the initial
	 * settings suppress.
	 */
	protected static void println(String s) {
		VerbosePrinter.get().println(s);
		System.out.println(s);
	}

	public void registeringBegin(String schemaName, String className) {
		println("registeringBegin: " + schemaName + ", " + className);

		// Set before the schema check; a new schema clears the collected changes but keeps this
		// class current.
		this.currentClassName = className;
		updateCurrentSchemaName(schemaName);
	}
	public void registeringFinished(String schemaName) {
		println("registeringFinished: " + schemaName);
	}

	public void report(OutputMessage msg) {
		VerbosePrinter.get().println(
			"CommitChangesRegistrationInteraction: reporting Message: " + msg);
		outputReporter.report(msg);
	}
	public void report(Exception msg) {
		VerbosePrinter.get().println(
			"CommitChangesRegistrationInteraction: report Exception: " + msg);
		outputReporter.report(msg);
	}
	public void report(String msg) {
		VerbosePrinter.get().println(
			"CommitChangesRegistrationInteraction: report String : " + msg);
		outputReporter.report(msg);
	}
	public void resultChangedOldVersion(String schema) {
		println("resultChangedOldVersion " + schema);
		changeToCurrentClass("<changed old version>");
	}
	public void resultError(String schema) {
		println("resultError " + schema);
		changeToCurrentClass("<error>");
	}
	public void resultNewMetaType(String schema) {
		println("resultNewMetaType " + schema);
		changeToCurrentClass("<new meta type>");
	}
	public void resultSameVersion(String schema) {
		println("resultSameVersion " + schema);
		changeToCurrentClass("<same version>");
	}
	
	/**
	 * Set the class that can produce new gui elements.
	 */
	public void setGuiFactory(GUIElementFactory newGuiFactory) {
		guiFactory = newGuiFactory;
	}
		
	public void structureChanged(String schema) {
		println("structureChanged: " + schema);
		changeToCurrentClass("<structure change>");
	}

	/**
	 * Changes the current schema name.
	 */
	private void updateCurrentSchemaName(String newSchemaName) {
		VerbosePrinter.get().println("+++++++++ current schema is: "
				+ newSchemaName);

		// The same name keeps accumulating: a second registeringBegin("S", "B") adds B next to A,
		// while registeringBegin("T", "C") starts an empty map.
		if (currentSchemaName == null
				|| !currentSchemaName.equals(newSchemaName)) {
			// if schema name has changed, collecting of changes starts afresh
			println("registering begins for schema: " + newSchemaName);
			class2Message = new HashMap();
			currentSchemaName = newSchemaName;
			currentSchemaMsg = null;
		}
	}

	public void updateDatabase(String localizedMC) {
		VerbosePrinter.get().println("Update database " + localizedMC, 1);
	}

	public boolean wantCommitModification(String schemaName) {
		println("wantCommitModification: " + schemaName);
		// Option order matters: the dialog returns the index of the chosen button, so 0 means
		// commit.
		Object[] options = { "commit", "abort" };

		String schemaMessage = getSchemaMessage();
		if (schemaMessage != null && !schemaMessage.equals("")) {
			SchemaChangesPanel pnl = new SchemaChangesPanel(schemaName,
					schemaMessage);
			int result = guiFactory.showOptionDialog(myParentGetter.getParent(),
					pnl, "Schema changes confirmation",
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[0]);

			System.gc();
			// Abort gives 1 and closing the dialog gives -1; both reject the changes.
			return (result == 0);
		}

		println("There were no changes to schema: " + schemaName
				+ ", automatic commit.");
		return true;
	}
	public boolean wantCreate() {
		VerbosePrinter.get().println("first want-create callback", 1);
		// Always tries updating the dictionary first rather than creating it.
		return false;
	}
	public boolean wantCreateAfterUpdateFails(
		String dictname,
		String msg) {
		VerbosePrinter.get().println("second want-create callback " + msg, 1);

		int result =
			guiFactory.showConfirmDialog(
				myParentGetter.getParent(),
				"FastObjects: Create new dictionary '" + dictname + "'?",
				"No dictionary update possible",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		System.gc();
		// YES_OPTION is 0; answering No or closing the dialog declines creation.
		return (result == 0);
	}
	public boolean wantUpdate() {
		VerbosePrinter.get().println("first want-update callback", 1);
		return true;
	}

	public boolean wantUpdateAfterCreateFails(String dictname, String msg) {
		// Never falls back to updating once creation has failed.
		return false;
	}
}
