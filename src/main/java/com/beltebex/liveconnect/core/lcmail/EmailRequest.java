/*
 * Turns a JSON mail request into a JavaMail MimeMessage and keeps the delivery state of that
 * request across send attempts. The constructor checks the request (a from address, that every
 * referenced file exists, the caller's IP pair) and looks up send properties from account settings
 * for the from address and the first To address. The results go into isValid, isWarning and the
 * problem list. getMimeMessage(Session) calls createMessage, which sets headers, recipients from
 * JSON arrays and list files, body parts, attachments and optional S/MIME signing followed by
 * encryption. After a partial send failure, setSendFailedException records invalid, sent and
 * unsent addresses. The next createMessage skips those recipients, and canRetry, setDelay and
 * getResponseMessage read the same state.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.core.Base64;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.markenwerk.utils.mail.smime.SmimeKey;
import net.markenwerk.utils.mail.smime.SmimeKeyStore;
import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, with the parsed JSON held in a transient field and its text kept in sJsonRequest.
 * After deserialization, code must reach the request through getJsonRequest, which rebuilds the
 * object from that text.
 */
public class EmailRequest implements Serializable {
	private static final long serialVersionUID = 1000L;
	private String sLogPrefix;
	private String sId;
	/**
	 * Shared by every instance. Each constructor takes the current value for its "EMR_" id and
	 * then increments it, so ids created in one run count upward from the value getSeed returns.
	 */
	private static long lRequestCount = getSeed();

	/**
	 * Selects how getMessageAttribute reads a key and turns the value into a string.
	 */
	public enum AttributeType {
		STRING, BOOLEAN, OBJECT, ARRAY
	}

	private static final String PROBLEM_MISSING_FROM = "Missing a 'from' address.";
	private static final String PROBLEM_MISSING_HOST = "Couldn't determine email server host based on FROM and TO addresses.  We will try to transmit via localhost but it will probably fail.";
	private static final String PROBLEM_UNAUTHORIZED_CLIENT = "This service is not authorized for your client.";

	private static final String MALFORMED_RECIPIENTS_INTRO = "The following malformed recipients were removed: ";
	/**
	 * getOriginalMessageId reads the incoming id under this all-lowercase key. The public
	 * camel-case constant below is not read anywhere in this class.
	 */
	private static final String JSON_KEY_MSG_ID_IN = "messageid";
	public static final String JSON_KEY_MSG_ID = "messageId";
	public static final String JSON_KEY_LC_OPTIONS = "lc_options";
	public static final String JSON_KEY_DELETE_WORKFILES = "deleteWorkFiles";
	public static final String JSON_KEY_ME_4XX = "x400mex";
	public static final String JSON_KEY_ME_5XX = "x500mex";
	public static final String JSON_MOCK_UPDATE = "xmockupdatex";

	private static final String SFE_INTRO = "The email server could not deliver to these addresses:  ";
	private static final String SFE_UNKNOWN = "The email server could not deliver the message, but didn't provide enough information to attempt a retry.";
	private static final String SFE_RETRY_FAIL = "The attempt to retransmit failed.";

	/**
	 * The order matters: getFirstToAddress tries a "recipients" file before a "tolist" file, and
	 * reads only the "TO." keys of a "recipients" file.
	 */
	private static final String[] TO_FILE_OPTS = { "recipients", "tolist" };
	private static final String LOCALHOST = "127.0.0.1";
	private static final String MIME_TYPE_TEXT = "text/plain; charset=utf-8";
	private static final String MIME_TYPE_HTML = "text/html; charset=utf-8";
	public static final String ATTACHMENT_NAME_SEPARATOR = ";";

	/**
	 * Used only to cut the directory off an attachment path when no display name is given.
	 */
	private static final String SEPERATOR = System.getProperty("file.separator");
	private static String HDR_PRIORITY = "X-Priority";

	/**
	 * Used when the mail settings have no "maxSendRetries" entry.
	 */
	private static final int DEFAULT_MAX_RETRY = 3;
	/**
	 * Used when the mail settings have no "retryPauseSeconds" entry. setDelay scales it to 700 ms
	 * per second.
	 */
	private static final int DEFAULT_PAUSE_SECONDS = 1;
	/**
	 * Null after deserialization, so other code reads it through getJsonRequest rather than
	 * directly.
	 */
	private transient JSONObject jsonRequest;
	private String sJsonRequest;	// for serializing
	private boolean isValid = true;
	private boolean isWarning = false;
	private Random random;
	/**
	 * Epoch milliseconds before which isDelayed reports true. Zero means no delay was ever set.
	 */
	private long lDoNotProcessBefore = 0L;

	/**
	 * Collects every validation problem the constructor finds, so one response can report all of
	 * them together.
	 */
	private ArrayList<String> alProblems;
	private String sHostId = "";
	private Properties propMessageSend;
	private Properties propSmimeSettings;
	/**
	 * Static, so each valid constructor overwrites it for all instances. getPublicKey builds
	 * certificate paths from it.
	 */
	private static String sSmimePath;
	/**
	 * Set by setSendFailedException and cleared by clearException. While true, canRetry, setDelay
	 * and both response builders follow the partial-failure rules.
	 */
	private boolean isSendFailedException = false;
	/**
	 * This list and the next two are only ever appended to in this class, so they build up over
	 * all recorded failures. createMessage uses the invalid and already-sent lists to leave
	 * recipients out.
	 */
	private List<String> lstInvalidEmailAddresses = new ArrayList<String>();
	private List<String> lstAlreadySentAddresses = new ArrayList<String>();
	private List<String> lstValidUnSentAddresses = new ArrayList<String>();
	/**
	 * Cleared at the start of each createMessage, so it only holds the errors from the most recent
	 * build.
	 */
	private ArrayList<String> alMalformedEmailAddressErrors = new ArrayList<String>();
	private String sExceptionMessage;
	private MimeMessage mimeMsg;
	private int iMaxRetryAtttempts;
	private int iRetryPauseSeconds;
	private int iRetryCount = 0;
	/**
	 * Paths that deleteWorkFiles may remove. It stays null when validateFiles threw.
	 */
	private ArrayList<String> alWorkFilePaths;

	public EmailRequest(Request crRequest, Properties propAccountSettings, Properties propMailSettings,
			Properties propSmimeSettings) {
		sLogPrefix = this.getClass().getSimpleName();
		// Take the id before the first log call, because postLog puts the id in front of each
		// message.
		sId = "EMR_" + lRequestCount++;
		postLog("Instantiating " + sId, 7);
		this.alProblems = new ArrayList<String>();
		JSONObject jsonOriginal = crRequest.getOriginalRequest();
		this.jsonRequest = jsonOriginal;
		sJsonRequest = jsonRequest.toString();	// store for serializing

		String sFromAddress = jsonRequest.optString("from");
		// A missing from address does not stop the checks that follow, so the problem list can
		// gather every problem in one pass.
		if (Utility.isNullOrEmpty(sFromAddress)) {
			this.isValid = false;
			this.alProblems.add(PROBLEM_MISSING_FROM);
		}

		// validateFiles stops at the first path that does not exist, so only that one file shows
		// up in the problems.
		try {
			this.alWorkFilePaths = validateFiles(jsonOriginal, new String[] { "file", "alist", "recipients", "tolist", "cclist",
					"bcclist" }, new String[] { "attach" });
		} catch (LcMailNonAlertingException e) {
			this.isValid = false;
			this.alProblems.add(e.getMessage());
		}
		postLog("Validating request's IP: " + crRequest.getRequestIPAdress() + " and client IP: " + crRequest.getClientIPAddress(), 5);
		// Accepted only when the request IP is the literal "UNKNOWN" and the client IP is
		// 127.0.0.1. If either one differs, the request is marked unauthorized.
		if (!crRequest.getRequestIPAdress().equals("UNKNOWN") || !crRequest.getClientIPAddress().equals(LOCALHOST)) {
			this.isValid = false;
			this.alProblems.add(PROBLEM_UNAUTHORIZED_CLIENT);
		}

		// Settings, retry limits and the host id are resolved only for valid requests. For an
		// invalid request propMessageSend stays null and the host id stays "".
		if (isValid) {
			this.propSmimeSettings = propSmimeSettings;
			iMaxRetryAtttempts = Utility.getIntProperty(propMailSettings, "maxSendRetries", DEFAULT_MAX_RETRY);
			iRetryPauseSeconds = Utility.getIntProperty(propMailSettings, "retryPauseSeconds", DEFAULT_PAUSE_SECONDS);
			sSmimePath = Utility.fixPath(propSmimeSettings.getProperty("smimePath", EmailManager.DEFAULT_SMIME_PATH));
			propMessageSend = getSendProperties(jsonRequest, propAccountSettings);
			String sHost = propMessageSend.getProperty("host", "");
			if (sHost.isEmpty()) {
				// cannot resolve based on TO address OR email account settings
				String sMailHost = propMailSettings.getProperty("MailHost", "");
				if (sMailHost.isEmpty()) {
					this.isWarning = true;
					this.alProblems.add(PROBLEM_MISSING_HOST);
					propMessageSend.setProperty("MailHost", LOCALHOST);
					sHost = LOCALHOST;
				} else {
					propMessageSend.setProperty("MailHost", sMailHost);
					sHost = sMailHost;
				}
			}
			String sUid = EmailUtil.getPropertyValue(propMessageSend, "uid", "");
			if (sUid.isEmpty()) {
				this.sHostId = sHost;
			} else {
				this.sHostId = sUid + "@" + sHost;
			}
		}
		postLog("Created " + sId, 7);
	}

	/**
	 * Looks up settings for the from address first. When a To address can be found, it passes that
	 * result as the base to the four-argument lookup for the To address, so the To lookup works on
	 * top of the from settings.
	 */
	private Properties getSendProperties(JSONObject jsonEmailRequest, Properties propAccountSettings) {
		String sToAddress = getFirstToAddress(jsonEmailRequest);
		String sFromAddress = jsonEmailRequest.optString("from");
		postLog("[getSendProperties] Processing FROM / TO: " + sFromAddress + " / " + sToAddress, 3);
		Properties propSend = EmailUtil.getAccountSettings(sFromAddress, propAccountSettings);
		if (!Utility.isNullOrEmpty(sToAddress)) {
			propSend = EmailUtil.getAccountSettings(sToAddress, propAccountSettings, propSend, true);
		}
		return propSend;
	}

	/**
	 * Takes the first entry of the "to" array. If that is missing or empty, it reads the
	 * "recipients" file and then the "tolist" file, and returns the first non-blank address found.
	 * It returns "" when none is found.
	 */
	@SuppressWarnings("unchecked")
	private String getFirstToAddress(JSONObject jsonEmailRequest) {
		JSONArray jaTo = jsonEmailRequest.optJSONArray("to");
		String sFirstToAddr = (jaTo == null) ? "" : jaTo.optString(0, "");
		if (sFirstToAddr.isEmpty()) {
			String sFilename = null;
			for (String sToFileOption : TO_FILE_OPTS) {
				sFilename = jsonEmailRequest.optString(sToFileOption, "");
				if (!sFilename.isEmpty()) {
					// A Properties key set has no order, so the "first" address taken from a file
					// is whichever key the set gives first, which need not be the first line.
					ArrayList<String> alAddresses = getToAddressesFromFile(sFilename, sToFileOption.equals("recipients"));
					if (alAddresses.size() > 0) {
						sFirstToAddr = alAddresses.get(0).trim();
						if (!sFirstToAddr.isEmpty()) {
							return sFirstToAddr;
						}
					}
				}

			}
		}
		return sFirstToAddr;
	}

	private ArrayList<String> getToAddressesFromFile(String sFilename, boolean isRecipientFile) {
		String sLogPrefix = "EmailRequest.getAddressesFromFile";
		ArrayList<String> alAddresses = new ArrayList<String>();
		Properties propRecipients = new Properties();
		try {
			FileInputStream fisRecipeints = new FileInputStream(sFilename);
			InputStreamReader isrRecipients = new InputStreamReader(fisRecipeints, Charset.forName("cp850"));
			BufferedReader brRecipientFileReader = new BufferedReader(isrRecipients);
			propRecipients.load(brRecipientFileReader);
			Set<String> keys = propRecipients.stringPropertyNames();
			Iterator<String> iter = keys.iterator();
			String sEntry;
			String sEmailAddress = null;
			while (iter.hasNext()) {
				sEntry = iter.next();
				if (isRecipientFile) {
					if (!sEntry.startsWith("TO.")) {
						continue;
					} else {
						sEmailAddress = sEntry.substring(3);
					}
				} else {
					sEmailAddress = sEntry;
				}

				if (!Utility.isNullOrEmpty(sEmailAddress)) {
					// Properties.load has already decoded the text as cp850 at this point, and
					// convertCharset is then applied to each address taken from it.
					sEmailAddress = Utility.convertCharset(sEmailAddress, "cp850", "utf-8");
					alAddresses.add(sEmailAddress);
				}
			}
		} catch (Exception e) {
			EmailUtil.logException("Error Reading Recipient List file: " + e.toString(), sLogPrefix, e);
		}
		return alAddresses;
	}

	/**
	 * Returns a new object parsed from the request text, so changes by the caller do not reach the
	 * stored request. If parsing fails it returns an empty object.
	 */
	public JSONObject getMessageDetails() {
		JSONObject json = null;
		try {
			json = new JSONObject(this.getJsonRequest().toString());
		} catch (Exception e) {
			json = new JSONObject();
		}
		return json;
	}

	public String getHostId() {
		return sHostId;
	}

	public Properties getSendProperties() {
		return this.propMessageSend;
	}

	public List<String> getInvalidEmailAddresses() {
		return lstInvalidEmailAddresses;
	}

	public List<String> getAlreadySentAddresses() {
		return lstAlreadySentAddresses;
	}

	public boolean isValid() {
		return this.isValid;
	}

	public boolean isWarning() {
		return this.isWarning;
	}

	/**
	 * A shallow copy, so callers cannot add to or remove from the problems of this request.
	 */
	public ArrayList<String> getProblems() {
		return (ArrayList<String>) this.alProblems.clone();
	}

	/**
	 * A single problem is returned as is. Several are numbered, for example two give "(1) A (2)
	 * B", and setLength removes the space after the last one.
	 */
	public String getProblemDetails() {
		StringBuilder sbDetails = new StringBuilder();
		if (!this.alProblems.isEmpty()) {
			if (this.alProblems.size() > 1) {
				int count = 1;
				for (String sDetail : this.alProblems) {
					sbDetails.append("(" + count + ") ");
					sbDetails.append(sDetail + " ");
					count++;
				}
				sbDetails.setLength(sbDetails.length() - 1);
			} else {
				sbDetails.append(this.alProblems.get(0));
			}
		}
		return sbDetails.toString();
	}

	public int getHostMaxConnections() {
		// Returns 0 when the resolved send properties have no "maxConnections" entry.
		return EmailUtil.getIntProperty(propMessageSend, "maxConnections", 0);
	}

	public int getHostThreadMaxIdleSeconds() {
		return EmailUtil.getIntProperty(propMessageSend, "maxIdleSeconds", 0);
	}

	public String getRequestId() {
		return this.sId;
	}

	public MimeMessage getMimeMessage() {
		return mimeMsg;
	}

	/**
	 * Builds a new message on every call and replaces mimeMsg, so getMimeMessage() without
	 * arguments returns the latest build, or null before the first one.
	 */
	public MimeMessage getMimeMessage(Session sessEmail) throws UnsupportedEncodingException, FileNotFoundException,
			CertificateException, NoSuchProviderException, LcMailNonAlertingException, MessagingException {
		this.mimeMsg = createMessage(sessEmail);
		return mimeMsg;
	}

	public int incrementRetryCount() {
		return ++this.iRetryCount;
	}

	public int getRetryCount() {
		return iRetryCount;
	}

	public boolean canRetry() {
		return canRetry(this.iRetryCount);
	}

	/**
	 * After a partial send failure, only one retry is allowed. It needs the retry count field to
	 * be zero, at least one invalid address to drop, and at least one valid unsent address left to
	 * deliver. In that branch the field is read and the argument is not. Otherwise the argument is
	 * compared with the limit, so a limit of 3 allows counts 0, 1 and 2.
	 */
	public boolean canRetry(int iTestRetryCount) {
		boolean canRetry = true;
		if (isSendFailedException) {
			if (iRetryCount > 0) {
				canRetry = false;
			} else if (lstInvalidEmailAddresses.size() == 0) {
				canRetry = false;
			} else if (lstValidUnSentAddresses.size() == 0) {
				canRetry = false;
			}
		} else {
			canRetry = iTestRetryCount < iMaxRetryAtttempts;
		}
		return canRetry;
	}

	public void setExceptionMessage(String sMsg) {
		sExceptionMessage = sMsg;
	}

	public boolean isSendFailedException() {
		return this.isSendFailedException;
	}

	public boolean getDeleteWorkFiles() {
		// boolean or string
		return Boolean.valueOf(getMessageAttribute(JSON_KEY_DELETE_WORKFILES, EmailRequest.AttributeType.BOOLEAN,
				"false"));
	}

	/**
	 * Acts only when the request asks for it and validation recorded paths. These include the
	 * ".ATT" companions added by validateFileList. Files that no longer exist are skipped, and a
	 * failed delete is logged and not thrown.
	 */
	public void deleteWorkFiles() {
		if (this.getDeleteWorkFiles() && this.alWorkFilePaths != null) {
			File fWorkFile = null;
			for (String sFileName : alWorkFilePaths) {
				fWorkFile = new File(sFileName);
				if (fWorkFile.exists()) {
					postLog("Deleting work file: " + sFileName, 7);
					try {
						// delete the file
						if (!fWorkFile.delete()) {
							postLog("Couldn't delete work file: " + sFileName, 7);
						}
					} catch (Exception e) {
						EmailUtil.logException("Couldn't delete work file: " + sFileName, "deleteWorkFiles", e);
					}
				}
			}
		}
	}

	/**
	 * Merges the exception's address lists into this request. It returns true when at least one
	 * address has received the message, counting all failures recorded so far.
	 */
	public boolean setSendFailedException(SendFailedException sfe) {
		isSendFailedException = true;
		Address[] addrInvalidAddresses = sfe.getInvalidAddresses();
		Address[] addrSuccessfulAddresses = sfe.getValidSentAddresses();
		Address[] addrValidUnsentAddresses = sfe.getValidUnsentAddresses();
		int iInvalidAddressCount = 0;
		if (addrInvalidAddresses != null) {
			iInvalidAddressCount = addrInvalidAddresses.length;
		}
		postLog("[setSendFailedException] The exception provided " + iInvalidAddressCount + " invalid addresses.",
				4);
		// When the exception lists no invalid addresses, any addresses found in its message text
		// are used as the invalid ones instead.
		if (addrInvalidAddresses == null || addrInvalidAddresses.length == 0) {
			//extract addresses from text message
			HashSet<String> hsBadAddresses = EmailUtil.getEmailAddressesInString(sfe.getMessage());
			if (hsBadAddresses.size() > 0) {
				addrInvalidAddresses = EmailUtil.StringSetToAddressArray(hsBadAddresses);
			} else {
				//no invalid addresses
				postLog("[setSendFailedException] Didn't find any invalid addresses in message: " + sfe.getMessage(), 4);
			}
		}
		lstInvalidEmailAddresses.addAll(EmailUtil.EmailAddressArrayToList(addrInvalidAddresses));
		lstAlreadySentAddresses.addAll(EmailUtil.EmailAddressArrayToList(addrSuccessfulAddresses));
		lstValidUnSentAddresses.addAll(EmailUtil.EmailAddressArrayToList(addrValidUnsentAddresses));
		return this.lstAlreadySentAddresses.size() > 0;
	}

	/**
	 * Resets the failure flag and the message but keeps the address lists, so the next
	 * createMessage still leaves out known-bad and already-sent recipients.
	 */
	public void clearException() {
		isSendFailedException = false;
		sExceptionMessage = "";
	}

	/**
	 * Parts appear in this order: the retry prefix, then either the send-failure text or the
	 * malformed-address text, then the exception message.
	 */
	public String getResponseMessage() {
		StringBuilder sbResponse = new StringBuilder();
		if (this.iRetryCount > 0) {
			sbResponse.append("Retry " + iRetryCount + ": ");
		}

		if (isSendFailedException) {
			sbResponse.append(getSfeResponseMessage());
		} else if (alMalformedEmailAddressErrors.size() > 0) {
			sbResponse.append(getMalformedAddressResponseMessage());
		}
		if (Utility.notNullOrEmpty(sExceptionMessage)) {
			// The newline goes in only when more than 10 characters come before it. "Retry 1: " is
			// 9 characters, so a bare retry prefix runs straight on into the error text.
			if (sbResponse.length() > 10)
				sbResponse.append("\n");
			sbResponse.append("The following error occurred: " + sExceptionMessage);
		}
		return sbResponse.toString();
	}

	private String getMalformedAddressResponseMessage() {
		StringBuilder sb = new StringBuilder(MALFORMED_RECIPIENTS_INTRO);
		sb.append(stringListToString(alMalformedEmailAddressErrors));
		return sb.toString();
	}

	/**
	 * Priority order: the retry-failure text once a retry has happened, then the list of invalid
	 * addresses, then the generic text. Malformed-address errors are added after any of them.
	 */
	private String getSfeResponseMessage() {
		StringBuilder sb = new StringBuilder();
		if (isSendFailedException) {
			if (this.iRetryCount > 0) {
				sb.append(SFE_RETRY_FAIL);
			} else if (lstInvalidEmailAddresses.size() > 0) {
				sb.append(SFE_INTRO);
				sb.append(stringListToString(lstInvalidEmailAddresses));
			} else {
				sb.append(SFE_UNKNOWN);
			}
			if (alMalformedEmailAddressErrors.size() > 0) {
				sb.append("\n");
				sb.append(MALFORMED_RECIPIENTS_INTRO);
				sb.append(stringListToString(alMalformedEmailAddressErrors));
			}
		}
		return sb.toString();
	}

	public String getOriginalMessageId() {
		String sMessageId = "";
		JSONObject json = getJsonRequest();
		if (json != null) {
			sMessageId = json.optString(JSON_KEY_MSG_ID_IN, "");
		}
		return sMessageId;
	}

	/**
	 * Never returns null. A missing or non-object "lc_options" gives an empty object.
	 */
	public JSONObject getOriginalLcOptions() {
		JSONObject jsonLcOptions = null;
		JSONObject json = getJsonRequest();
		if (json != null)
			jsonLcOptions = json.optJSONObject(JSON_KEY_LC_OPTIONS);
		if (json == null || jsonLcOptions == null) {
			jsonLcOptions = new JSONObject();
		}
		return jsonLcOptions;
	}

	/**
	 * Sets the date/time before which delivery should not be attempted.
	 *
	 * @param lMillisecondDelay
	 *            - delay in milliseconds from now; when not positive, a retry
	 *            delay is calculated instead
	 */
	public void setDelay(long lMillisecondDelay) {
		// Both branches measure from the current time in epoch milliseconds.
		long now = new Date().getTime();
		long lDelay = lMillisecondDelay;
		if (lMillisecondDelay > 0L) {
			this.lDoNotProcessBefore = now + lDelay;
		} else {
			DecimalFormat df = new DecimalFormat("0.0");
			// After a partial failure the wait is a fixed 200 ms and does not grow with retries.
			if (isSendFailedException) {
				// short fixed delay
				lDelay = 200;
			} else {
				// Created only when first needed and seeded from the clock. It is not transient,
				// so a deserialized request keeps its generator.
				if (random == null) {
					random = new Random(new Date().getTime());
				}
				// Example with a pause of 1 second: the base is 700 ms plus a random 0 to 499 ms.
				// Math.round(0.7 × (count + 1)) multiplies it by 1 for counts 0 and 1, by 2 for
				// count 2 and by 3 for count 3, so count 2 waits between 1400 and 2398 ms.
				lDelay = (iRetryPauseSeconds * 700 + (long) (random.nextDouble() * 500))
						* Math.round(.7 * (iRetryCount + 1));
			}
			this.lDoNotProcessBefore = now + lDelay;
			postLog("Delay processing for " + df.format((double) lDelay / 1000) + " seconds.", 4);
		}
	}

	/**
	 * checks whether the current date time is after the date/time for which
	 * processing is suposedly delayed
	 *
	 * @return true when it is still too early to process
	 */
	public boolean isDelayed() {
		// A stored value of zero means no delay was set, so the request counts as ready.
		boolean isDelay = false;
		if (this.lDoNotProcessBefore > 0) {
			long now = new Date().getTime();
			isDelay = now < this.lDoNotProcessBefore;
		}
		return isDelay;
	}

	public String getAllRecipients() {
		// Returns "" before any message is built or when reading the recipients fails.
		String retval = "";
		if (this.mimeMsg != null) {
			try {
				retval = EmailUtil.EmailAddressArrayToString(this.mimeMsg.getAllRecipients());
			} catch (MessagingException e) {
				// no big deal
			}
		}
		return retval;
	}

	/**
	 * Each item is preceded by a newline, so the result starts with one. For example an intro
	 * followed by ["a","b"] reads intro, newline, "a", newline, "b".
	 */
	private String stringListToString(List<String> lItems) {
		StringBuilder sb = new StringBuilder();
		for (String sItem : lItems) {
			sb.append("\n");
			sb.append(sItem);
		}
		return sb.toString();
	}

	/**
	 * Every type comes back as a string. For BOOLEAN the default is parsed with Boolean.valueOf,
	 * so any default other than a case-insensitive "true" counts as false. OBJECT and ARRAY return
	 * the JSON text, or the default when the key is missing or holds another type.
	 */
	public String getMessageAttribute(String sRequestKey, AttributeType atType, String sDefault) {
		String sValue = "";
		switch (atType) {
			case STRING:
				sValue = getJsonRequest().optString(sRequestKey, sDefault);
				break;
			case BOOLEAN:
				boolean bDefault = Boolean.valueOf(sDefault);
				sValue = String.valueOf(getJsonRequest().optBoolean(sRequestKey, bDefault));
				break;
			case OBJECT:
				JSONObject jsonVal = getJsonRequest().optJSONObject(sRequestKey);
				if (jsonVal == null) {
					sValue = sDefault;
				} else {
					sValue = jsonVal.toString();
				}
				break;
			case ARRAY:
				JSONArray jsonArray = getJsonRequest().optJSONArray(sRequestKey);
				if (jsonArray == null) {
					sValue = sDefault;
				} else {
					sValue = jsonArray.toString();
				}
				break;
			default:
				sValue = sDefault;
		}
		return sValue;
	}

	/**
	 * Rebuilds the object from the stored text when the transient field is null, as it is after
	 * deserialization. When no text is stored it uses an empty object.
	 */
	public JSONObject getJsonRequest() {
		if (jsonRequest == null)
			if (Utility.notNullOrEmpty(sJsonRequest)) {
				jsonRequest = new JSONObject(sJsonRequest);
			} else {
				jsonRequest = new JSONObject();
			}
		return jsonRequest;
	}

	/**
	 * Attributes in the first group hold paths separated by whitespace, so "a.txt  b.txt" gives
	 * two paths. Attributes in the second group are JSON arrays. The returned paths are the work
	 * files that deleteWorkFiles may remove.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> validateFiles(JSONObject jsonRequest, String[] sSingleEntryAttributes,
			String[] sArrayAttributes) throws LcMailNonAlertingException {
		ArrayList<String> alFilePaths = new ArrayList<String>();
		String[] saFileNames = null;
		List<?> lFileNames = null;
		for (String sAttributeName : sSingleEntryAttributes) {
			String sFileNames = jsonRequest.optString(sAttributeName);
			if (Utility.notNullOrEmpty(sFileNames)) {
				saFileNames = sFileNames.split("\\s+");
				lFileNames = Arrays.asList(saFileNames);
				alFilePaths.addAll(validateFileList(sAttributeName, lFileNames));
			}
		}
		JSONArray jaFiles = null;
		for (String sAttributeName : sArrayAttributes) {
			jaFiles = jsonRequest.optJSONArray(sAttributeName);
			if (jaFiles != null) {
				lFileNames = jaFiles.toList();
				alFilePaths.addAll(validateFileList(sAttributeName, lFileNames));
			}
		}
		return alFilePaths;
	}

	/**
	 * Throws on the first path that does not exist. Attachment paths are checked but not returned,
	 * so deleteWorkFiles never removes them.
	 */
	private ArrayList<String> validateFileList(String sAttriburteName, List<?> lFilePaths)
			throws LcMailNonAlertingException {
		ArrayList<String> alValidFiles = new ArrayList<String>();
		String sFileName = null;
		Iterator<?> iter = lFilePaths.iterator();
		while (iter.hasNext()) {
			sFileName = (String) iter.next();
			// Entries can have the form "path;name", and only the path part is checked, so
			// "/tmp/r.pdf;Report.pdf" checks "/tmp/r.pdf".
			if (sFileName.indexOf(";") != -1) {
				sFileName = sFileName.split(";")[0];
			}
			File file = new File(sFileName);
			if (!file.exists()) {
				throw new LcMailNonAlertingException("Error: Cannot find file '" + sFileName + "'");
			}
			//ignore attachments
			if (!sAttriburteName.equals("attach")) {
				alValidFiles.add(sFileName);
				// A message file also records a companion with the text after the last dot
				// replaced by "ATT", so "/w/msg.txt" gives "/w/msg.ATT". That companion's
				// existence is not checked. A name without a dot gives just "ATT".
				if (sAttriburteName.equals("file")) {
					String sAttFile = sFileName.substring(0, sFileName.lastIndexOf(".") + 1) + "ATT";
					alValidFiles.add(sAttFile);
				}
			}
		}
		return alValidFiles;
	}

	/**
	 * Reverses the digits of the current millisecond time and reads characters 3 to 6. For example
	 * 1234567890123 reverses to "3210987654321", and those characters are "0987", which parses to
	 * 987. The result is always between 0 and 9999.
	 */
	private static long getSeed() {
		String sDate = String.valueOf(new Date().getTime());
		String rvDate = new StringBuilder(sDate).reverse().toString();
		String sTmp = rvDate.substring(3, 7);
		return Long.parseLong(sTmp);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(":: ID: ");
		sb.append(sId);
		sb.append(", hostId: ");
		sb.append(sHostId);
		sb.append(", isValid: ");
		sb.append(isValid);
		sb.append(", isWarning: ");
		sb.append(isWarning);
		sb.append(", jsonRequest: ");
		sb.append(getJsonRequest());
		sb.append(", logPrefix: ");
		sb.append(sLogPrefix);
		return sb.toString();
	}

	/**
	 * sends formatted log message
	 *
	 * @param sMsg
	 *            - message text (REQUIRED)
	 * @param iLogLevel
	 *            - log level
	 */
	private void postLog(String sMsg, int iLogLevel) {
		// The id prefix lets lines from requests processed at the same time be told apart in the
		// shared log.
		if (Utility.notNullOrEmpty(sId))
			sMsg = "[" + sId + "] " + sMsg;
		EmailUtil.postLog(sMsg, sLogPrefix, iLogLevel);
	}

	/**
	 * Builds the message in this order: sender, reply-to, recipients, subject, headers, body,
	 * attachments, then S/MIME. Each recipient source leaves out known-bad and already-sent
	 * addresses.
	 */
	private MimeMessage createMessage(Session mailSession) throws LcMailNonAlertingException,
			UnsupportedEncodingException, MessagingException, FileNotFoundException, CertificateException,
			NoSuchProviderException {
		// Cleared first, so a rebuilt message reports only its own malformed addresses and not the
		// ones from earlier attempts.
		alMalformedEmailAddressErrors.clear();
		JSONObject jsonOriginalRequest = getJsonRequest();

		JSONArray jaToAddress = jsonOriginalRequest.optJSONArray("to");
		JSONArray jaCcAddress = jsonOriginalRequest.optJSONArray("cc");
		JSONArray jaBccAddress = jsonOriginalRequest.optJSONArray("bcc");

		String sFromAddress = jsonOriginalRequest.optString("from", "");
		MimeMessage mess = new MimeMessage(mailSession);
		mess.setFrom(getFromAddress(sFromAddress, propMessageSend, jsonOriginalRequest));

		InternetAddress[] iaReplyToArray = getReplyTo(sFromAddress, propMessageSend, jsonOriginalRequest);
		mess.setReplyTo(iaReplyToArray);

		// Recipient sources are added in this order: the "to" array, the mixed "recipients" file,
		// "tolist", "cclist", the "cc" array, "bcclist", then the "bcc" array.
		if (jaToAddress != null) {
			alMalformedEmailAddressErrors.addAll(addRecipientsToMessage(mess, RecipientType.TO, jaToAddress.toList(),
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		String strRecipientListFile = jsonOriginalRequest.optString("recipients");
		if (Utility.notNullOrEmpty(strRecipientListFile)) {
			alMalformedEmailAddressErrors.addAll(addRecipientsFromList(mess, strRecipientListFile,
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		strRecipientListFile = jsonOriginalRequest.optString("tolist");
		if (Utility.notNullOrEmpty(strRecipientListFile)) {
			alMalformedEmailAddressErrors.addAll(addRecipientsFromList(mess, RecipientType.TO, strRecipientListFile,
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		strRecipientListFile = jsonOriginalRequest.optString("cclist");
		if (Utility.notNullOrEmpty(strRecipientListFile)) {
			alMalformedEmailAddressErrors.addAll(addRecipientsFromList(mess, RecipientType.CC, strRecipientListFile,
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		if (jaCcAddress != null) {
			alMalformedEmailAddressErrors.addAll(addRecipientsToMessage(mess, RecipientType.CC, jaCcAddress.toList(),
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		strRecipientListFile = jsonOriginalRequest.optString("bcclist");
		if (Utility.notNullOrEmpty(strRecipientListFile)) {
			alMalformedEmailAddressErrors.addAll(addRecipientsFromList(mess, RecipientType.BCC, strRecipientListFile,
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		if (jaBccAddress != null) {
			alMalformedEmailAddressErrors.addAll(addRecipientsToMessage(mess, RecipientType.BCC, jaBccAddress.toList(),
					lstInvalidEmailAddresses, lstAlreadySentAddresses));
		}

		// The flag is read as a string and compared with "true" ignoring case. The decoded bytes
		// become a String in the platform's default charset.
		if (jsonOriginalRequest.optString("b64subject", "false").equalsIgnoreCase("true")) {
			String sDecodedSubjectLine = new String(Base64.decode(jsonOriginalRequest.optString("subject", "No Subject")));
			mess.setSubject(sDecodedSubjectLine);
		} else {
			mess.setSubject(jsonOriginalRequest.optString("subject", "No Subject"));
		}


		Address[] toAddresses = mess.getRecipients(RecipientType.TO);
		if (toAddresses == null) {
			toAddresses = new Address[0];
		}
		// Stays "None" when the message has no TO recipient. The S/MIME step later takes the part
		// before the first comma as the certificate address.
		String sToAddress = "None";
		if (toAddresses.length > 0) {
			sToAddress = EmailUtil.EmailAddressArrayToString(toAddresses);
		}

		MimeMultipart multipart = new MimeMultipart();
		String mimetype = MIME_TYPE_TEXT;

		boolean isHTML = jsonOriginalRequest.optBoolean("html", false);
		if (isHTML) {
			mimetype = MIME_TYPE_HTML;
		}

		Boolean isPriority = jsonOriginalRequest.optBoolean("priority", false);
		if (isPriority) {
			// A priority request sets X-Priority to 1. Otherwise no priority header is set.
			mess.setHeader(HDR_PRIORITY, "1");
		}
		mess.setHeader("X-PPRO-Server-Name", Utility.getHostName());
		String strMessageFileName = jsonOriginalRequest.optString("file");
		// The text read from the message files becomes the first body part, ahead of any inline
		// "message" text.
		if (Utility.notNullOrEmpty(strMessageFileName)) {
			MimeBodyPart mbpTextFromFile = new MimeBodyPart();
			mbpTextFromFile.setContent(buildBodyFromFiles(strMessageFileName), mimetype);
			multipart.addBodyPart(mbpTextFromFile);
		}

		String strMessageBody = jsonOriginalRequest.optString("message");
		// When neither a file nor inline text is given, a single space is used, so the multipart
		// still has a text part. When a file is given and there is no inline text, there is only
		// the file part.
		if (Utility.isNullOrEmpty(strMessageFileName) && Utility.isNullOrEmpty(strMessageBody)) {
			strMessageBody = " ";
		}
		if (Utility.notNullOrEmpty(strMessageBody)) {
			MimeBodyPart mbpSimpleText = new MimeBodyPart();
			mbpSimpleText.setContent(strMessageBody, mimetype);
			multipart.addBodyPart(mbpSimpleText);
		}

		// "att_name" is a parallel list of display names matched to "attach" entries by position.
		JSONArray jaAttachemnts = jsonOriginalRequest.optJSONArray("attach");
		JSONArray jaAttachemntNames = jsonOriginalRequest.optJSONArray("att_name");
		if (jaAttachemnts != null && jaAttachemnts.length() > 0) {
			List<Object> lstAttachments = jaAttachemnts.toList();
			List<Object> lstAttachmentName = null;
			if (jaAttachemntNames != null && jaAttachemntNames.length() > 0) {
				lstAttachmentName = jaAttachemntNames.toList();
			}
			addAttachemntsToMultipart(multipart, lstAttachments, lstAttachmentName);
		}
		String strAttachemntList = jsonOriginalRequest.optString("alist");
		if (Utility.notNullOrEmpty(strAttachemntList)) {
			addAttachemntsFromList(multipart, strAttachemntList);
		}
		mess.setContent(multipart);
		boolean isSMIME = jsonOriginalRequest.optBoolean("smime", false);
		if (isSMIME) {
			// Registers the BouncyCastle provider that getPublicKey asks for by name.
			// Security.addProvider leaves an already-installed provider unchanged, so calling this
			// again does nothing new.
			Security.addProvider(new BouncyCastleProvider());
			X509Certificate certEncrypt = getPublicKey(sToAddress.split(",")[0], propSmimeSettings);
			SmimeKey smimeKey = getPrivateKey(sFromAddress, propSmimeSettings);
			// Signs with the from address's private key and then encrypts the signed message for
			// the first TO recipient's certificate, so the signature is inside the encrypted
			// content.
			mess = SmimeUtil.sign(mailSession, mess, smimeKey);
			mess = SmimeUtil.encrypt(mailSession, mess, certEncrypt);
		}

		return mess;
	}

	private X509Certificate getPublicKey(String sToAddress, Properties propSMIME) throws FileNotFoundException,
			CertificateException, javax.mail.NoSuchProviderException, NoSuchProviderException {
		// A plus tag is removed before the lookup, so the property key is "<address>.cert" for the
		// base address. The file path is the static S/MIME directory followed by that property's
		// value.
		String sPropertyEmail = resolveEmailAlias(sToAddress);
		String sCertFileName = sSmimePath
				+ EmailUtil.getPropertyValue(propSMIME, sPropertyEmail.concat(".cert"), "");
		FileInputStream fisKey = new FileInputStream(new File(sCertFileName));
		CertificateFactory factory = CertificateFactory.getInstance("X.509","BC");
		X509Certificate certPublicKey = (X509Certificate) factory.generateCertificate(fisKey);
		return certPublicKey;
	}

	/**
	 * Unlike getPublicKey, this reads the directory from the properties passed in and not from the
	 * static field. The same passphrase opens both the key store and the key under the configured
	 * alias.
	 */
	static SmimeKey getPrivateKey(String sEmailAddress, Properties propSMIME) throws FileNotFoundException {
		String sPropertyEmail = resolveEmailAlias(sEmailAddress);
		String skeyFileName = Utility.fixPath(propSMIME.getProperty("smimePath", EmailManager.DEFAULT_SMIME_PATH))
				+ EmailUtil.getPropertyValue(propSMIME, sPropertyEmail.concat(".key"), "");
		String sKeyAlias = EmailUtil.getPropertyValue(propSMIME, sPropertyEmail.concat(".alias"), "");
		String sKeyPassword = EmailUtil.getPropertyValue(propSMIME, sPropertyEmail.concat(".passphrase"), "");
		FileInputStream fisKey = new FileInputStream(new File(skeyFileName));
		SmimeKeyStore smimeKeyStore = new SmimeKeyStore(fisKey, sKeyPassword.toCharArray());
		SmimeKey smimeKey = smimeKeyStore.getPrivateKey(sKeyAlias, sKeyPassword.toCharArray());
		return smimeKey;
	}

	/**
	 * Removes a plus tag, so "ops+alerts@host" becomes "ops@host". A plus in the first position
	 * leaves the address unchanged.
	 */
	private static String resolveEmailAlias(String sEmailAlias) {
		String sEmailAddress = sEmailAlias;
		int iPlusPosition = sEmailAlias.indexOf("+");
		if (iPlusPosition > 0) {
			int iAtPosition = sEmailAlias.indexOf("@");
			sEmailAddress = sEmailAlias.substring(0, iPlusPosition);
			sEmailAddress = sEmailAddress + sEmailAlias.substring(iAtPosition);
		}
		return sEmailAddress;
	}

	/**
	 * Builds the sender from an address and a display name chosen separately.
	 */
	private InternetAddress getFromAddress(String sFromAddress, Properties emailAccountProps, JSONObject jsonMsg)
			throws UnsupportedEncodingException {
		String sEmailAddress = sFromAddress;

		String sAccountPropertiesDisplayName = emailAccountProps.getProperty("displayName");
		String sCommandlineDisplayName = jsonMsg.optString("displayname");
		boolean displayNameProperteryOverridesCommandline = Utility.getBooleanProperty(emailAccountProps,
				"overrideCommandLineDisplayName", false);

		String sDisplayName = null;
		// When the account setting wins, the order is: account display name, then the host name if
		// "useServerAsDisplayName" is true, then the request's display name. Otherwise the
		// request's display name comes first, then the account's, then the host name.
		if (displayNameProperteryOverridesCommandline) {
			sDisplayName = sAccountPropertiesDisplayName;
			if (Utility.isNullOrEmpty(sDisplayName)
					&& (emailAccountProps.getProperty("useServerAsDisplayName", "false").equalsIgnoreCase("true"))) {
				sDisplayName = Utility.getHostName();
			}
			if (Utility.isNullOrEmpty(sDisplayName)) {
				sDisplayName = sCommandlineDisplayName;
			}
		} else {
			sDisplayName = sCommandlineDisplayName;
			if (Utility.isNullOrEmpty(sDisplayName)) {
				sDisplayName = sAccountPropertiesDisplayName;
			}
			if (Utility.isNullOrEmpty(sDisplayName)
					&& (emailAccountProps.getProperty("useServerAsDisplayName", "false").equalsIgnoreCase("true"))) {
				sDisplayName = Utility.getHostName();
			}
		}
		String sOverrideFromAddress = emailAccountProps.getProperty("from");
		String sUID = emailAccountProps.getProperty("uid");

		// The address is the account uid when "useUidAsFrom" is true and a uid exists, otherwise
		// the account's "from" override, otherwise the request's from address.
		if (emailAccountProps.getProperty("useUidAsFrom", "false").equalsIgnoreCase("true") && Utility.notNullOrEmpty(sUID)) {
			sEmailAddress = sUID;
		} else if (Utility.notNullOrEmpty(sOverrideFromAddress)) {
			sEmailAddress = sOverrideFromAddress;
		}

		InternetAddress iaFromEmailAddress = new InternetAddress(sEmailAddress, sDisplayName);
		return iaFromEmailAddress;
	}

	/**
	 * A "replyto" in the request wins and carries no display name. Otherwise the account's
	 * "replyTo" is used, or the from address when "useFromAsReplyTo" is true. A comma-separated
	 * value gives several addresses, and only the first gets a display name. When nothing applies
	 * it returns an empty array, which clears Reply-To.
	 */
	private InternetAddress[] getReplyTo(String sFromAddress, Properties emailAccountProps, JSONObject jsomMsg)
			throws UnsupportedEncodingException {

		InternetAddress iaReplyToArray[] = null;

		String sReplyToDisplayName = null;
		String sReplyToAddress = null;
		boolean isFromCommandLine = false;
		boolean bUseFromAsReplyTo = false;

		String sCommandLineReplyTo = jsomMsg.optString("replyto");
		if (Utility.notNullOrEmpty(sCommandLineReplyTo)) {
			sReplyToAddress = sCommandLineReplyTo;
			isFromCommandLine = true;
		} else {
			String sExplicitReplyToAddress = emailAccountProps.getProperty("replyTo");
			String sUseFromAsReplyTo = emailAccountProps.getProperty("useFromAsReplyTo");
			if (Utility.notNullOrEmpty(sUseFromAsReplyTo) && sUseFromAsReplyTo.equalsIgnoreCase("true")) {
				bUseFromAsReplyTo = true;
			}
			if (Utility.notNullOrEmpty(sExplicitReplyToAddress)) {
				sReplyToAddress = sExplicitReplyToAddress;
			} else if (bUseFromAsReplyTo) {
				sReplyToAddress = sFromAddress;
			}
		}
		String[] sReplyToAddressArray = new String[0];
		if (Utility.notNullOrEmpty(sReplyToAddress)) {
			sReplyToAddressArray = sReplyToAddress.split(",");
		}

		if (!isFromCommandLine) {
			String sExplicitReplyToDisplayName = emailAccountProps.getProperty("replyToDisplayName");
			String sFromDisplayName = emailAccountProps.getProperty("displayName");

			// The account display name is copied only when an explicit account reply-to equals the
			// from address, ignoring case. It is not copied when the address came from
			// useFromAsReplyTo.
			if (Utility.notNullOrEmpty(sExplicitReplyToDisplayName)) {
				sReplyToDisplayName = sExplicitReplyToDisplayName;
			} else if (sReplyToAddress != null && Utility.notNullOrEmpty(sFromDisplayName)
					&& sReplyToAddress.equalsIgnoreCase(sFromAddress) && !bUseFromAsReplyTo) {
				sReplyToDisplayName = sFromDisplayName;
			}
			// An explicit reply-to display name with no reply-to address makes the from address
			// the reply-to, so the name has an address to go with.
			if (sReplyToAddress == null && sReplyToDisplayName != null) {
				sReplyToAddressArray = new String[] { sFromAddress };
			}
		}

		if (sReplyToAddressArray.length > 0) {
			iaReplyToArray = new InternetAddress[sReplyToAddressArray.length];
			InternetAddress iaReplyTo = null;
			for (int i = 0; i < sReplyToAddressArray.length; i++) {
				if (i == 0) {
					iaReplyTo = new InternetAddress(sReplyToAddressArray[i], sReplyToDisplayName);
				} else {
					iaReplyTo = new InternetAddress(sReplyToAddressArray[i], null);
				}

				iaReplyToArray[i] = iaReplyTo;
			}
		} else {
			iaReplyToArray = new InternetAddress[0];
		}
		return iaReplyToArray;
	}

	/**
	 * Returns one error per address that InternetAddress or addRecipient rejects, in the form
	 * "address  :  message". A rejected address is left out, and the build carries on.
	 */
	private ArrayList<String> addRecipientsToMessage(Message mEmail, RecipientType rtype, List<Object> lstAddresses,
			List<String> lstKnowBadAddresses, List<String> lstAlreadySentAddresses) {
		ArrayList<String> alMalformedAddressErrors = new ArrayList<String>();
		if (null != lstAddresses) {
			boolean hasA_TO = false;
			String sEmailAddress = null;
			Iterator<Object> iterAddress = lstAddresses.iterator();
			while (iterAddress.hasNext()) {
				sEmailAddress = (String) iterAddress.next();
				postLog("Attempting to add recipient: " + rtype + " " + sEmailAddress, 7);
				// Known-bad addresses are always left out, whatever their recipient type.
				if (null != lstKnowBadAddresses && lstKnowBadAddresses.contains(sEmailAddress)) {
					continue;
				}

				// skip addresses that already received the message, but keep one TO recipient
				if (null != lstAlreadySentAddresses
						&& lstAlreadySentAddresses.contains(sEmailAddress)
						&& (!rtype.equals(RecipientType.TO) || (rtype.equals(RecipientType.TO) && hasA_TO))) {
					postLog("Already successfully received this message.  We'll not retransmit to them.",
							4);
					continue;
				}
				try {
					mEmail.addRecipient(rtype, new InternetAddress(sEmailAddress));
					postLog("Added recipient: " + rtype + " " + sEmailAddress, 7);
					if (!hasA_TO && rtype.equals(RecipientType.TO)) {
						hasA_TO = true;
					}
				} catch (Exception e) {
					alMalformedAddressErrors.add(sEmailAddress + "  :  " + e.getMessage());
					postLog("Invalid email address: " + e.toString(), 3);
				}
			}
		}
		return alMalformedAddressErrors;
	}
	/**
	 * Takes a file list of mostly email addresses, checks them for validity, and adds the valid ones to the message. Ignores addresses found in the
	 * lstKnowBadAddresses list. Returns the error messages for addresses that weren't valid
	 *
	 * @param mEmail
	 * @param rtype
	 * @param sRecipientListFileName
	 * @return list of malformed address errors
	 * @throws LcMailNonAlertingException
	 */
	private ArrayList<String> addRecipientsFromList(Message mEmail, RecipientType rtype,
			String sRecipientListFileName, List<String> lstKnowBadAddresses, List<String> lstAlreadySentAddresses)
			throws LcMailNonAlertingException {
		// The caller gets file read failures as LcMailNonAlertingException, and they propagate out
		// of createMessage and getMimeMessage.
		Properties propRecipients = new Properties();
		ArrayList<String> alMalformedAddressErrors = new ArrayList<String>();
		try {
			if (lstKnowBadAddresses != null) {
				postLog("List of known bad addresses:", 7);
				for (String s : lstKnowBadAddresses) {
					postLog(s, 7);
				}
			}
			// The flag belongs to this file only, so the same keep-one-TO rule as
			// addRecipientsToMessage applies to it on its own.
			boolean hasA_TO = false;
			FileInputStream fisRecipeints = new FileInputStream(sRecipientListFileName);
			InputStreamReader isrRecipients = new InputStreamReader(fisRecipeints, Charset.forName("cp850"));
			BufferedReader brRecipientFileReader = new BufferedReader(isrRecipients);
			propRecipients.load(brRecipientFileReader);
			// Each whole key is an address and values are ignored. The key set has no order, so
			// addresses are not added in file order.
			Set<String> keys = propRecipients.stringPropertyNames();
			Iterator<String> iter = keys.iterator();
			String sEmailAddress = null;
			while (iter.hasNext()) {
				sEmailAddress = iter.next();
				if (sEmailAddress != null) {
					sEmailAddress = Utility.convertCharset(sEmailAddress, "cp850", "utf-8").trim();
				}
				postLog("Adding recipient from file: " + sEmailAddress, 7);
				if (null != lstKnowBadAddresses && lstKnowBadAddresses.contains(sEmailAddress)) {
					continue;
				}

				// skip addresses that already received the message, but keep one TO recipient
				if (null != lstAlreadySentAddresses
						&& lstAlreadySentAddresses.contains(sEmailAddress)
						&& (!rtype.equals(RecipientType.TO) || (rtype.equals(RecipientType.TO) && hasA_TO))) {
					postLog(sEmailAddress
							+ " already successfully received this message.  We'll not retransmit to them.",
							4);
					continue;
				}
				try {
					mEmail.addRecipient(rtype, new InternetAddress(sEmailAddress));
					if (!hasA_TO && rtype.equals(RecipientType.TO)) {
						hasA_TO = true;
					}
				} catch (Exception e) {
					alMalformedAddressErrors.add(sEmailAddress + "  :  " + e.getMessage());
					postLog("Invalid email address: " + e.toString(), 4);
				}
			}
		} catch (FileNotFoundException e) {
			EmailUtil.logException("Error Reading Recipient List file: " + e.toString(), sLogPrefix, e);
			throw new LcMailNonAlertingException(e);
		} catch (IOException e) {
			EmailUtil.logException("Error Reading Recipient List file: " + e.toString(), sLogPrefix, e);
			throw new LcMailNonAlertingException(e);
		}
		return alMalformedAddressErrors;
	}

	private ArrayList<String> addRecipientsFromList(Message mEmail, String sRecipientListFileName,
			List<String> lstKnowBadAddresses, List<String> lstAlreadySentAddresses) throws LcMailNonAlertingException {
		Properties propRecipients = new Properties();
		ArrayList<String> alMalformedAddressErrors = new ArrayList<String>();
		try {
			if (lstKnowBadAddresses != null) {
				postLog("List of known bad addresses:", 7);
				for (String s : lstKnowBadAddresses) {
					postLog(s, 7);
				}
			}
			FileInputStream fisRecipeints = new FileInputStream(sRecipientListFileName);
			InputStreamReader isrRecipients = new InputStreamReader(fisRecipeints, Charset.forName("cp850"));
			BufferedReader brRecipientFileReader = new BufferedReader(isrRecipients);
			propRecipients.load(brRecipientFileReader);
			Set<String> keys = propRecipients.stringPropertyNames();
			Iterator<String> iter = keys.iterator();
			String sEntry;
			String sEmailAddress = null;
			RecipientType rtype = null;
			boolean hasA_TO = false;
			while (iter.hasNext()) {
				sEntry = iter.next();
				if (sEntry.startsWith("TO.")) {
					sEmailAddress = sEntry.substring(3);
					rtype = RecipientType.TO;
				} else if (sEntry.startsWith("CC.")) {
					sEmailAddress = sEntry.substring(3);
					rtype = RecipientType.CC;
				} else if (sEntry.startsWith("BCC.")) {
					sEmailAddress = sEntry.substring(4);
					rtype = RecipientType.BCC;
				}
				if (sEmailAddress != null) {
					sEmailAddress = Utility.convertCharset(sEmailAddress, "cp850", "utf-8").trim();
				}
				postLog("Trying to add recipient from file: " + sEmailAddress, 7);
				if (null != lstKnowBadAddresses && lstKnowBadAddresses.contains(sEmailAddress)) {
					continue;
				}

				// skip addresses that already received the message, but keep one TO recipient
				if (null != lstAlreadySentAddresses
						&& lstAlreadySentAddresses.contains(sEmailAddress)
						&& (!rtype.equals(RecipientType.TO) || (rtype.equals(RecipientType.TO) && hasA_TO))) {
					postLog(sEmailAddress
							+ " already successfully received this message.  We'll not retransmit to them.",
							4);
					continue;
				}
				try {
					mEmail.addRecipient(rtype, new InternetAddress(sEmailAddress));
					postLog("Added recipient: " + sEmailAddress, 7);
					if (!hasA_TO && rtype.equals(RecipientType.TO)) {
						hasA_TO = true;
					}
				} catch (Exception e) {
					alMalformedAddressErrors.add(sEmailAddress + "  :  " + e.getMessage());
					postLog("Invalid email address: " + e.toString(), 3);
				}
			}
		} catch (FileNotFoundException e) {
			EmailUtil.logException("Error Reading Recipient List file: " + e.toString(), sLogPrefix, e);
			throw new LcMailNonAlertingException(e);
		} catch (IOException e) {
			EmailUtil.logException("Error Reading Recipient List file: " + e.toString(), sLogPrefix, e);
			throw new LcMailNonAlertingException(e);
		}
		return alMalformedAddressErrors;
	}

	/**
	 * Paths are split on single spaces, unlike the whitespace split in validateFiles. Each line is
	 * read as cp850 and given a "\n" ending, so CRLF line endings become LF. On an IOException the
	 * error is logged and null is returned.
	 */
	private String buildBodyFromFiles(String strPathNames) {
		String strBodyText = null;
		try {
			StringBuffer sbBodyText = new StringBuffer();
			if (strPathNames != null) {
				String[] strsFiles = strPathNames.split(" ");
				for (int i = 0; i < strsFiles.length; i++) {
					FileInputStream fisMessage = new FileInputStream(strsFiles[i]);
					InputStreamReader isrMessage = new InputStreamReader(fisMessage, Charset.forName("cp850"));
					BufferedReader brMessageFileReader = new BufferedReader(isrMessage);
					String strInput = null;
					while ((strInput = brMessageFileReader.readLine()) != null) {
						sbBodyText.append(strInput);
						sbBodyText.append("\n");
					}
					brMessageFileReader.close();
				}
			}
			strBodyText = Utility.convertCharset(sbBodyText.toString(), "cp850", "utf-8");
		} catch (IOException e) {
			EmailUtil.logException("Problem with message while adding adding text form file: " + e.toString(),
					sLogPrefix, e);
		}
		return strBodyText;
	}

	/**
	 * Picks each attachment's display name in this order: a ";name" suffix in the entry, then the
	 * names list at the same position, then the file name taken from the path.
	 */
	private void addAttachemntsToMultipart(Multipart mpContent, List<Object> lstAttachments, List<Object> lstAttachmentNames) {
		postLog("[addAttachemntsToMultipart] Adding attachments to multipart...", 7);
		if (lstAttachmentNames != null) {
			postLog("[addAttachemntsToMultipart] Names list size:" + lstAttachmentNames, 7);
		}
		int index = 0;
		String sFileName = null;
		Iterator<Object> iterFilePath = lstAttachments.iterator();
		String sFilePathEntry = null;
		while (iterFilePath.hasNext()) {
			sFilePathEntry = (String) iterFilePath.next();
			// An entry without the separator gives a one-element array, so element 0 is always the
			// file path.
			String[] sFileInfoArray = sFilePathEntry.split(ATTACHMENT_NAME_SEPARATOR);
			BodyPart bpAttachment = new MimeBodyPart();
			// FileDataSource does not open the file here. A MessagingException while setting up
			// this part is logged, and the attachment is dropped.
			DataSource dsFileAttachment = new FileDataSource(sFileInfoArray[0]);
			try {
				bpAttachment.setDataHandler(new DataHandler(dsFileAttachment));
				if (sFileInfoArray.length > 1) {
					// the file name is included in the array
					sFileName = sFileInfoArray[1];
					postLog("Naming attachment entry: " + sFileName, 7);
					bpAttachment.setFileName(sFileName);
				} else {
					// we need to name the file based on its presence in the
					// lstAttachmentName list
					if (lstAttachmentNames != null && lstAttachmentNames.size() > index) {
						// a file name is at this location in the names array
						sFileName = (String) lstAttachmentNames.get(index);
						postLog("Naming file from list of names: " + sFileName, 7);
						bpAttachment.setFileName(sFileName);
					} else {
						// a file name is not mapped to this location of the
						// list
						int iNameOffset = sFileInfoArray[0].lastIndexOf(SEPERATOR);
						// This branch runs only when the entry has no separator, so the entry and
						// element 0 are the same string. For example "/data/out/report.pdf" is
						// named "report.pdf".
						bpAttachment.setFileName(sFilePathEntry.substring(iNameOffset + 1));
					}
				}

				mpContent.addBodyPart(bpAttachment);
				// Counts attachments added, which is the position used to look up a name in
				// lstAttachmentNames.
				index++;
			} catch (MessagingException e) {
				postLog("Error while adding attachments: " + e.toString(), 3);
			}
		}
		postLog("[addAttachemntsToMultipart] Finished adding attachments to multipart.", 7);

	}

	/**
	 * Each key in the properties file is a path and its value is an optional display name. They
	 * become "path;name" entries for addAttachemntsToMultipart, with no names list. Read errors
	 * are logged, and the message is built without these attachments.
	 */
	private void addAttachemntsFromList(Multipart mpContent, String strListPath) {
		Properties propAttachments = new Properties();
		try {
			// Properties.load with an InputStream reads the file as ISO-8859-1, unlike the
			// recipient lists, which are read as cp850.
			propAttachments.load(new FileInputStream(strListPath));
			ArrayList<Object> alAttachments = new ArrayList<Object>();
			String sFilePath = null;
			String sFileName = null;
			Set<Object> setPaths = propAttachments.keySet();
			Iterator<Object> iter = setPaths.iterator();
			while (iter.hasNext()) {
				sFilePath = (String) iter.next();
				postLog(
						"Preparing to attachment file:" + sFilePath + " as "
								+ propAttachments.getProperty(sFilePath), 4);
				StringBuffer sbListEntry = new StringBuffer();
				sbListEntry.append(sFilePath);
				sFileName = propAttachments.getProperty(sFilePath);
				if (Utility.notNullOrEmpty(sFileName)) {
					sbListEntry.append(ATTACHMENT_NAME_SEPARATOR);
					sbListEntry.append(sFileName);
				}
				alAttachments.add(sbListEntry.toString());
			}
			addAttachemntsToMultipart(mpContent, alAttachments, null);
		} catch (FileNotFoundException e) {
			EmailUtil.logException("Error Reading Attachment List file: " + e.toString(), sLogPrefix, e);
		} catch (IOException e) {
			EmailUtil.logException("Error Reading Attachment List file: " + e.toString(), sLogPrefix, e);
		}
	}
}
