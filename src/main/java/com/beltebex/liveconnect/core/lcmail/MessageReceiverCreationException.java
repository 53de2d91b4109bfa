/*
 * Checked exception thrown by the MessageReceiver constructor, wrapping whatever failed while
 * reading settings or connecting.
 */
package com.beltebex.liveconnect.core.lcmail;

public class MessageReceiverCreationException extends Exception {

	private static final long serialVersionUID = 3345029272450839793L;

	public MessageReceiverCreationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageReceiverCreationException(Throwable cause) {
		super(cause);
	}

}
