package com.midaza.tools.ide;

import java.awt.Component;

/**
 * Showing dialog boxes requires knowledge of a component to be their parent. This interface
 * provides it during compilations and registrations.
 */
public interface ParentGetter {
	
	/**
	 * May return null, and dialogs then use JOptionPane's default frame.
	 */
	public Component getParent();

}
