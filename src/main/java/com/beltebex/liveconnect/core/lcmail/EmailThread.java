package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.core.AdvancedClient;
import com.beltebex.liveconnect.core.Utility;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to a Mail Server and processes all Email Requests for it.
 */
public class EmailThread extends BaseMailClass implements Runnable {


	public enum RunStatus {NOT_STARTED, STARTING, RUNNNING, PAUSING, PAUSED, STOPPING, STOPPED};

	public enum UpdateType {SENT, SENT_WITH_NOTES, FAILED_WILL_RETRY, FAILED, NO_MORE_RETRIES};

	private static final String[] ME_RETRY_EXCLUSIONS = {"recipient", "starttls", "invalid address",
		"unregistered domain", "authenticationfailedexception"};
	/**
	 * Lower-case fragments that cancel a keyword exclusion. "temporar" matches both "temporary"
	 * and "temporarily".
	 */
	private static final String[] ME_RETRY_EXCLUSION_EXCEPTIONS = {"temporar", "try again"};

	/**
	 * Matches an SMTP 5xx reply followed by an enhanced status code, such as "552 5.3.4" or
	 * "550-5.1.1". A bare "421:" has no dotted code, so it never matches and stays retryable.
	 */
	private Pattern patExclusions = Pattern.compile("[5]\\d{2}[ -]\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}");

	private static final String UPDATE_STATUS_JSON = "{\"command\":\"updateMessage \", \"appId\": \"LCMAIL\"}";
	private static final String TEST_UPDATE_STATUS_JSON = "{\"command\":\"ping \", \"appId\": \"TESTAPP\"}";
	private static final String UPATE_KEY_STATUS = "status";
	private static final String UPATE_KEY_DETAILS = "details";


	private static final long DEFAULT_MAX_IDLE_MS = 300000;  //  Defaults to 5 minutes

	private static final String LOCALHOST = "127.0.0.1";

	private static int ID_COUNT = 0;


	// Used in determining whether to build a new session when re-attempting a transmission.
	private boolean hasSentAtLeastOnce = false;

	// Controlled Private
	private AdvancedClient lcClient;

	// Controlled Configuraiton
	private Properties propEmailConfig;
	private long lMaxIdleMilliseconds = 0;
	private EmailRequestQueue emQueueByHostId;

	// Controlled State  -- would like to wrap in synch in case we need to mock resource.
	private RunStatus rsStatus = RunStatus.NOT_STARTED;
	private long lStartTimestamp;
	private long lLastProcessedTimestamp;
	private String sEmailHostId;
	private EmailRequest currentEmailRequest;

	// Session
	private Session sessThreadEmailSession;
	private Transport trnThreadEmailTransport;

	/**
	 *  Executing Thread needs to call stop when finished
	 *
	 * @param sHostId
	 * @param propEmailThreadConfig (NOT USED YET)
	 */
	public EmailThread(String sHostId, Properties propEmailThreadConfig, EmailRequestQueue emqEmailQueue, long lMaxIdleSeconds) throws IOException {

		// Ids come from a static counter: EMT_0, EMT_1, and so on.
		sId = "EMT_" + ID_COUNT++;

		postLog("Creating an EmailThread for " + sHostId, 3);

		this.propEmailConfig = propEmailThreadConfig;
		this.emQueueByHostId = emqEmailQueue;
		this.sEmailHostId = sHostId;

		// Values under 60 seconds fall back to the default. For example, 120 becomes 120000 ms,
		// and 30 becomes 300000 ms.
		if (lMaxIdleSeconds > 59) {
			this.lMaxIdleMilliseconds = lMaxIdleSeconds * 1000;
		} else {
			this.lMaxIdleMilliseconds = DEFAULT_MAX_IDLE_MS;
		}
		// Starting the clock at construction makes the idle countdown run before the first request
		// arrives.
		this.lLastProcessedTimestamp = (new Date()).getTime();

		this.lcClient = new AdvancedClient(LOCALHOST, LiveConnect.getPort(), this.sId);

	}

	public EmailThread clone() {

		EmailThread emtClone = null;

		try {
			// The stored milliseconds are converted back to seconds for the constructor. 300000
			// becomes 300, which passes the 59-second check, so the clone keeps the same idle
			// limit.
			emtClone = new EmailThread(this.sEmailHostId, null, this.emQueueByHostId, this.lMaxIdleMilliseconds / 1000);
		} catch (IOException e) {
			EmailUtil.logException(e);
		}

		return emtClone;
	}

	@Override
	public void run() {

		postLog("Starting an EmailThread for " + this.sEmailHostId, 3);

		try {

			this.rsStatus = RunStatus.STARTING;
			this.lStartTimestamp = (new Date()).getTime();

			while (rsStatus != RunStatus.STOPPED) {

				switch (rsStatus) {
				// The fall-through is intended. PAUSING becomes PAUSED and sleeps in the same
				// pass. While PAUSED, the queue is not polled until something else changes the
				// status.
				case PAUSING:
					rsStatus = RunStatus.PAUSED;
				case PAUSED:
					postLog("Paused " + this.sEmailHostId, 3);
					Thread.sleep(1000);
					continue;
				case RUNNNING:
					break;
				// The first pass after start processes the queue immediately.
				case STARTING:
					rsStatus = RunStatus.RUNNNING;
					break;
				// The while condition then ends the loop, and finally closes the transport.
				case STOPPING:
					rsStatus = RunStatus.STOPPED;
					postLog("Stopped " + this.sEmailHostId, 3);
					continue;
				// NOT_STARTED and any other status just loop without polling.
				default:
					continue;
				}

				try {

					this.currentEmailRequest = this.emQueueByHostId.poll(sEmailHostId);

					if (this.currentEmailRequest != null) {

						this.lLastProcessedTimestamp = (new Date()).getTime();

						// The timestamp was already refreshed, so a queue holding only delayed
						// requests keeps the thread from idling out.
						if (this.currentEmailRequest.isDelayed()) {
							postLog("Too early to process message " + currentEmailRequest.getRequestId() + ". Returning it to the queue. ", 7);
							this.emQueueByHostId.add(this.currentEmailRequest);
						} else {

							postLog("Processing a message " + currentEmailRequest.getRequestId() + " for " + this.sEmailHostId, 4);

							boolean useStaticTransport = false;
							// Re-use an existing session if we can (if we are retrying, and not known to be a send failure)
							MimeMessage mimeMsg = null;
							// A request that already holds a MIME message has been attempted
							// before.
							if (this.currentEmailRequest.getMimeMessage() != null) {   // Attempt to retry

								int iRetryCount;

								postLog("Assessing ability to retry a transmission. ", 7);

								// Retries are exhausted. currentEmailRequest is cleared so the
								// outer catch cannot report this request a second time.
								if (!this.currentEmailRequest.canRetry()) {
									postLog("No more retries for Email Request: " + this.currentEmailRequest.getRequestId(), 4);
									submitUpdate(this.currentEmailRequest, UpdateType.NO_MORE_RETRIES);
									this.currentEmailRequest.deleteWorkFiles();
									this.currentEmailRequest = null;
									continue;
								}


								iRetryCount = this.currentEmailRequest.incrementRetryCount();
								postLog("Retry " + iRetryCount + " for Email Request: " + this.currentEmailRequest.getRequestId(), 4);

								// A stored MIME message is reused only if the last failure was not
								// a SendFailedException and its session can still connect.
								// Otherwise it is rebuilt on the thread's session.
								if (! this.currentEmailRequest.isSendFailedException()) {
									postLog("Trying to use an existing MIME message. ", 7);
									mimeMsg = this.currentEmailRequest.getMimeMessage();
									Session msgSession = mimeMsg.getSession();
									if (! isSessionValid(msgSession)) {
										mimeMsg = null;
									} else {
										useStaticTransport = true;
									}
								}
							}

							// This must run before the non-static send below, because getSession
							// is what connects trnThreadEmailTransport.
							if (mimeMsg == null) {
								Session mailSession = getSession(this.currentEmailRequest);
								mimeMsg = this.currentEmailRequest.getMimeMessage(mailSession);
							}


							UpdateType updateType = UpdateType.FAILED;
							boolean willRetry = false;
							boolean didSend = false;

							try {

								postLog("All Recipients: " + this.currentEmailRequest.getAllRecipients(), 7);


								// Throw exceptions if we want to test failed transmission.
								throwTestExceptions(this.currentEmailRequest);



								// May be able to get different exceptions by grouping recipients...
								if (useStaticTransport)
									Transport.send(mimeMsg);
								else
									trnThreadEmailTransport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());

								// TODO: Serialize Message (?)  Or include in email subject a flag to send it back?

								postLog("Time to transmit: " + ((new Date()).getTime() - lLastProcessedTimestamp) + " ms", 4);

								// Successfully sent the message
								this.currentEmailRequest.clearException();
								didSend = true;
								hasSentAtLeastOnce = true;
								updateType = UpdateType.SENT;

							} catch (SendFailedException sfe) {

								postLog("Send Failed Exception encountered: " + sfe, 1);

								// Returns true when at least one recipient was accepted. A partial
								// delivery is therefore reported as SENT.
								didSend = this.currentEmailRequest.setSendFailedException(sfe);

								String sMsg = "Message was not sent to ANY recipients.";

								if (didSend) {
									updateType = UpdateType.SENT;
									sMsg = "Message was sent to SOME recipient.";
									hasSentAtLeastOnce = true;
								}

								// After a SendFailedException, the retry decision depends only on
								// the request's retry budget, not on the exception text.
								willRetry = this.currentEmailRequest.canRetry();

								// Need to get valid logic from the exception to determine whether to retry this request.


								if (willRetry) {
									sMsg += " We will resubmit.";
								} else {
									sMsg += " We are not resubmitting.";
								}
								postLog(sMsg, 1);


							} catch (MessagingException me) {   // Message Exception raised for ANY reason

								// Did NOT send to ANY recipients.

								postLog("Messaging Exception encountered: " + me, 1);
								EmailUtil.logException(me);
								// Clearing first means a SendFailedException from an earlier
								// attempt no longer counts in the retry check, so the next retry
								// may reuse the MIME message.
								this.currentEmailRequest.clearException();
								this.currentEmailRequest.setExceptionMessage(me.getMessage());

								willRetry = canRetry(me) && this.currentEmailRequest.canRetry();

								String sMsg = "We will not resubmit.";
								if (willRetry) {
									sMsg = "We will resubmit.";
								}
								postLog(sMsg, 1);

							} catch (Exception e) {
								postLog("Exception encountered: " + e, 1);
								EmailUtil.logException(e);
								this.currentEmailRequest.setExceptionMessage(e.getMessage());
							}  // End Try Catch Transport



							// Until this thread has delivered at least once, any failure retires
							// it and asks for a replacement. restart only marks the thread
							// STOPPING, so this request is still reported and requeued below.
							if (! didSend) {
								// Reset the thread if it has never sent.
								// This will occur due to rogue sessions, but can't find a way to test the validity of the session
								// if this is a problem.
								if (! hasSentAtLeastOnce) {
									this.restart();
								}

								if (willRetry) {
									updateType = UpdateType.FAILED_WILL_RETRY;
								}
							}


							if (updateType == UpdateType.SENT || updateType == UpdateType.SENT_WITH_NOTES) {
								this.currentEmailRequest.deleteWorkFiles();
							}

							submitUpdate(this.currentEmailRequest, updateType);

							if (willRetry) {
								String sMsg = "About to resubmit.  It will be Retry " + this.currentEmailRequest.getRetryCount() + " for Message ID: " + this.currentEmailRequest.getRequestId();
								postLog(sMsg, 4);
								this.currentEmailRequest.setDelay(-1);  // TODO: Delay forward by increasing exponentials of two minutes.
								this.emQueueByHostId.add(this.currentEmailRequest);
							} else {
								// Stop fully processing this request....
								this.currentEmailRequest.deleteWorkFiles();
							}

						}

					} else {
						// Nothing in queue


						// Kill myself if too long idle is too long.
						long now = (new Date()).getTime();

						// With the default, the thread stops once nothing has been polled for more
						// than 300000 ms (5 minutes).
						if ( (now - this.lLastProcessedTimestamp) > this.lMaxIdleMilliseconds) {
							postLog("Stopping idle Email Thread.", 7);
							this.stop();
						}

					}

				} catch (Exception e) {
					postLog("Unexpected Error while processing. " + e.getMessage(), 1);
					EmailUtil.logException("Unexpected Error while processing. ", this.sLogPrefix, e, 5);
					if (this.currentEmailRequest != null) {
						this.currentEmailRequest.setExceptionMessage(e.getMessage());
						submitUpdate(this.currentEmailRequest, UpdateType.FAILED);     // TODO:  What makes the most sense here??

						// The attribute defaults to "false", so requests without it take the
						// restart branch below.
						if (this.currentEmailRequest.getMessageAttribute("xloadtestx", EmailRequest.AttributeType.BOOLEAN, "false").equals("true")) {
							// This is an intentional load test.  Pause to prevent DOS
							postLog("This is a load test.  Pausing before continuing.", 4);
							try {
								Thread.sleep(800);
							} catch (Exception e1) {
							}
						} else if (! this.hasSentAtLeastOnce) { // Increase likelihood for a working thread by reaching out....
							// This is probably an unrecoverable error, so join a new thread!
							this.restart();
						}

					}
				}


				// Between passes the thread sleeps 200 ms, so it polls at most about five times a
				// second.
				Thread.sleep(200);

			}  // Thread still active

		} catch (Exception e) {
			EmailUtil.logException(e);
			postLog("Shutting down this thread and starting a new one.", 4);
			EmailManager.getInstance().replaceThread(this);
		} finally {
			this.shutdown();
		}

	}



	private void throwTestExceptions(EmailRequest emRequest) throws MessagingException {

		// The test hooks fire only while the retry count is below 5.
		if (emRequest.getRetryCount() < 5) {

			JSONObject jsonOriginalRequest = emRequest.getMessageDetails();

			// Test different kinds of exceptions
			boolean isTest = false;
			isTest = jsonOriginalRequest.optBoolean(EmailRequest.JSON_KEY_ME_4XX, false);
			if (isTest) {
				postLog("*** TESTING Message Exception 4xx handling...", 1);
				// This text has no enhanced code, so canRetry leaves it retryable. The 552 5.3.4
				// text below matches the pattern and is not retried.
				throw new MessagingException("421: Too many concurrent connections from client IP");
			}

			isTest = jsonOriginalRequest.optBoolean(EmailRequest.JSON_KEY_ME_5XX, false);
			if (isTest) {
				throw new MessagingException("552 5.3.4 Message size exceeds fixed maximum message size.");
			}

		}
	}




	// Logic for whether to retry or not based upon the exception.
	private boolean canRetry(MessagingException me) {

		boolean retry = true;

		// toString includes the exception class name, so class names such as
		// AuthenticationFailedException can match the keywords.
		String sExceptionText = me.toString();    // Not using getNextException because of expanding SMTP error codes and multiple exceptions....
		Matcher m = this.patExclusions.matcher(sExceptionText);

		// The reply code is checked before the keywords, so any 5xx reply with an enhanced code
		// blocks a retry even when the text says "try again".
		if (m.find()) {						// Trying to test for error code first since the threshold is so low.
			retry = false;
			postLog("Excluded from retry due to 5XX SMTP response code.", 4);
		} else if (Utility.containsAny(sExceptionText, ME_RETRY_EXCLUSIONS) && (!Utility.containsAny(sExceptionText, ME_RETRY_EXCLUSION_EXCEPTIONS)) ) {
			retry = false;
			postLog("Excluded from retry due to keywords in the SMTP response.", 4);
		}

		return retry;
	}


	/**
	 * Update the Email Requestor after message processing.
	 *
	 * @param updateType
	 */
	@SuppressWarnings("unused")
	private void submitUpdate(EmailRequest emRequest, UpdateType updateType) {

		String sMsgId = emRequest.getOriginalMessageId();

		// Requests with an empty original message id get no status update at all.
		if (! sMsgId.isEmpty() ){

			String sResponseMessage = emRequest.getResponseMessage();

			// A successful send that still carries response text, for example a partial-delivery
			// note, is reported as SENT_WITH_NOTES.
			if (updateType == UpdateType.SENT && !sResponseMessage.isEmpty() ) {
				updateType = UpdateType.SENT_WITH_NOTES;
			}



			String sResponseTemplate = UPDATE_STATUS_JSON;

			String sMockUpdate = emRequest.getMessageAttribute(EmailRequest.JSON_MOCK_UPDATE, EmailRequest.AttributeType.BOOLEAN, "false");

			if (Boolean.valueOf(sMockUpdate)) {
				sResponseTemplate = TEST_UPDATE_STATUS_JSON;  // For testing...
				postLog("** MOCK UPDATE REQUEST **", 1);
			}

			JSONObject jsonUpdateEmail = new JSONObject(sResponseTemplate);

			JSONObject jsonLcOptions = emRequest.getOriginalLcOptions();

			jsonUpdateEmail.put(EmailRequest.JSON_KEY_MSG_ID, sMsgId);
			// Echoing the original lc_options keeps continuations alive.
			jsonUpdateEmail.put(EmailRequest.JSON_KEY_LC_OPTIONS, jsonLcOptions);	// keep continuations alive.


			jsonUpdateEmail.put(UPATE_KEY_STATUS, updateType);
			jsonUpdateEmail.put(UPATE_KEY_DETAILS, sResponseMessage);


			try {
				this.lcClient.processRequest(jsonUpdateEmail, false, true);
				postLog("[submitUpdate] Update submitted for " + emRequest.getRequestId(), 7);
			} catch (Exception e) {
				String sMsg = "Failed to update mail status: " + e.getMessage();
				postLog(sMsg, 1);
				EmailUtil.logException(sMsg, this.sLogPrefix, e);  // TODO: removed severity.... may want to log ore introduce caused by.
			}

		} else {
			String sMsg = "[submitUpdate] No Message ID was specified for " + currentEmailRequest.getRequestId() + ", so no update is being submitted to the core system.";
			postLog(sMsg, 4);
			postLog("Details: " + currentEmailRequest, 5);

		}

	}

	private Session getSession(EmailRequest emailRequest) throws MessagingException, JSONException, LcMailException, IOException {

		postLog("[getSession] Checking for existing session. ", 7);

		// The cached session is kept only while its transport is connected or can reconnect.
		// Otherwise a new session and transport are built and connected.
		if (sessThreadEmailSession != null) {

			if (! this.isTransportValid(trnThreadEmailTransport)) {
				sessThreadEmailSession = null;
			}

		}

		if (sessThreadEmailSession == null) {


			Session sess = null;
			Transport transport = null;

			postLog("[getSession] Creating a new session. ", 7);
			try {
				sess = this.createNewSession(emailRequest);      // TODO: Should we pass this email session into here i case it has settings.
				transport = sess.getTransport(); 	// This returns the first transport.  Consider writing a different selection process down the road....
				transport.connect();				// Implement different connect methods based upon external config.
			} catch (JSONException | LcMailException | IOException e) {
				String sMsg = "[getSession] Exception while creating a session: " + e;
				postLog(sMsg, 1);
				EmailUtil.logException(sMsg, this.sLogPrefix, e);
				throw e;
			}


			this.sessThreadEmailSession = sess;
			this.trnThreadEmailTransport = transport;
		} else {
			postLog("[getSession] Using existing session. ", 7);
		}



		return this.sessThreadEmailSession;
	}



	private boolean isSessionValid(Session sess) {

		boolean isValid = true;

		if (sess != null ) {

			try {
				Transport t = sess.getTransport();		// Assume SMPTPS ?

				// Session.getTransport returns a new Transport, so this only probes that the
				// server accepts a connection. Transport.send opens its own connection.
				if (! t.isConnected()) {
					postLog("[isSessionValid] Reconnecting existing session.", 7);
					t.connect();
				}

			} catch (Exception e) {
				isValid = false;
				postLog("[isSessionValid] Couldn't connect existing session.", 7);
			}

		} else {
			isValid = false;
		}

		return isValid;

	}


	private boolean isTransportValid(Transport transport) {

		boolean isValid = true;

		if (transport != null ) {

			try {

				if (! transport.isConnected()) {
					postLog("[isTransportValid] Reconnecting existing transport.", 7);

					transport.connect();
				}

			} catch (Exception e) {
				// Attempt to close if possible
				isValid = false;
				// The failed transport is closed so that no half-open connection is left behind.
				try {transport.close();} catch (MessagingException e1) {}
				postLog("[isTransportValid] Couldn't connect existing transport.", 7);
			}

		} else {
			isValid = false;
		}

		return isValid;

	}


	private Session createNewSession(EmailRequest emailRequest) throws JSONException, LcMailException, IOException {



		Session sessNew = null;

		Properties propSendProperties = emailRequest.getSendProperties();
		String sHost = propSendProperties.getProperty("host", "");    // This needs to be called 'host' to be propagated to the mime message required to make it go... (Maybe different processing required in Client)


		if (sHost.isEmpty()) {		// Try the system default
			// TODO: test logic
			String sMailHost = propSendProperties.getProperty("MailHost");
			// System properties act only as defaults here. The put goes into this new object, not
			// the JVM-wide properties.
			Properties propSystem = new Properties(System.getProperties());
			if (sMailHost != null) {
				propSystem.put("mail.smtp.host", sMailHost);
			}
			sessNew = Session.getInstance(propSystem);
		} else {  // Build up configuration including the parameters added to the JSON of this request.
			// TODO: test logic

			Properties propMailServer = new Properties();

			// Authenticate ourselves

			String sClientId = null,
					sClientSecret = null,
					sClientTenant = null,
					sRefreshToken = null;
			boolean hasTokenExpired = false;


			String sOauthProvider = propSendProperties.getProperty("oauthProvider");


			//those properties are needed only to refresh the OAuth access token, so following code if to process refresh token
			if (Utility.notNullOrEmpty(sOauthProvider)) {
				sClientId = propSendProperties.getProperty("clientId", "");
				sClientSecret = propSendProperties.getProperty("clientSecret", "");
				sClientTenant = propSendProperties.getProperty("clientTenant", "");
				sRefreshToken = propSendProperties.getProperty("refreshToken", "");

				//remove, it is not needed ad we don't work with these property anymore
				propSendProperties.remove("oauthProvider");
				propSendProperties.remove("clientId");
				propSendProperties.remove("clientSecret");
				propSendProperties.remove("clientTenant");
				propSendProperties.remove("refreshToken");


				// refresh token if necessary

				String sTokenExirationDate = propSendProperties.getProperty("tokenExpiration");

				hasTokenExpired = EmailUtil.hasExpired(sTokenExirationDate);
			}

			// skip ports if they are defined in the properties!
			String sDotSetting = propSendProperties.getProperty("starttls.enable");
			String sUnderscoreSetting = propSendProperties.getProperty("starttls_enable");

			postLog("sDotSetting setting for start tls is:"+sDotSetting,11);
			postLog("sUnderscoreSetting setting for start tls is:"+sUnderscoreSetting,11);
			// Port 587 is set when either starttls spelling says "true". Port 465 is set when either
			// ssl spelling says "true", and because it runs second, it wins over 587.
			if("true".equalsIgnoreCase(sDotSetting) || "true".equalsIgnoreCase(sUnderscoreSetting)) {
				propMailServer.setProperty("mail.smtp.port", "587");
			}
			sDotSetting = propSendProperties.getProperty("ssl.enable");
			sUnderscoreSetting = propSendProperties.getProperty("ssl_enable");
			postLog("sDotSetting setting for ssl enable is:"+sDotSetting,11);
			postLog("sUnderscoreSetting setting for ssl enable is:"+sUnderscoreSetting,11);
			if("true".equalsIgnoreCase(sDotSetting) || "true".equalsIgnoreCase(sUnderscoreSetting)) {
				propMailServer.setProperty("mail.smtp.port", "465");
			}

			boolean isHostSet = false;
			String sPropName = null;
			String sPropValue = null;
			String sSettingName = null;

			// Copied keys run after the port defaults above, so an explicit "port" key overrides
			// them.
			Enumeration<?> enumPropName = propSendProperties.keys();

			while (enumPropName.hasMoreElements()) {
				sPropName = (String) enumPropName.nextElement();
				// Either key triggers host handling only once. The value is stored under "host",
				// so "resolveHost" is never copied as a setting.
				if (sPropName.equals("host") || (sPropName.equals("resolveHost"))) {
					if (isHostSet) {    // only the first host property in the list is selected.
						continue;
					}

					sHost = propSendProperties.getProperty("host");

					if ( Utility.getBooleanProperty(propSendProperties, "resolveHost", false) ) {   // Attempt to replace the IP address dynamically
						postLog("Resolving host: " + sHost, 3);
						sHost =  EmailUtil.getHostAddress(sHost, 5);
						// If resolution fails, the original host value is used.
						if ( Utility.isNullOrEmpty(sHost) ) {
							sHost = propSendProperties.getProperty("host");
							postLog("Failed to resolve host " + sHost + ".  Will use original host value.", 3);
						} else {
							postLog("Host resolved to: " + sHost, 3);
						}

					}

					sPropName = "host";
					sPropValue = sHost;
					isHostSet = true;
				} else {
					sPropValue = propSendProperties.getProperty(sPropName);
				}

				if (Utility.notNullOrEmpty(sPropValue)) {
					// Underscores become dots, so "starttls_enable" is stored as
					// "mail.smtp.starttls.enable".
					sSettingName = sPropName.replaceAll("_", ".");
					propMailServer.setProperty("mail.smtp."+sSettingName, sPropValue);
					postLog("Setting: mail.smtp."+sSettingName + ": " + (sPropName.equals("password") || sPropName.equals("clientSecret") ? "Removed For Logging" : sPropValue), 11);
				}


			}


			// Override username and password
			final String sUserId = propSendProperties.getProperty("uid");
			String sPassword = propSendProperties.getProperty("password");  // This might need to be json settings so that we can push back changes.  Or sendProp will be changed.

			// Authentication is used only when both uid and password are present. Otherwise the
			// session is built without an Authenticator.
			if (Utility.notNullOrEmpty(sUserId) && Utility.notNullOrEmpty(sPassword)) {

				propMailServer.setProperty("mail.smtp.auth", "true");  // TODO: test logic

				postLog("[getOutboundMailSession] hasTokenExpired: " +hasTokenExpired, 7);

				boolean isOauthMechanismDot = propMailServer.getProperty("mail.smtp.auth.mechanisms", "").indexOf("OAUTH")!=-1 ;
				boolean isOauthMechanismUnderscore = propMailServer.getProperty("mail.smtp.auth_mechanisms", "").indexOf("OAUTH")!=-1 ;

				// The password is replaced by a refreshed access token only when an OAUTH
				// mechanism is configured and the stored expiration has passed.
				if ((isOauthMechanismDot || isOauthMechanismUnderscore) && hasTokenExpired) {
					// refresh token if necessary
					sPassword = OAuthUtil.refreshAccess(sOauthProvider, sUserId, sClientTenant, sClientId, sClientSecret, sRefreshToken ,EmailUtil.getKey(),EmailUtil.getInitvector());
				}

				// An effectively final copy is needed because the Authenticator captures it.
				final String pw = sPassword;
				postLog("Making a session authenticator....uid: " + sUserId, 7);
				sessNew = Session.getInstance(propMailServer, new Authenticator() {  // TODO: consider caching mail sessions by id...
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(sUserId, pw);
					}
				});



			} else {
				propMailServer.setProperty("mail.smtp.auth", "false");
				postLog("No authentication required.", 7);
				sessNew = Session.getInstance(propMailServer);
			}

		}


		// How are we going to deal with invalid credentials?
		// TODO: Should we search for a different overriding parmas.json or something in order to determine different properties?


		postLog("Session Created.", 7);


		return sessNew;
	}


	public long getLastProcessedTimestamp() {
		return this.lLastProcessedTimestamp;
	}

	public void setLastProcessedTimestamp(long lLastProcessedTimestamp) {
		this.lLastProcessedTimestamp = lLastProcessedTimestamp;
	}


	private void shutdown() {

		postLog("Shutting down " + this.sEmailHostId, 3);

		this.rsStatus = RunStatus.STOPPED;

		// Close the session
		try {
			// The transport may be null if no session was ever created. The exception is ignored.
			this.trnThreadEmailTransport.close();
		} catch (Exception e) {}  // already closed or doesn't exist.
		trnThreadEmailTransport = null;
		sessThreadEmailSession = null;
		this.currentEmailRequest = null;
	}


	// Tell the thread to stop gracefully
	public void stop() {
		this.rsStatus = RunStatus.STOPPING;
	}


	public void pause() {
		// This goes straight to PAUSED, skipping PAUSING. Only a later status change resumes
		// polling.
		this.rsStatus = RunStatus.PAUSED;
	}

	// Retire this thread and instantiate and start a fresh one.
	private void restart() {
		// Retire this thread
		this.stop();

		// Create new Email Thread
		EmailManager.getInstance().replaceThread(this);

	}


	public long getRunDurationMilliseconds() {
		long duration = 0;

		if (this.lStartTimestamp > 0) {
			duration = (new Date()).getTime() - this.lStartTimestamp;
		}

		return duration;
	}


	public String getHostId() {
		return this.sEmailHostId;
	}


	public RunStatus getStatus() {
		return this.rsStatus;
	}

	public String getThreadId() {
		return this.sId;
	}

	public String toString() {
		return this.toString(false);
	}

	public String toString(boolean detailed) {


		StringBuilder sb = new StringBuilder(50);

		sb.append(this.getClass().getSimpleName());
		sb.append(":: Thread ID: ");
		sb.append(this.sId);
		sb.append(", Host ID: ");
		sb.append(this.sEmailHostId);


		if (detailed) {
			sb.append(", Run Duration (min): ");
			sb.append(Math.floor(getRunDurationMilliseconds() / 60000));
			sb.append(", Started: ");
			sb.append(new Date(this.lStartTimestamp));
		}

		sb.trimToSize();
		return sb.toString();
	}


	public void finalize() {

		try {
			this.sessThreadEmailSession = null;
			this.trnThreadEmailTransport.close();		// TODO: Detect if a transport still exists
		} catch (Exception e) {
		} finally {
			try {
				super.finalize();
			} catch (Throwable e) {}
		}
	}

}
