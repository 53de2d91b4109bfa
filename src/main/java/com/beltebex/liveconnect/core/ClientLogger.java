package com.beltebex.liveconnect.core;

/**
 * Receives messages and errors, optionally tagged with a system name and a level.
 */
public interface ClientLogger
{
	public void log(String strErrorMessage);
	public void log(String systemName, String strErrorMessage);
	public void logError(String strErrorMessage);
	public void logError(String systemName, String strErrorMessage);
	public void log(String systemName, String strErrorMessage, int iLevel);
	public void reportException(Throwable ex);
}
