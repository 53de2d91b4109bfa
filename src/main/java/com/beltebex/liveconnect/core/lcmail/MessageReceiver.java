/*
 * Connects to an inbound mail account and hands each unseen message of a folder to a list of
 * registered processors. The constructor reads the account properties, builds JavaMail session
 * settings (OAuth2 for imap, port, timeout) and connects the store. Callers then add processors
 * and run processDefaultFolder or processFolder, which closes the folder and the store when it
 * ends; only the constructor connects the store. Encrypted S/MIME messages are decrypted and
 * signed ones copied before every processor sees them, and only a message that all processors
 * accept is marked seen and, if configured, deleted. After the messages, a CRM account may trigger
 * a touchpoint import over a local client and archive the import file under a dated name.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.core.Client;
import com.beltebex.liveconnect.core.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

import net.markenwerk.utils.mail.smime.SmimeKey;
import net.markenwerk.utils.mail.smime.SmimeState;
import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BaseMailClass {
	
	/**
	 * Account settings, read here for host, user and protocol and later by processFolder for
	 * delete, inbox file and CRM options.
	 */
	private Properties propInboundAccountSettings;
	/**
	 * S/MIME settings, passed to EmailRequest.getPrivateKey only when an encrypted message has to
	 * be decrypted.
	 */
	private Properties propSmimeSettings;
	
	private Session mailSession;
	private Store mailStore;
	/**
	 * Processors, called in insertion order for every unseen message; the list is created only
	 * after the store connects, so it exists on every receiver whose constructor returned.
	 */
	private ArrayList<MessageProcessor> alMessageProcessors;
	
	private String sMailHost;
	private String sMailUser;
	private String sPassword; // pwd or key
	private String sDefaultMailFolder;
	private String sProtocol;
	
	/**
	 * Request template; importTouchpoints replaces its filename field with the configured inbox
	 * file before sending it.
	 */
	private static String JSON_TP_IMPORT_REQEST = "{\"appId\":\"SALECRM\",\"lcRequestMetadata\":{\"internalSource\":\"jmail\"},\"filename\":\"CRMINBOX.TXT\",\"command\":\"importEmailToTouchpoints\"}";
	/**
	 * String.format puts the import file name in front of a dated suffix: a year starting with 2,
	 * a month first digit of 0 or 1, and a day first digit of 0 to 3.
	 */
	private static String FS_ARCHIVE_FILENAME = "%1$s.2[0-9][0-9][0-9][0-1][0-9][0-3][0-9]"; // <file>.yyyyMMdd
	/**
	 * Equals 86,400,000 ms; as a long it makes iDaysToKeep * ONE_DAY_MS a long product in
	 * rollArchives.
	 */
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
	
	
	//============================================================
	public MessageReceiver(Properties props, Properties propSmime) throws MessageReceiverCreationException {
		// Any failure below, such as a missing required property, a rejected protocol or a failed
		// connect, clears the session and store and is rethrown wrapped.
		try {
			this.propInboundAccountSettings = props;
			this.propSmimeSettings = propSmime;

			// inboundHost, uid and password must all be non-empty, so an OAuth account also needs
			// a password entry here.
			sMailHost = getRequiredProperty("inboundHost");
			sMailUser = getRequiredProperty("uid");
			sPassword = getRequiredProperty("password");
		
			sDefaultMailFolder = props.getProperty("mailFolder", "INBOX");
			sProtocol = propInboundAccountSettings.getProperty("inboundProtocol","pop3s");

			
			Properties propMailServer = new Properties();
			
			boolean requireAuthentication = Utility.isNullOrEmpty(sPassword);
				
			String sSetting = null;
			String sProtocolPropName = null;

			// OAUTH2 AUTHENTICATION--------------------------
			sSetting = propInboundAccountSettings.getProperty("oauthProvider");
			// OAuth2 is set up only when oauthProvider is set, and only with the exact protocol
			// name imap; "imaps" fails the equalsIgnoreCase check and aborts construction.
			if (!Utility.isNullOrEmpty(sSetting)) {
				if (!sProtocol.equalsIgnoreCase("imap")) {
					throw new MessageReceiverCreationException(
							(new Exception(
									"OUATH2 is only supported by imap for message retrieval. This account specifies: "
											+ sProtocol)));
				}

				String sOauthProvider = sSetting;

				// mail.imap.
				String sKey = "ssl.enable";
				// Each setting is read under both its dotted and its underscored key; the later
				// write to the same mail.imap key replaces the earlier one.
				propMailServer.setProperty("mail.imap." + sKey, EmailUtil.getPropertyValue(propInboundAccountSettings, sKey,"true"));
				sKey = "ssl_enable";
				propMailServer.setProperty("mail.imap." + "ssl.enable",EmailUtil.getPropertyValue(propInboundAccountSettings, sKey,"true"));
				sKey = "auth.mechanisms";
				propMailServer.setProperty("mail.imap." + sKey,EmailUtil.getPropertyValue(propInboundAccountSettings,
						sKey, "XOAUTH2"));
				sKey = "auth_mechanisms";
				propMailServer.setProperty("mail.imap." + "auth.mechanisms",EmailUtil.getPropertyValue(propInboundAccountSettings,
						sKey, "XOAUTH2"));
				sKey = "clientTenant";
				propMailServer.setProperty("mail.imap." + sKey,EmailUtil.getPropertyValue(propInboundAccountSettings, sKey,""));

				String sTokenExirationDate = propInboundAccountSettings.getProperty("tokenExpiration");
				// When the stored expiry has passed, the password is replaced by a new access
				// token, which the connect below then uses.
				if (EmailUtil.hasExpired(sTokenExirationDate)) {
					String sClientTenant = propInboundAccountSettings.getProperty("clientTenant","");
					String sClientId = propInboundAccountSettings.getProperty("clientId","");
					String sClientSecret = propInboundAccountSettings.getProperty("clientSecret","");
					String sRefreshToken = propInboundAccountSettings.getProperty("refreshToken","");
					sPassword = OAuthUtil.refreshInboundAccess(sOauthProvider, sMailUser, sClientTenant, sClientId,
							sClientSecret, sRefreshToken);
				}
			}
			// ----------------------------------------------------------
			
			sSetting = propInboundAccountSettings.getProperty("inboundPort");
			// default ports
			sProtocolPropName = "mail." + sProtocol + ".port";
			// An explicit inboundPort wins; otherwise protocols starting with pop get 995 and all
			// others 993, written as mail.<protocol>.port, e.g. mail.pop3s.port=995.
			if (!Utility.isNullOrEmpty(sSetting)) {
				propMailServer.setProperty(sProtocolPropName, sSetting);
			} else {
				String sPort = "993";
				if (sProtocol.toLowerCase().startsWith("pop")) {
					sPort = "995";
				}
				propMailServer.setProperty(sProtocolPropName, sPort);
			}

			// default timeout
			sSetting = propInboundAccountSettings.getProperty("inboundTimeout", "60000");
			// With the "60000" default this block is skipped only for an empty value; a
			// non-numeric value keeps 60000 and anything under 5000 is raised, e.g. "1000" becomes
			// mail.pop3s.timeout=5000.
			if (!Utility.isNullOrEmpty(sSetting)) {			
				long lTimeoutSetting = 60000;
				try {
					lTimeoutSetting = Long.parseLong(sSetting);
				}catch(NumberFormatException nfex) {}
				if (lTimeoutSetting < 5000) {
					lTimeoutSetting = 5000; // min reasonable timeout
				}
				sProtocolPropName = "mail." + sProtocol + ".timeout";
				propMailServer.setProperty(sProtocolPropName, "" + lTimeoutSetting);
			}
			

			if (requireAuthentication) {
				if (Utility.notNullOrEmpty(sMailUser) && Utility.notNullOrEmpty(sPassword)) {
					mailSession = Session.getInstance(propMailServer, new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(sMailUser, sMailUser);
						}
					});

				}else {
					postLog("Not retrieving from general shared mailbox:  No mail user and password provided.", 3);
				}
			} else {
				mailSession = Session.getInstance(propMailServer);
			}

			mailStore = mailSession.getStore(sProtocol);

			// Logs in with host, user and the possibly refreshed password; processFolder relies on
			// this open store.
			mailStore.connect(sMailHost, sMailUser, sPassword);

			alMessageProcessors = new ArrayList<MessageProcessor>();

		} catch (Exception e) {
			mailSession = null;
			mailStore = null;
			throw new MessageReceiverCreationException(e);
		}
	}

	/**
	 * Reads the property with an empty default and throws RequiredPropertyException naming it if
	 * the result is null or empty; the log line holds only the name, not the value.
	 */
	private String getRequiredProperty(String name) throws RequiredPropertyException {
		
		String retval = EmailUtil.getPropertyValue(propInboundAccountSettings, name,"");
		if (retval == null || retval.length() == 0) {
			throw new RequiredPropertyException(name);
		}
		postLog("getRequiredProperty: "+name, 7);
		return retval;
	}

	public void addProcessor(MessageProcessor mp) {
		alMessageProcessors.add(mp);
	}

	public void removeProcessor(MessageProcessor mp) {
		alMessageProcessors.remove(mp);
	}

	/**
	 * Processes the folder named by mailFolder, or INBOX when it is not set.
	 */
	public void processDefaultFolder() throws MessagingException {
		processFolder(sDefaultMailFolder);
	}

	/**
	 * Opens the folder read-write, handles its unseen messages, runs finishProcessing on every
	 * processor, may start the CRM import, and in every case closes the folder with expunge and
	 * then the store.
	 */
	public void processFolder(String strFolderName) throws MessagingException {

		boolean bDeleteMessage = true;
		// Any value other than "false", in any case, keeps deletion on.
		String sDeleteMessages = propInboundAccountSettings.getProperty("deleteMessages", "true");
		if (sDeleteMessages.equalsIgnoreCase("false")) {
			bDeleteMessage = false;
		}

		Folder folder = null;
		try {
			folder = mailStore.getFolder(strFolderName);
			// READ_WRITE is needed so the SEEN and DELETED flags below can be set.
			folder.open(Folder.READ_WRITE);

			// this is important
			try {
				Class.forName("javax.mail.Message");
			} catch (ClassNotFoundException cnfex) {
				EmailUtil.logException(cnfex);
			}

			// A plain Message[], so that a decrypted message can take the place of its original.
			Message message[] = java.util.Arrays.asList(folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))).toArray(new Message[0]);
			int n = message.length;
			for (int i = 0; i < n; i++) {
				// The search already returns only unseen messages; this reads the flag again for
				// each message.
				if (!message[i].isSet(Flags.Flag.SEEN)) {

					// Cleared by a failed decrypt or by any processor returning false; such a
					// message keeps its flags and is read again on the next run.
					boolean bOKToDelete = true;

					// msg keeps the message from the folder even when message[i] is replaced
					// below, so the flags are set on the folder message.
					MimeMessage msg = (MimeMessage) message[i];

					postLog("=========================", 7);
					postLog("RECEIVING: Message " + msg.getSubject() + ": Content Type: " + msg.getContentType(),
							7);

					SmimeState smimeMessageStatus = SmimeUtil.getStatus(msg);

					postLog("S/MIME Status is:" + smimeMessageStatus.toString(), 7);
					if (smimeMessageStatus == SmimeState.ENCRYPTED) {
						postLog("Received an encrypted message.", 4);
						try {
							postLog("S/MIME: Getting key for '" + sMailUser + "'", 7);
							SmimeKey privateKey = EmailRequest.getPrivateKey(sMailUser, propSmimeSettings);
							postLog("S/MIME: Is key null? " + (privateKey == null), 7);
							// A missing key is raised as an exception so the catch below keeps the
							// original message on the server.
							if (privateKey == null) {
								throw new Exception("Couldn't find key for email address: " + sMailUser);
							}
							MimeMessage decryptedMsg = SmimeUtil.decrypt(mailSession, msg, privateKey);
							// Processors get the decrypted message in place of the encrypted one.
							message[i] = decryptedMsg;
						} catch (Exception mhe) {
							bOKToDelete = false;
							String sErrorMsg = "*Failed to decrypt inbound message for " + sMailUser + " The original message will not be deleted from the mail server.";
							EmailUtil.logException(
									sErrorMsg + ": " + mhe.toString(), this.sLogPrefix, mhe);
						}
					} else if (smimeMessageStatus == SmimeState.SIGNED) {
						// A copy: the signature of the message as read from the folder does not verify.
						message[i] = new MimeMessage(msg);
						postLog("Signed Message found during import - Signature is valid: "
								+ SmimeUtil.checkSignature((MimeMessage) message[i]), 4);
					}

					// Every processor sees the message even after an earlier one refused it; one
					// false is enough to skip the marking below.
					Iterator<MessageProcessor> iter = alMessageProcessors.iterator();
					while (iter.hasNext()) {
						postLog("Processing a message...", 10);
						MessageProcessor mproc = iter.next();
						if (!mproc.messageReceived(message[i])) {
							bOKToDelete = false;
						}
					}

					// if all message processors returned true then the message can be destroyed (if
					// configured to do so)
					if (bOKToDelete) {
						// must set this to mark as read or it seems to stay unread and will be
						// downloaded
						// again by the next run.
						msg.setFlag(Flags.Flag.SEEN, true);
						// DELETED only marks the message; the folder close in the finally block
						// removes it.
						if (bDeleteMessage) {
							msg.setFlag(Flags.Flag.DELETED, true);
						}
					}
				} else {
					postLog("Skipping message that has already been seen.", 7);
				}
			}

			// let every message processor finish its work
			Iterator<MessageProcessor> iter = alMessageProcessors.iterator();
			while (iter.hasNext()) {
				MessageProcessor mproc = iter.next();
				// Runs once per folder run, after the last message, even when no message was
				// found.
				mproc.finishProcessing();
			}

			// import the CRM inbox file into LiveConnect touchpoints
			String sImportFile = propInboundAccountSettings.getProperty("inboxFile", "");
			sImportFile = Utility.apply$DIR(sImportFile);
			Boolean isCRMInbox = Utility.getBooleanProperty(propInboundAccountSettings, "isCRM", false);
			postLog(" isCRM=" + isCRMInbox + " Import File: " + sImportFile, 4);
			// The import runs only if the search found at least one unseen message (accepted or
			// not), inboxFile is set and isCRM is true; it runs before the folder and store are
			// closed.
			if ((message.length > 0) && (Utility.notNullOrEmpty(sImportFile)) && (isCRMInbox)) {
				postLog("This is a CRM inbox.", 4);

				int iCRMImportDaysToKeep = 5;
				String sCRMImportDaysToKeep = propInboundAccountSettings.getProperty("CRMInboxDaysToKeep", "5");
				try {
					// A non-numeric value keeps the default of 5 days.
					iCRMImportDaysToKeep = Integer.parseInt(sCRMImportDaysToKeep);
				} catch (NumberFormatException nfex) {
				}

				try {
					// Import failures are logged at level 1 and not rethrown, so the folder run
					// still completes.
					importTouchpoints(sImportFile, LiveConnect.getPort(), iCRMImportDaysToKeep);
				} catch (Exception ex) {
					postLog("Exception attempting to import Touchpoints. " + ex.getMessage(), 1);
				}
			}
		} finally {
			// in case of exception apply changes, but then throw the exception back up
			if (folder != null) {
				try {
					// close(true) expunges messages flagged DELETED; it also runs when processing
					// threw, so flags already set still take effect.
					folder.close(true);
				} catch (MessagingException e) {
					postLog("Unable to close folder, deleted items may not have been purged " + e.getMessage(),
							1);
				}
			}

			if (mailStore != null) {
				try {
					mailStore.close();
				} catch (MessagingException e) {
					postLog("Unable to close message store: " + e.getMessage(), 1);
				}
			}
		}

	}

	/**
	 * Sends the import command to the LiveConnect server on localhost at the given port; on a
	 * "pass" response it copies the import file to a dated archive in the work path, deletes the
	 * original and prunes old archives.
	 */
	private void importTouchpoints(String sImportFile, int iLiveConnectPort, int iCRMImportDaysToKeep)
			throws IOException, JSONException {
		postLog("Importing touchpoints...", 4);
		// Session id is LCMAILSERVER followed by the current millisecond time without its first
		// four digits.
		String sLCSessionId = "LCMAILSERVER" + ("" + (new Date().getTime())).substring(4);
		Client lcClient = new Client("localhost", iLiveConnectPort, sLCSessionId);
		JSONObject jsonRequest = new JSONObject(JSON_TP_IMPORT_REQEST);
		jsonRequest.put("filename", sImportFile);
		JSONObject jsonResponse = lcClient.processRequest(jsonRequest, true);
		// getString throws JSONException when the response has no "response" key, and that
		// exception reaches the caller.
		String sResponseValue = jsonResponse.getString("response");
		if (sResponseValue.equalsIgnoreCase("pass")) {
			postLog("TP Import Successful!", 4);

			// archive the import file under a dated name, then remove it
			String sImportFullPath = LiveConnect.getDBCWorkPath() + sImportFile;
			SimpleDateFormat sdfYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
			// The archive name is the import path plus today's yyyyMMdd, so several imports on one
			// day go to the same archive.
			File fInboxArchive = new File(sImportFullPath + "." + sdfYYYMMDD.format(new Date()));
			// Checked before the copy, so pruning runs only on the first successful import of a
			// day.
			boolean bRollArchives = !fInboxArchive.exists();
			File fImportFile = new File(sImportFullPath);
			EmailUtil.copyFile(fImportFile, fInboxArchive, true);
			fImportFile.delete();
			if (bRollArchives) {
				rollArchives(sImportFile, iCRMImportDaysToKeep);
			}

		} else {
			postLog(jsonResponse.toString(), 1);
		}
	}

	/**
	 * Deletes files in the work directory whose names match the archive pattern and whose last
	 * change is older than iDaysToKeep days; with 5 days the cut-off is now minus 432,000,000 ms.
	 */
	private void rollArchives(String sMainFileName, int iDaysToKeep) {
		long lMaxAge = (new Date().getTime()) - (iDaysToKeep * ONE_DAY_MS);
		File fWrkDir = null;
		String sArchiveFilePattern = String.format(FS_ARCHIVE_FILENAME, sMainFileName);
		postLog("rollArchive: Looking for " + sArchiveFilePattern, 7);
		FilenameFilter fnfArchiveFiles = new DynamicFilenameFilter(sArchiveFilePattern);
		File[] archiveFileArray;
		fWrkDir = new File(LiveConnect.getDBCWorkPath());
		archiveFileArray = fWrkDir.listFiles(fnfArchiveFiles);
		for (File f : archiveFileArray) {
			if (f.isFile() && f.lastModified() < lMaxAge) {
				postLog("Rolling Archives - Deleting " + f.getAbsoluteFile(), 4);
				f.delete();
			}
		}
	}

}
