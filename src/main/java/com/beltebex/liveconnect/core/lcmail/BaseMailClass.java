package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.core.Utility;

/**
 * Common base of the mail service classes: an id and a log prefix for the mail server's log.
 */
public abstract class BaseMailClass
{
	protected String sId;
	protected String sLogPrefix;

	public BaseMailClass()
	{
		sLogPrefix = this.getClass().getSimpleName();
	}

	/** Posts to the mail server's log, led by [sId] when the id is set. */
	protected void postLog(String sMsg, int iLogLevel)
	{
		if (Utility.notNullOrEmpty(sId))
		{
			sMsg = "[" + sId + "] " + sMsg;
		}
		EmailServer.postLog(sMsg, sLogPrefix, iLogLevel);
	}
}
