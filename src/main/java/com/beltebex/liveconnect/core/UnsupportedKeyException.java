package com.beltebex.liveconnect.core;

/**
 *  Thrown when an unsupported key is specified.
 */
public class UnsupportedKeyException extends Exception {
	/**
	 *  Constructor for the UnsupportedKeyException object
	 */
    public UnsupportedKeyException() { 
       // Default message used when no detail is given.
       super("An unsupported key was specified."); 
    }

	/**
	 *  Constructor for the UnsupportedKeyException object
	 *
	 * @param  message  the detail message
	 */
    public UnsupportedKeyException(String message) { 
       super(message); 
    }    
}
