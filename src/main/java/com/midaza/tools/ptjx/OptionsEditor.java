/*
 * Tool job for the "-edit" switch whose usage text is the options-edit explanation, expanded with
 * no arguments.
 */
package com.midaza.tools.ptjx;

import com.midaza.tools.util.app.CompilationOutputReporter;

class OptionsEditor extends ToolkitToolJob {

	public OptionsEditor(ClassesCommandShell shell, CompilationOutputReporter report) {
		super(shell, report);
	}

	protected String SWITCH() { return "-edit"; }

	protected String usageMessage() {
		return MessageTemplate.PTJ_OPTEDIT_EXPLANATION.getExpandedMessage(null, null, null);
	}
}
