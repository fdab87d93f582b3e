package com.midaza.tools.optionseditor.gui;

import javax.swing.DefaultComboBoxModel;

public class ClassesComboBoxModel extends DefaultComboBoxModel
{
	private static final String NONE_SELECTED_STRING = "<no class selected>";
	/*
	 * suppresses contents-changed notifications while the
	 * "none selected" item is being selected.
	 */
	private boolean surpressContentsChanged = false;

	/**
	 * Default constructor
	 * 
	 * @param elements list of elements
	 */
	ClassesComboBoxModel(String[] elements)
	{
		super(elements);
	}

	/**
	 * Null or an empty string stands for the "no class selected" entry. An item is added only when
	 * absent, so repeated calls never create duplicates.
	 */
	public void ensureIsOffered(String currentItem)
	{
		// add the none selected label
		if ((currentItem == null) || (currentItem.equals(""))) {
			currentItem = NONE_SELECTED_STRING;
		}
		{
			if (this.getIndexOf(currentItem) < 0) {
				this.addElement(currentItem);
			}
		}
	}

	/**
	 * Notifies listeners unless notifications are currently suppressed.
	 * 
	 * @param source
	 * @param index0
	 * @param index1
	 */
	public void fireContentsChanged(Object source, int index0, int index1)
	{
		if (surpressContentsChanged == false) {
			super.fireContentsChanged(source, index0, index1);
		}
	}

	public boolean isNoneSelected()
	{
		return NONE_SELECTED_STRING.equals(getSelectedItem());
	}
	
	public void setNoneSelected(boolean isNoneSelected)
	{
		// setSelectedItem reports a contents change, and the flag keeps that one from reaching
		// listeners. Passing false does nothing.
		if (isNoneSelected) {
			surpressContentsChanged = true;
			setSelectedItem(NONE_SELECTED_STRING);
			surpressContentsChanged = false;
		}
	}
	public void setOfferNoneSelected(boolean offerNoneSelected)
	{
		if (offerNoneSelected) {
			ensureIsOffered( NONE_SELECTED_STRING);
		}
	}

}
