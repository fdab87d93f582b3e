/*
 * Lazily created singleton that holds the two IDE message categories, one for registration errors
 * and one for enhancer errors. The private constructor builds both once, with the same
 * ImageProvider icon. Callers get the shared instance from get() and then ask it for the category
 * they report to.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.ide.MessageCategory;
import com.midaza.tools.misc.gui.ImageProvider;

public class RessourceProvider {
	private static RessourceProvider theInstance;
	private MessageCategory registrationCategory;
	MessageCategory enhancerCategory;

	private RessourceProvider() {
		registrationCategory = new MessageCategory("FastObjects - Registration",
			"FastObjects registration standard error",
			ImageProvider.getInstance().getIcon(37), "Registration errors");
		enhancerCategory = new MessageCategory("FastObjects - Enhancer",
			"FastObjects Enhancer standard error",
			ImageProvider.getInstance().getIcon(37), "Enhancer errors");
	}
	
	/**
	 * The instance and both categories are built on the first call, so ImageProvider must be able
	 * to supply its icon by then.
	 */
	public static RessourceProvider get() {
		if (theInstance == null) {
			theInstance = new RessourceProvider();
		}
		return theInstance;
	}
	
	public MessageCategory getEnhancerMessageCategory() {
		return enhancerCategory;
	}
	
	public MessageCategory getRegistrationMessageCategory() {
		return registrationCategory;
	}
}
