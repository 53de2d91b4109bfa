package com.beltebex.liveconnect.core.lcmail;

import java.io.PrintWriter;

import javax.mail.Message;

public interface MessageProcessor {

	/**
	 * Returns true when the message may be deleted after processing.
	 */
	public boolean messageReceived(Message mEmail);
	public void setExportWriter(PrintWriter pwExportWriter);
	/**
	 * All messages have been read/processed.  Do whatever finish operations are necessary.
	 *
	 */
	public void finishProcessing();
}
