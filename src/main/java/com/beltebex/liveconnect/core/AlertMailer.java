package com.beltebex.liveconnect.core;

import java.util.Properties;

/**
 * Sends alerts, either forced or at most once per throttle period for a message type.
 */
public interface AlertMailer
{
	public void setProperties(Properties propSystemProperties);
	public void sendAlert(String sSubject, String sMessageText, boolean boolForceSend);
	public void sendAlert(String sSubject, String sMessageText, String sMessageType, int iThrottleSeconds);
}
