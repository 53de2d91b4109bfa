package com.beltebex.liveconnect.core.lcmail;

/**
 * Application exception for occurences that should not be alerted on.
 */
public class LcMailNonAlertingException extends Exception {
	/**
	 * Constructor.
	 * @param message
	 */
	public LcMailNonAlertingException (String message) {
		super(message);
	}
	
	/**
	 * Constructor for encapsulating another exception.
	 * @param e
	 */
	public LcMailNonAlertingException(Exception e) {
		// The cause is kept, and the message becomes the cause's toString.
		super(e);
	}
}
