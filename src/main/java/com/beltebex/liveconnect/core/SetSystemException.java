/*
 * Checked exception signalling a setsys system name that failed validation.
 */
package com.beltebex.liveconnect.core;

public class SetSystemException extends Exception {

	public SetSystemException() {
		super("Invalid system requested via setsys.");
	}

	public SetSystemException( String msg ) {
		super( msg );
	}

}
