package com.midaza.rt.backend.navajo.fsp;

import com.midaza.rt.backend.navajo.NavajoException;

import java.io.IOException;

/**
 * Free Space Provider exception
 */
public class FSPException extends NavajoException {

	/**
	 * Constructs an FSP exception with detailed message.
	 * @param aMessage
	 */
	public FSPException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * Constructs an FSP exception with detailed message and an exception that
	 * caused this one.
	 * @param aMessage
	 * @param aException
	 */
	public FSPException(final String aMessage, final Exception aException) {
		super(aMessage, aException);
	}

	/**
	 * Converts IOException into FSPException or NavajoException
	 * @param ex IOException
	 */
	public static NavajoException from(final IOException ex) {
		// A NavajoException is already an IOException and is returned unchanged, keeping its own
		// message and type. Any other I/O failure is wrapped.
		if (ex instanceof NavajoException) {
			return (NavajoException) ex;
		}
		else {
			return new FSPException("unexpected I/O failure", ex);
		}
	}

}
