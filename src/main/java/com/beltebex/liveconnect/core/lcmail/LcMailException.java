package com.beltebex.liveconnect.core.lcmail;

/**
 * Application exceptions.
 */
public class LcMailException extends Exception {
	/**
	 * Constructor.
	 * @param message
	 */
	public LcMailException (String message) {
		super(message);
	}
	
	/**
	 * Constructor for encapsulating another exception.
	 * @param e
	 */
	public LcMailException(Exception e) {
		// Throwable sets the message to the cause's toString.
		super(e);
	}
}
