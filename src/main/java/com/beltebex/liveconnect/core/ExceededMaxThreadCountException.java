package com.beltebex.liveconnect.core;

/**
 * Exception thrown when the maximum thread count is exceeded.
 *
 */
public class ExceededMaxThreadCountException extends Exception {

    /**
     * The no-argument form supplies a fixed message about the thread limit.
     */
    public ExceededMaxThreadCountException(){
		super ("Maximum thread count was exceeded.");
	}

    /**
     * Creates a new instance of <code>ExceededMaxThreadCountException</code> with the given detail message.
     */
    public ExceededMaxThreadCountException(String message)
    {
        super(message);
    }
}
