package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.ptj.configuration.IndexesManager;
import com.midaza.tools.util.classmodel.AbstractField;

/**
 * The controller for the open/save actions of individual option definitions.
 *
 */
public interface IndexesController extends IndexesManager {

	/**
	 * Add a new index to the current option definition.
	 */
	void addIndex();
	/**
	 * Add a new index to a class option definition.
	 */
	void addIndex(String className);
	/**
	 * @return true iff a new index can be added for the class
	 */
	boolean canAddIndex(String className);
	/**
	 * Configure the referenced index
     *
	 * @param index the index
	 */
	public void editIndex(IndexConfiguration index) ;
	/**
	 * Edits one member of an index, given both its configuration and the class-model field it
	 * refers to.
	 */
	void editIndexMember(IndexMemberConfiguration memberConfiguration, AbstractField field);
	/**
	 * Identifies the index by name, unlike editIndex, which takes the configuration; the meaning
	 * of the boolean result is left to implementations.
	 */
	boolean removeIndex(String name);
}
