package com.beltebex.liveconnect.core;

import java.util.Properties;

/**
 * Sends alerts either as plain or HTML text, or tagged with a system name and log level.
 */
public interface AlertMailer
{
	public void setProperties(Properties propSystemProperties);
	public void sendAlert(String sSubject, String sMessageText, boolean boolHTMLMessage);
	public void sendAlert(String sSubject, String sMessageText, String sSystemName, int iLogLevel);
}
