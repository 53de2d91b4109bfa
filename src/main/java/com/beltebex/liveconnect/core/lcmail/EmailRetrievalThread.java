/*
 * Runs one pass of inbound mail retrieval across every account listed in the inbound account
 * settings, and records its progress in a status field that callers can poll. The constructor
 * checks the settings and sets INITIALIZED or ERROR. run() first builds one MessageReceiver per
 * account, each with an export processor that has an attachment processor beneath it, and only
 * then asks each receiver to process its default folder. A failure to set up one account is
 * logged, alerted and appended to the status message while the other accounts continue, but any
 * failure during folder processing ends the run with ERROR.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.core.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class EmailRetrievalThread extends BaseMailClass implements Runnable {
	
	/**
	 * Static counter shared by every instance: each construction takes the current value for its
	 * id and then increments it, so ids run EMRT_0, EMRT_1 and so on.
	 */
	private static int iIdCount = 0;

	/**
	 * The constructor moves the status from INITIALIZING to INITIALIZED or ERROR, and run() sets
	 * RETRIEVING and then COMPLETED or ERROR.
	 */
	public enum RetrievalRunStatus {
		INITIALIZING,
		INITIALIZED,
		RETRIEVING,
		COMPLETED,
		NO_INBOUND_ACCOUNTS,
		ERROR
	}
	
	private RetrievalRunStatus rsStatus = RetrievalRunStatus.INITIALIZING;
	private String sStatusMessage = "";
	/**
	 * Holds the construction time until run() resets it to the moment retrieval starts.
	 */
	private long lRetrievalStartTime = new Date().getTime();


	private Properties propMailSettings;
	private Properties propInboundAccountSettings;
	private Properties propSmimeSettings;
	
	
	public EmailRetrievalThread(Properties propMailSettingsIn, Properties propInboundAccountSettingsIn, Properties propSmimeIn) {
		
		// Both null checks always run, so the message gains one sentence for each missing settings
		// object, and the finally block publishes whatever status was reached even if something
		// throws.
		RetrievalRunStatus rsFinalStatus = RetrievalRunStatus.INITIALIZED;
		try {
			this.sId = "EMRT_" + EmailRetrievalThread.iIdCount++;
			
			if(propMailSettingsIn == null) {
				rsFinalStatus = RetrievalRunStatus.ERROR;
				this.sStatusMessage = this.sStatusMessage + "Mail settings do not exist. ";
			}
			if(propInboundAccountSettingsIn == null) {
				rsFinalStatus = RetrievalRunStatus.ERROR;
				this.sStatusMessage = this.sStatusMessage + "Inbound account settings do not exist. ";
			}
			
			// A null S/MIME argument becomes an empty Properties, so every MessageReceiver gets a
			// non-null object.
			if(propSmimeIn == null) {
				propSmimeSettings = new Properties();
			}
			else {
				propSmimeSettings = propSmimeIn;
			}
			
			propMailSettings = propMailSettingsIn;
			propInboundAccountSettings = propInboundAccountSettingsIn;
		}
		finally {
			setStatus(rsFinalStatus);
		}
	}
	
	
	/**
	 * Needs the constructor to have received non-null mail and inbound settings, because both are
	 * read here without checks.
	 */
	public void run() {
		RetrievalRunStatus currentStatus = RetrievalRunStatus.RETRIEVING;
		setStatus(currentStatus);
		lRetrievalStartTime = (new Date()).getTime();
		
		// The folder name defaults to INBOX and appears only in the error message below.
		String sMailFolder = propMailSettings.getProperty("MailBox");
		if(sMailFolder == null) {
			sMailFolder = "INBOX";
		}

		ArrayList<MessageReceiver> alMessageReceivers = new ArrayList<MessageReceiver>();
		Enumeration<?> keys = propInboundAccountSettings.propertyNames();
		ArrayList<String> alEmailAccounts = new ArrayList<String>();
		
		// Accounts are identified by their "<account>.uid" keys
		while(keys.hasMoreElements()) {
			String k = (String)keys.nextElement();
			// A key such as "acct1.uid" yields the account "acct1", because the last 4 characters
			// are removed.
			if(k.endsWith(".uid")) {
				alEmailAccounts.add(k.substring(0, k.length() - 4));
				postLog("Email address: " + k.substring(0, k.length() - 4), 4);
			}
		}
		
		Iterator<String> iterEmailAccounts = alEmailAccounts.iterator();
		String emailAccount;
		MessageReceiver mrIndividual = null;
		String sAccountBeingProcessed = "";
		while(iterEmailAccounts.hasNext()) {
			emailAccount = iterEmailAccounts.next();
			sAccountBeingProcessed = emailAccount;
			Properties propIndivEmail = EmailUtil.getAccountSettings(emailAccount, propInboundAccountSettings);
			mrIndividual = null;
			try {
				mrIndividual = new MessageReceiver(propIndivEmail, propSmimeSettings);
				alMessageReceivers.add(mrIndividual);
				// Missing inboxFile or attachmentPath values are passed as empty strings.
				ExportMessageProcessor empIndivual = new ExportMessageProcessor(Utility.apply$DIR(propIndivEmail.getProperty("inboxFile", "")));
				ExportAttachmentProcessor eapIndividual = new ExportAttachmentProcessor(propIndivEmail.getProperty("uid", ""), 
																			 Utility.apply$DIR(propIndivEmail.getProperty("attachmentPath", "")));
				// The attachment processor is chained under the message processor, and the message
				// processor is the only processor this code gives the receiver.
				empIndivual.addSubordinateProcessor(eapIndividual);
				mrIndividual.addProcessor(empIndivual);
			} 
			catch (MessageReceiverCreationException e) {
				// A receiver is added to the list only after its constructor succeeds, so a failed
				// account is left out of the processing phase.
				mrIndividual = null;
				if(emailAccount == null) {
					emailAccount = "null";
				}
				String sMsg = " * Could not process inbound account:  " + emailAccount + ": " + e.getMessage();
				appendStatusMessage(sMsg);
				EmailUtil.logException(sMsg, sLogPrefix, e);
				Utility.sendAlert(sMsg, e, "", EmailServer.MAIL_SERVER_APP_ID);
			}
		}
		try {
			// Receivers are processed in account order, and the first exception skips all the
			// receivers after it.
			Iterator<MessageReceiver> iterRetrievers = alMessageReceivers.iterator();
			MessageReceiver mr;
			while(iterRetrievers.hasNext()) {
				mr = iterRetrievers.next();
				mr.processDefaultFolder();
			}
			currentStatus = RetrievalRunStatus.COMPLETED;
		}
		catch(Exception e) {
			// The account named here is the last one from the setup loop, not necessarily the one
			// whose folder failed.
			String sMsg = "Inbound: Cannot Process folder: " + sMailFolder + " for: " + sAccountBeingProcessed;
			appendStatusMessage(sMsg);
			EmailUtil.logException(sMsg, sLogPrefix, e);
			Utility.sendAlert(sMsg, e, "", EmailServer.MAIL_SERVER_APP_ID);
			currentStatus = RetrievalRunStatus.ERROR;
		}
		setStatus(currentStatus);
		postLog("Completed run with status: " + currentStatus + " : " + getStatusMessage(), 4);
	}

	
	
	public RetrievalRunStatus getStatus() {
		return rsStatus;
	}
	
	public void setStatus(RetrievalRunStatus rsStatus) {
		this.rsStatus = rsStatus;
	}
	
	public long getRetrievalStartTime() {
		return lRetrievalStartTime;
	}
	
	public String getStatusMessage() {
		return sStatusMessage;
	}
	
	
	/**
	 * Puts a space before each appended message, so messages remain separated after the
	 * constructor's text.
	 */
	private void appendStatusMessage(String sAdditionalMsg) {
		this.sStatusMessage = sStatusMessage + " " + sAdditionalMsg;
	}
	
}
