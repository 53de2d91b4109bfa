package com.beltebex.liveconnect.core;

/**
 * Exception thrown when files could not be encoded.
 *
 */
public class FileEncodeException extends Exception {

	/**
	 * The default message names a file missing from the tmp directory as a likely cause.
	 */
	public FileEncodeException(){
		super ("Could not encode files.  A file may be missing from the tmp directory.");
	}
    /**
     * Creates a new instance of <code>FileEncodeException</code> with the given detail message.
     */
    public FileEncodeException(String message) {
        super(message);
    }
}
