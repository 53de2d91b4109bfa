package com.beltebex.liveconnect;

import java.util.Date;

/**
 * This serves as a "mixin" class.
 * At this point it's very simple and just some well known utilities
 * that we don't want folks to have to reimplement.
 * As a Mixin class, it should not have any state.
 *
 */
public abstract class LCBaseClass 
{
	/** Utility method that posts a message to the SystemLog */
	protected void postLog(String sLogEntry, int iLogLevel)
	{
		sLogEntry = "[" + this.getClass().getSimpleName() + "] " + sLogEntry;
		SystemLog.getInstance().postMessage(sLogEntry, iLogLevel);
	}

	/** Logs an error message to std error and includes the stack trace */
	protected void postError(String sLogEntry, Throwable t)
	{
		sLogEntry = "[" + this.getClass().getSimpleName() + "] " + sLogEntry + ": ";
		if (t != null)
			sLogEntry += t.getMessage();
		System.err.println((new Date()).toString() + " " + sLogEntry);
		if (t != null)
			t.printStackTrace();
	}

}
