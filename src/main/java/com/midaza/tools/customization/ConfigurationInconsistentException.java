package com.midaza.tools.customization;

/**
 *  Thrown when a requested customization has wrong or incomplete
 *  configuration, or there is a fault in the product installation.
 */
public class ConfigurationInconsistentException extends Exception {

	/**
	 *  Create exception with explaining text.
	 *  @param  message  A human readable text.
	 */
	public ConfigurationInconsistentException( String message ) {
		// The message is passed unchanged to Exception and comes back as is from getMessage.
		super( message );
	}
}
