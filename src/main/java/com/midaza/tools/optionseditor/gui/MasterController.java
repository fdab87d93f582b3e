package com.midaza.tools.optionseditor.gui;

/** Aggregating interface, for all controllers that
 * control one command at a level above that of individual panels
 * (such as all panels for classes)
 */
public interface MasterController
	extends
		IndexesController,
		SchemataController,
		DatabasesController,
		MessageController {

}
