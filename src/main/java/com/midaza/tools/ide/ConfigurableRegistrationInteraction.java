/*
 * Lets each registration decision be fixed in advance instead of always asking. The
 * update-or-create choice comes from a boolean, and the commit, create-after-failed-update and
 * update-after-failed-create choices each take ASK, ALWAYS or NEVER. With ASK, a dialog from the
 * inherited guiFactory decides, with null as parent component. ALWAYS and NEVER answer at once and
 * log the decision at level 0, which VerbosePrinter prints at its initial current level. Schema
 * changes are still collected by the inherited callbacks.
 */
package com.midaza.tools.ide;

import com.midaza.tools.util.app.CompilationOutputReporter;

import javax.swing.JOptionPane;

public class ConfigurableRegistrationInteraction
	extends CommitChangesRegistrationInteraction {
	/**
	 * Mode values for the three int settings; the checks compare against ASK and ALWAYS only, so
	 * any other number, not just NEVER, acts as NEVER.
	 */
	public static int ASK = 0;
	public static int ALWAYS = 1;
	public static int NEVER = 2;
	/**
	 * Defaults: update first, and ask at every later decision.
	 */
	private boolean wantUpdate = true;
	private int createAfterUpdateFails = ASK;
	private int updateAfterCreateFails = ASK;
	private int commitModification = ASK;

	/**
	 * Uses the parent's trivial parent getter and keeps all defaults.
	 */
	public ConfigurableRegistrationInteraction(CompilationOutputReporter r) {
		super(r);
	}
	public ConfigurableRegistrationInteraction(
		CompilationOutputReporter r,
		boolean wantUpdate,
		int createAfterUpdateFails,
		int updateAfterCreateFails,
		int commitModification) {
		super(r);
		this.wantUpdate = wantUpdate;
		this.createAfterUpdateFails = createAfterUpdateFails;
		this.updateAfterCreateFails = updateAfterCreateFails;
		this.commitModification = commitModification;
	}

	public void setAskCommitModification(int onCommitModification) {
		this.commitModification = onCommitModification;
	}

	public void setAskUpdateAfterCreateFails(int onUpdateFails) {
		this.updateAfterCreateFails = onUpdateFails;
	}
	public void setCreateAfterUpdateFails(int onCreateFails) {
		this.createAfterUpdateFails = onCreateFails;
	}
	public void setWantUpdate(boolean b) {
		wantUpdate = b;
	}

	/**
	  * Commits, rejects or asks for commit, as configured.
	  */
	public boolean wantCommitModification(String schemaName) {
		println("wantCommitModification: " + schemaName);
		Object[] options = { "commit", "abort" };

		// With no collected changes the mode is ignored and the result is commit, as in the
		// parent.
		String schemaMessage = getSchemaMessage();
		if (schemaMessage != null && !schemaMessage.equals("")) {
			if (commitModification == ASK) {
				SchemaChangesPanel pnl =
					new SchemaChangesPanel(schemaName, schemaMessage);
				int result =
					guiFactory.showOptionDialog(
						null,
						pnl,
						"Schema changes confirmation",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);

				// Index 0 is "commit"; closing the dialog yields -1 and so rejects.
				return (result == 0);
			} else if (commitModification == ALWAYS) {
				VerbosePrinter.get().println(
					"automatically accepting changes to schema.",
					0);
				return true;
			} else {
				VerbosePrinter.get().println(
					"automatically rejecting changes to schema.",
					0);
				return false;
			}
		}

		println(
			"There were no changes to schema: "
				+ schemaName
				+ ", automatic commit.");
		return true;
	}
	public boolean wantCreate() {
		VerbosePrinter.get().println("first want-create callback", 1);
		// Create is wanted exactly when update is not, so the two first callbacks never both say
		// yes.
		return !wantUpdate;
	}
	public boolean wantCreateAfterUpdateFails(
		String dictname,
		String msg) {
		VerbosePrinter.get().println("second want-create callback " + msg, 1);
		if (createAfterUpdateFails == ASK) {
			int result =
				guiFactory.showConfirmDialog(
					null,
					"FastObjects: Create new dictionary '" + dictname + "'?",
					"No dictionary update possible",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// YES_OPTION is 0, so only a Yes answer creates.
			return (result == 0);
		} else if (createAfterUpdateFails == ALWAYS) {
			VerbosePrinter.get().println(
				"automatically creating schema after update failed.",
				0);
			return true;
		} else {
			VerbosePrinter.get().println(
				"automatically rejecting create schema after update failed.",
				0);
			return false;
		}
	}
	public boolean wantUpdate() {
		VerbosePrinter.get().println("first want-update callback", 1);
		return wantUpdate;
	}

	/**
	 * Unlike the parent, which never falls back, this can update an existing dictionary after
	 * creation failed.
	 */
	public boolean wantUpdateAfterCreateFails(String dictname, String msg) {
		VerbosePrinter.get().println("second want-update callback " + msg, 1);
		if (updateAfterCreateFails == ASK) {
			int result =
				guiFactory.showConfirmDialog(
					null,
					"FastObjects: Update existing dictionary '"
						+ dictname
						+ "'?",
					"No creation of new dictionary possible",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			return (result == 0);
		} else if (updateAfterCreateFails == ALWAYS) {
			VerbosePrinter.get().println(
				"automatically updating schema after create failed.",
				0);
			return true;
		} else {
			VerbosePrinter.get().println(
				"automatically rejecting update to schema after create failed.",
				0);
			return false;
		}
	}
}
