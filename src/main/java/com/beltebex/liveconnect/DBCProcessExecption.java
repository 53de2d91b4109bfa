package com.beltebex.liveconnect;

/**
 * Describes an exception that is thrown by DBC.
 *
 */
public class DBCProcessExecption extends Exception {

	/**
	 * Exception is Serializable, so changing this breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -127021277211253525L;

    /**
     * This creates class with a specific error message.
     * @param strIMessage String that describes the specific error
     */
	public DBCProcessExecption(final String strIMessage) {
        // getMessage() returns this text.
        super(strIMessage);
    }
}
