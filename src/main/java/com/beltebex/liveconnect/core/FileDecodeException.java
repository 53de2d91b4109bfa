package com.beltebex.liveconnect.core;

/**
 * Exception thrown when files could not be decoded.
 *
 */
public class FileDecodeException extends Exception {

    /**
     * Creates a new instance of <code>FileDecodeException</code> with the given detail message.
     */
    public FileDecodeException(String message) {
        // The message becomes the exception detail unchanged.
        super(message);
    }
}
