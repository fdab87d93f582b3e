package com.midaza.tools.customization;

/**
 *  An error occurred during customization. The message should be readable by a
 *  human user. This is meant to be shown to the user.
 */
public class CustomizationException extends Exception {
	private Throwable reason;

	public CustomizationException( String msg ) {
		super( msg );
	}

	public CustomizationException( Throwable exc, String msg ) {
		// The cause is folded into the text, e.g. "Copy failed (Reason was: java.io.IOException:
		// x.)".
		super( msg + " (Reason was: " + exc + ".)" );
	}
}
