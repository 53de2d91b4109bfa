/*
 * Checked exception for DBC process failures, built from either a message text or a wrapped cause.
 */
package com.beltebex.liveconnect;

public class DBCProcessException extends Exception
{
    private static final long serialVersionUID = -127021277211253525L;

    public DBCProcessException (String strIMessage)
    {
        super(strIMessage);
    }

    /**
     * Keeps the given throwable as the cause; its detail message becomes that cause's toString().
     */
    public DBCProcessException (Throwable e)
    {
        super(e);
    }

}
