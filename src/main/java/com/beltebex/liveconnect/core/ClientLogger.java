package com.beltebex.liveconnect.core;

/**
 * Receives messages and errors, optionally tagged with a session id and a level.
 */
public interface ClientLogger
{
	public void log(String sMsg);
	public void log(String sMsg, String sSessionId);
	public void logError(String sMsg);
	public void logError(String sMsg, String sSessionId);
	public void log(String sMsg, String sSessionId, int iMsgLogLevel);
	public void reportException(Throwable ex);
}
