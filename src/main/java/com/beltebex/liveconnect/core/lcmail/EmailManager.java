/*
 * Accepts outbound email requests, answers each with a JSON PASS/WARNING/FAIL response, and places
 * valid ones in a per-host EmailRequestQueue while sizing a per-host EmailThreadPool of
 * EmailThread workers that drain that queue. Inbound retrieval runs through one cached
 * EmailRetrievalThread, which is replaced once it has finished, failed, found no accounts, or been
 * retrieving for more than five minutes. Settings come from several property files whose paths are
 * read from LiveConnect config with ~PORT~ replaced by the LiveConnect port. Each settings set is
 * cached and reloaded at most once a minute. The single instance comes from getInstance, and its
 * constructor replays persisted requests through submit.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;

public class EmailManager extends BaseMailClass
{
	/**
	 * JSON keys shared by the responses of submit and retrieveMail.
	 */
	private static final String RESPONSE_KEY = "response";
	private static final String RESPONSE_MESSAGE_KEY = "responseMessage";
	private static final String RESPONSE_FOR_KEY = "responseFor";

	/**
	 * Values of the response key: submit uses PASS, WARNING and FAIL, while retrieveMail also uses
	 * ERROR when it catches an exception.
	 */
	private static final String RESPONSE_PASS = "PASS";
	private static final String RESPONSE_FAIL = "FAIL";
	private static final String RESPONSE_WARNING = "WARNING";
	private static final String RESPONSE_ERROR = "ERROR";

	private static final String RESPONSE_MESSAGE_INTRO_FAIL = "Your email submission failed for the following reason(s): ";
	private static final String RESPONSE_MESSAGE_INTRO_WARNING = "Your email was submitted with the following potential issue(s): ";
	private static final String RESPONSE_MESSAGE_PASS = "Your email was successfully submitted.";

	/**
	 * Parsed into a new JSONObject on every retrieveMail call, so each response starts as PASS
	 * with this message.
	 */
	private static final String JSON_RETRIEVE_RESPONSE_PASS = "{\"response\":\"PASS\", \"responseMessage\":\"Email retrieval has started.\"}";

	private static final String SMIME_CFG_FILENAME = "smime.cfg";

	/**
	 * The ~PORT~ token is replaced by applyPortValue, so port 8080 gives
	 * /ppro/var/liveconnect/8080/lcmail.cfg.
	 */
	private static final String DEFAULT_EMAIL_CFG_PATH = "/ppro/var/liveconnect/~PORT~/lcmail.cfg";
	private static final String DEFAULT_EMAIL_OVERRIDE_CFG_PATH = "/ppro/etc/lcmail.cfg";
	private static final String DEFAULT_EMAIL_ACCT_CFG_PATH = "/ppro/etc/lcmail-accounts.cfg";
	private static final String DEFAULT_EMAIL_INBOUND_ACCT_CFG_PATH = "/ppro/etc/lcmail-accounts-inbound.cfg";
	private static final String DEFAULT_EMAIL_PPRO_ACCT_CFG_PATH = "/ppro/var/liveconnect/~PORT~/lcmail-accounts-ppro.cfg";
	static final String DEFAULT_SMIME_PATH = "/ppro/etc/smime/";
	/**
	 * Used by submit when a host reports 0 as its maximum connections.
	 */
	static final int DEFAULT_MAX_THREAD_COUNT = 10;
	/**
	 * getRetrievalThread replaces a thread that is still RETRIEVING after more than this many
	 * whole seconds.
	 */
	private static final long RETRIEVAL_TIMOUT_SECONDS = 300;  // 5 minutes.

	/**
	 * Cache lifetime of each settings Properties object below.
	 */
	private static final long ONE_MINUTE_MS = 1000 * 60;

	private static EmailManager instance;

	private EmailRequestQueue emQueueByHostId = new EmailRequestQueue();
	private EmailThreadPool emThreadPool = new EmailThreadPool();
	private EmailRetrievalThread emRetrievalThread;
	/**
	 * These paths are static but are only assigned in the constructor, so the static path getters
	 * return null until getInstance has run once.
	 */
	private static String sAccountSettingsPath;
	private static String sInboundAccountSettingsPath;
	private static String sAccountPProSettingsPath;
	private String sLcMailSettingsPath;
	private String sSmimePath;
	private String sLcMailOverrideSettingsPath;

	/**
	 * Last load time of each settings file in epoch milliseconds; setting one to 0 forces a reload
	 * on the next getter call.
	 */
	private volatile long lLastMailSettingsLoadedStamp;
	private volatile long lLastAccountsLoadedStamp;
	private volatile long lLastSmimeSettingsLoadedStamp;
	private volatile long lLastInboundAccountsLoadedStamp;

	/**
	 * Cached settings, replaced with a newly loaded object on each reload and handed out to
	 * callers by the getters.
	 */
	private Properties propLcmailSettings;
	private Properties propAccountSettings;
	private Properties propSmimeSettings;
	private Properties propInboundAccountSettings;

	private EmailManager()
	{
		String sLCPort = "" + LiveConnect.getPort();

		sLcMailSettingsPath = applyPortValue(
				LiveConnect.getConfigSetting("lcmail.settings", DEFAULT_EMAIL_CFG_PATH),
				sLCPort);

		sLcMailOverrideSettingsPath = applyPortValue(
				LiveConnect.getConfigSetting("lcmail.overrideSettings", DEFAULT_EMAIL_OVERRIDE_CFG_PATH),
				sLCPort);

		sAccountSettingsPath = applyPortValue(
				LiveConnect.getConfigSetting("lcmail.accounts", DEFAULT_EMAIL_ACCT_CFG_PATH),
				sLCPort);

		sInboundAccountSettingsPath = applyPortValue(
				LiveConnect.getConfigSetting("lcmail.accountsInbound", DEFAULT_EMAIL_INBOUND_ACCT_CFG_PATH),
				sLCPort);

		sAccountPProSettingsPath = applyPortValue(
				LiveConnect.getConfigSetting("lcmail.accountsPpro", DEFAULT_EMAIL_PPRO_ACCT_CFG_PATH),
				sLCPort);

		// fixPath is applied to the configured S/MIME directory before the port is substituted,
		// and SMIME_CFG_FILENAME is later appended directly to the result.
		sSmimePath = applyPortValue(
						Utility.fixPath(LiveConnect.getConfigSetting("lcmail.smimePath", DEFAULT_SMIME_PATH)),
						sLCPort);

		postLog("sLcMailSettingsPath: " + sLcMailSettingsPath, 4);
		postLog("sLcMailOverrideSettingsPath: " + sLcMailOverrideSettingsPath, 4);

		postLog("sAccountSettingsPath: " + sAccountSettingsPath, 4);
		postLog("sAccountPProSettingsPath: " + sAccountPProSettingsPath, 4);

		postLog("propLcmailSettings: " + sLcMailSettingsPath, 4);
		postLog("SMIME Path: " + sSmimePath, 4);

		postLog("sInboundAccountSettingsPath:: " + sInboundAccountSettingsPath, 4);

		// Requests persisted by an earlier run go back through submit, so they are validated
		// again, get threads if needed and are queued again.
		ArrayList<EmailRequest> alRecoveredRequests = emQueueByHostId.recoverFromPresistentStorage();
		postLog("Recovered " + alRecoveredRequests.size() + " cached Email Requests at startup.", 1);

		for(EmailRequest emr : alRecoveredRequests)
		{
			submit(emr);
		}
	}

	/**
	 * The first call also performs the request replay done in the constructor, while holding the
	 * class lock.
	 */
	public static synchronized EmailManager getInstance()
	{
		if(instance == null)
		{
			instance = new EmailManager();
		}

		return instance;
	}

	/**
	 * Builds the request from the cached settings, which may be up to a minute old.
	 */
	public JSONObject submit(Request crRequest)
	{
		EmailRequest emRequest = new EmailRequest(
														crRequest,
														getAccountSettings(),
														getMailSettings(),
														getSmimeSettings());

		return submit(emRequest);
	}

	/**
	 * The response starts as PASS and is only downgraded. Invalid requests are reported but never
	 * queued, while warnings are still queued. An exception while queuing is logged and fails the
	 * response.
	 */
	public JSONObject submit(EmailRequest emRequest)
	{
		JSONObject jsonResponse = new JSONObject();

		jsonResponse.put(RESPONSE_KEY, RESPONSE_PASS);
		jsonResponse.put(RESPONSE_MESSAGE_KEY, RESPONSE_MESSAGE_PASS);

		String sProblemDetails = emRequest.getProblemDetails();

		if(!emRequest.isValid())
		{
			jsonResponse.put(RESPONSE_KEY, RESPONSE_FAIL);
			jsonResponse.put(RESPONSE_MESSAGE_KEY, RESPONSE_MESSAGE_INTRO_FAIL + sProblemDetails);
		}
		else if(emRequest.isWarning())
		{
			jsonResponse.put(RESPONSE_KEY, RESPONSE_WARNING);
			jsonResponse.put(RESPONSE_MESSAGE_KEY, RESPONSE_MESSAGE_INTRO_WARNING + sProblemDetails);
		}

		if(emRequest.isValid())
		{
			try
			{
				String sRequestedHostId = emRequest.getHostId();

				// A value of 0 is treated as unset and falls back to 10.
				int iMaxConnections = emRequest.getHostMaxConnections();

				if(iMaxConnections == 0)
				{
					iMaxConnections = DEFAULT_MAX_THREAD_COUNT;
				}

				postLog("[submit] iMaxConnections: " + iMaxConnections, 7);

				emThreadPool.setMaxConnections(sRequestedHostId, iMaxConnections);

				int iRunningThreadsForHost = emThreadPool.size(sRequestedHostId);
				int iBacklog = emQueueByHostId.size(sRequestedHostId);

				postLog("[submit] iRunningThreadsForHost: " + iRunningThreadsForHost, 7);
				postLog("[submit] iBacklog: " + iBacklog, 7);

				// If the host's limit has dropped below its running count, the excess is removed;
				// for example 12 running with a limit of 8 removes 4, and no thread is added on
				// this call.
				if(iRunningThreadsForHost > iMaxConnections)
				{
					// Reduce thread count.
					int iExcessThreadCount = iRunningThreadsForHost - iMaxConnections;
					emThreadPool.remove(sRequestedHostId, iExcessThreadCount);
				}
				else if((iRunningThreadsForHost == 0 || iBacklog > iRunningThreadsForHost) &&
				        iRunningThreadsForHost < iMaxConnections)
				{
					postLog("[submit] Creating thread for: " + sRequestedHostId, 7);

					// The worker receives this request's send properties and idle limit and shares
					// the same queue object, from which it takes work by host id.
					EmailThread emt = new EmailThread(sRequestedHostId,
					                                  emRequest.getSendProperties(),
					                                  emQueueByHostId,
					                                  emRequest.getHostThreadMaxIdleSeconds());

					emThreadPool.add(emt);

					Thread t = new Thread(emt);
					t.start();

					postLog("[submit] Added thread to pool for: " + sRequestedHostId, 7);
				}

				// The request is queued after the thread decision, so the backlog counted above
				// excludes it; with backlog 2 and 2 running, no thread is added even though 3
				// requests then wait.
				emQueueByHostId.add(emRequest);

				postLog("[submit] Added emRequest to queue: " + emRequest, 7);
			}
			catch (Exception e)
			{
				EmailUtil.logException("Exception while queuing email for " + emRequest.getHostId(),
				                                        sLogPrefix, e);
				jsonResponse.put(RESPONSE_KEY, RESPONSE_FAIL);
				jsonResponse.put(RESPONSE_MESSAGE_KEY, RESPONSE_MESSAGE_INTRO_FAIL + e.getMessage());
			}
		}

		return jsonResponse;
	}

	/**
	 * Both this method and getRetrievalThread lock the instance, so only one caller at a time
	 * checks the status and starts the retrieval thread.
	 */
	public synchronized JSONObject retrieveMail(Request crRequest)
	{
		JSONObject jsonResponse = new JSONObject(JSON_RETRIEVE_RESPONSE_PASS);

		jsonResponse.put(RESPONSE_FOR_KEY, crRequest.getCommand());

		try
		{
			EmailRetrievalThread emRetrievalThread = getRetrievalThread();

			EmailRetrievalThread.RetrievalRunStatus rrsStatus = emRetrievalThread.getStatus();

			switch(rrsStatus)
			{
				// A freshly created retrieval thread is the one that gets started here.
				case INITIALIZED:

					// Marked before it starts, so that the next request does not start it again.
					emRetrievalThread.setStatus(EmailRetrievalThread.RetrievalRunStatus.RETRIEVING);
					Thread t = new Thread(emRetrievalThread);
					t.start();

					break;

				case ERROR:

					jsonResponse.put(RESPONSE_KEY, RESPONSE_FAIL);
					jsonResponse.put(RESPONSE_MESSAGE_KEY,
					                 "An error occurred trying to retrieve email. " +
					                 emRetrievalThread.getStatusMessage());

					break;

				case COMPLETED:
				case RETRIEVING:

					jsonResponse.put(RESPONSE_KEY, RESPONSE_WARNING);
					jsonResponse.put(RESPONSE_MESSAGE_KEY,
				                 	"Retrieval is already in progress.");

					break;

				// The response key stays PASS here, and only the message changes.
				case NO_INBOUND_ACCOUNTS:

					jsonResponse.put(RESPONSE_MESSAGE_KEY,
					                 "Nothing to do.  There are no in-bound accounts configured.");

					break;

				default:
					jsonResponse.put(RESPONSE_KEY, RESPONSE_FAIL);
					jsonResponse.put(RESPONSE_MESSAGE_KEY, "Unexpected retrieval thread status: " + rrsStatus);
					break;
			}
		}
		catch(Exception e)
		{
			String sMsg = "An error occurred trying to retrieve email: " + e.getMessage();

			jsonResponse.put(RESPONSE_KEY, RESPONSE_ERROR);
			jsonResponse.put(RESPONSE_MESSAGE_KEY, sMsg);
			postLog(sMsg,  1);

			EmailUtil.logException(sMsg,
           		                   sLogPrefix, e,
           		                   5);
		}

		return jsonResponse;
	}

	/**
	 * Creates the retrieval thread on first use and otherwise reuses it. A new instance is built
	 * from the current settings when the old one is COMPLETED, ERROR or NO_INBOUND_ACCOUNTS, or
	 * has been RETRIEVING past the timeout. The old object is only dropped from the field, and
	 * nothing here stops it.
	 */
	private synchronized EmailRetrievalThread getRetrievalThread()
	{
		if(this.emRetrievalThread == null)
		{
			postLog("[getRetrievalThread] Creating a new thread.", 7);

			emRetrievalThread = new EmailRetrievalThread(getMailSettings(), getInboundAccountSettings(), getSmimeSettings());
		}
		else
		{
			EmailRetrievalThread.RetrievalRunStatus rsStatus = emRetrievalThread.getStatus();

			postLog("[getRetrievalThread] Getting existing thread with status: " + rsStatus,
			        7);

			if(rsStatus == EmailRetrievalThread.RetrievalRunStatus.COMPLETED ||
			   rsStatus == EmailRetrievalThread.RetrievalRunStatus.ERROR ||
			   rsStatus == EmailRetrievalThread.RetrievalRunStatus.NO_INBOUND_ACCOUNTS)
			{
				postLog("[getRetrievalThread] Existing status requires new instance.  ",
				        7);
				emRetrievalThread = new EmailRetrievalThread(getMailSettings(), getInboundAccountSettings(), getSmimeSettings());
			}
			else if(rsStatus == EmailRetrievalThread.RetrievalRunStatus.RETRIEVING)
			{
				long lNow = new Date().getTime();
				// Integer division truncates the result, so 300999 ms counts as 300 seconds, which
				// does not exceed the timeout; 301 seconds is the first value that does.
				long lElapsedSeconds = (lNow - emRetrievalThread.getRetrievalStartTime()) / 1000;

				postLog("[getRetrievalThread] Existing thread has been retrieving for " +
						                      lElapsedSeconds + " seconds.",
						                      7);

				if(lElapsedSeconds > RETRIEVAL_TIMOUT_SECONDS)
				{
					postLog("[getRetrievalThread] **** Email Retrieval Thread Timed Out. Creating a new one. ***",
					        1);

					emRetrievalThread = new EmailRetrievalThread(getMailSettings(), getInboundAccountSettings(), getSmimeSettings());
				}
			}
		}

		return emRetrievalThread;
	}

	/**
	 * The clone is taken before removal. If the clone is null, the thread leaves the pool without
	 * any replacement.
	 */
	void replaceThread(EmailThread emThreadToRemove)
	{
		if(emThreadToRemove != null)
		{
			EmailThread emtReplacement = emThreadToRemove.clone();
			emThreadPool.remove(emThreadToRemove);

			if(emtReplacement != null)
			{
				emThreadPool.add(emtReplacement);

				Thread t = new Thread(emtReplacement);
				t.start();
			}
		}
	}

	/**
	 * The customer accounts file is loaded first and the ppro accounts file is merged over it, so
	 * on a duplicate key the ppro value wins. The stamp is set before loading, so the files are
	 * read at most once per minute even if loading yields little.
	 */
	private synchronized Properties getAccountSettings()
	{
		long now = new Date().getTime();

		if((now - lLastAccountsLoadedStamp) > ONE_MINUTE_MS)
		{
			lLastAccountsLoadedStamp = now;

			Properties propCustomerAccounts = Utility.loadProperties(sAccountSettingsPath);
			Properties propPProAccout = Utility.loadProperties(sAccountPProSettingsPath);

			propCustomerAccounts.putAll(propPProAccout);

			propAccountSettings = propCustomerAccounts;
		}

		return propAccountSettings;
	}

	/**
	 * Override file entries replace base file entries that have the same key.
	 */
	private synchronized Properties getMailSettings()
	{
		long now = new Date().getTime();

		if((now - lLastMailSettingsLoadedStamp) > ONE_MINUTE_MS)
		{
			lLastMailSettingsLoadedStamp = now;

			Properties propBase = Utility.loadProperties(sLcMailSettingsPath);
			Properties propOverride = Utility.loadProperties(sLcMailOverrideSettingsPath);

			propBase.putAll(propOverride);

			// The flag is read from the merged settings, so a true value in either file enables
			// encryption.
			boolean encryptPasswordProperties =
			    Boolean.parseBoolean(propBase.getProperty("EncryptPasswordProperties", "false"));

			postLog("[getMailSettings] Encryption needed: " + encryptPasswordProperties,
			        7);

			try
			{
				if(encryptPasswordProperties)
				{
					postLog("[getMailSettings] Encrypting...", 7);

					// The flag is cleared both in the merged copy that gets cached and in the
					// override copy that is passed with its path to encryptEMailPropertiesFile.
					propBase.setProperty("EncryptPasswordProperties", "false");
					propOverride.setProperty("EncryptPasswordProperties", "false");

					EmailUtil.encryptEMailPropertiesFile(propOverride, sLcMailOverrideSettingsPath);
					// This nested getter call is allowed because synchronized is reentrant on the
					// same instance.
					EmailUtil.encryptAccountProperties(getAccountSettings(), sAccountSettingsPath, "vendor.example");
					// Resetting the stamp makes the next getAccountSettings call reload the
					// accounts from disk.
					lLastAccountsLoadedStamp = 0;

					EmailUtil.encryptInboundProperties(getInboundAccountSettings(), sInboundAccountSettingsPath);
					EmailUtil.encryptSmimeProperties(getSmimeSettings(), sSmimePath + SMIME_CFG_FILENAME);
				}
			}
			catch(Exception e)
			{
				// An encryption failure is only logged, and the merged settings are still cached
				// and returned.
				EmailUtil.logException("Problem encrypting passwords in config files.", sLogPrefix, e);
			}

			propLcmailSettings = propBase;
		}

		return propLcmailSettings;
	}

	private synchronized Properties getSmimeSettings()
	{
		long now = new Date().getTime();

		if((now - lLastSmimeSettingsLoadedStamp) > ONE_MINUTE_MS)
		{
			lLastSmimeSettingsLoadedStamp = now;

			Properties propTmp = Utility.loadProperties(sSmimePath + SMIME_CFG_FILENAME);

			// The resolved S/MIME directory is added under the smimePath key, so anyone reading
			// these settings has the directory as well as the config entries.
			propTmp.put("smimePath", sSmimePath);

			propSmimeSettings = propTmp;
		}

		return propSmimeSettings;
	}

	private synchronized Properties getInboundAccountSettings()
	{
		long now = new Date().getTime();

		if((now - lLastInboundAccountsLoadedStamp) > ONE_MINUTE_MS)
		{
			lLastInboundAccountsLoadedStamp = now;

			propInboundAccountSettings = Utility.loadProperties(sInboundAccountSettingsPath);
		}

		return propInboundAccountSettings;
	}

	/**
	 * The queue clear also clears its persistent storage, so pending requests are not replayed on
	 * the next start.
	 */
	public synchronized void kill()
	{
		postLog("[kill] Stopping all threads and clearing all queues.", 1);
		emThreadPool.stopAll();
		emQueueByHostId.clear();
	}

	private String applyPortValue(String sRawValue, String sPort)
	{
		// replaceAll treats the token as a regex; ~PORT~ has no metacharacters, so every literal
		// occurrence is replaced.
		return sRawValue.replaceAll("~PORT~", sPort);
	}

	public int getEmailThreadCount()
	{
		return emThreadPool.size();
	}

	public int getEmailThreadCount(String sHostId)
	{
		return emThreadPool.size(sHostId);
	}

	public static String getAccountsFilePath()
	{
		return sAccountSettingsPath;
	}

	public static String getPProAccountFilePath()
	{
		return sAccountPProSettingsPath;
	}

	public static String getInboundAccountsFilePath()
	{
		return sInboundAccountSettingsPath;
	}

	/**
	 * The backup is optional, and the returned name is empty when no backup was made or when the
	 * copy failed. New entries are merged into the cached accounts object, which includes the ppro
	 * entries, and that object is passed to encryptAccountProperties with the customer accounts
	 * path. The cache is then expired so the next read comes from disk.
	 */
	public synchronized String updateAccountConfiguration(Properties propNewEntries, boolean makeBackup)
		throws IOException
	{
		String sBackupFileName = "";

		if(makeBackup)
		{
			sBackupFileName = backupAccountSettings();
		}

		Properties existingAccountSettings = getAccountSettings();

		existingAccountSettings.putAll(propNewEntries);

		EmailUtil.encryptAccountProperties(existingAccountSettings,
				                           getAccountsFilePath(),
				                           "vendor.example");

		lLastAccountsLoadedStamp = 0;

		return sBackupFileName;
	}

	private String backupAccountSettings()
	{
		// The suffix uses the local time in the pattern -yyyyMMdd-HHmmss and is appended to the
		// accounts file path.
		SimpleDateFormat sdfFileSuffix = new SimpleDateFormat("-yyyyMMdd-HHmmss");

		String sBackupFileName = sAccountSettingsPath + sdfFileSuffix.format(new Date());

		try
		{
			Utility.copyFile(getAccountsFilePath(), sBackupFileName);
		}
		catch (IOException e)
		{
			EmailUtil.logException("There was a problem backing up " +
			                       sAccountSettingsPath + " to " + sBackupFileName,
			                       "backupAccountSettings", e);

			// An empty name tells the caller that no backup exists.
			sBackupFileName = "";
		}

		return sBackupFileName;
	}
}
