/*
 * Serves one client request that arrived on a socket and writes its JSON reply back as a single
 * line on the same socket, then closes the socket. run() parses the raw text into a Request and
 * rejects it as BUSY when the pool has no free process and the thread count is high. Otherwise it
 * sends the request to one of three places: built-in server commands, OAuth commands, or a DBC
 * process that is leased from DBCProcessPool or is the lock manager. The methods share the fields
 * out, crRequest, dbcp and jsonResponse, so run() must set crRequest and dbcp before
 * processCommand uses them. Failures become FAIL, BUSY or TIMEOUT replies built by sendResponse.
 * Files that the DBC reply lists under lcFilesToEncode are base64-encoded from the work path into
 * lcEncodedFiles and then deleted.
 */
package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.DBCProcessException;
import com.beltebex.liveconnect.DBCProcessPool;
import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.lcmail.OAuthUtil;
import com.beltebex.liveconnect.security.SecurityUtil;
import com.swc.fpjava.WorkName;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class represents a Socket session between the Variant App and the LC Server
 *  Each Communication request made by the Variant App is represented as exactly 1 Session object.
 *  The Session object manages the communications from the request until the reply is sent back.
 *  A Session object contains 0 or 1 DBC Process object.  A DBC Process  object represents the Communication Channel
 *  between the LC Server and the Beltebex3C Server.
 *  */
public class Session implements Runnable {
   /**
    * Starts at a random value from 1000 to 1999. Each constructor takes the current value as its
    * response ID and then increments it.
    */
   private static int iResponseCount = (new Random()).nextInt(1000) + 1000;
   /**
    * Takes two arguments, the response ID and the request ID. postLog passes "" for the request ID
    * until crRequest has been parsed.
    */
   private static String LOG_PREFIX = "ResponseID %s : RequestID %s";
   private String strResponseID;
   private Socket socApp;
   private PrintWriter out;
   private CoreDBCProcess dbcp;
   boolean bErrorState = false;
   private Request crRequest;
   private JSONObject jsonResponse;
   private String sDBCWorkPath;
   /**
    * Passed to SystemLog as the truncation length for each entry. It stays -1 unless
    * process.truncatedLogEntryLength parses as an int.
    */
   private int iTruncatedLogEntryLength = -1;

   private static final String ATT_NAME_ENCODE_FILES = "lcFilesToEncode";  // becomes an attribute in responseData
   private static final String ATT_NAME_ENCODED_FILES = "lcEncodedFiles"; // becomes an attribute in responseData
   /**
    * Marker in the raw DBC output. trimResponse keeps only the text between this marker and
    * RESPONSE_END.
    */
   private static final String RESPONSE_START = "~S_RESPONSE";
   private static final String RESPONSE_END = "~E_RESPONSE";
	private static final String DEFAULT_FAIL_MSG = "The system was unable to process your request.";
   private static final String BUSY_MSG = "The system is too busy.  Please try again later.";
   /**
    * Used only for callers that isApiRequest identifies. They get this HTTP status together with a
    * Retry-After header.
    */
   private static final int BUSY_HTTP_STATUS = 503;
   private static final int BUSY_RETRY_AFTER_SECONDS = 60;
   /**
    * Base reply for the server and OAuth handlers. Each handler then overwrites response and
    * responseFor, or adds fields to it.
    */
   private static final String RESPONSE_TEMPLATE = "{\"response\":\"FAIL\", \"responseData\":{}}";
   private static final String RESPONSE_ERROR_TEMPLATE = "{\"response\":\"ERROR\", \"responseData\":{}}";
	private static final String NOT_PROVIDED = "* NOT PROVIDED *";
   private static final String UNKNOWN_COMMAND_MSG = "The command provided is not implemented.";
   /**
    * Returned by both OAuth steps when provider is neither google nor microsoft
    * (case-insensitive), which includes a missing provider.
    */
   private static final String JSON_UNKNOWN_PROVIDER = "{\"response\":\"FAIL\", \"responseData\":{}, \"responseMessage\": \"Unknown provider. \"}"; 
   private static final String LC_RESPONSE_ATT = "response";
   private static final String LC_RESPONSE_MSG_ATT = "responseMessage";
   private static final String LC_RESPONSE_UNSUPPORTED = "UNSUPPORTED";
   
   /**
    * processCommand compares this with the time between construction and the start of processing.
    * A request that waited longer is answered with TIMEOUT and never reaches the DBC process.
    */
   private static final long DEFAULT_MAX_WAIT = 1000*10;  // 10 seconds
   private long lCreateStamp;
   /**
    * Filled from dbcp just before execution and written to the transaction log. It stays "" for
    * TIMEOUT replies and for failures before execution.
    */
   private String strProcessId = "";
   private String strSystemName = "";
   private String strRequest;
	private String strClientIP = "";

   
   /**
    * Only captures state and opens the writer; parsing waits until run(). The response ID is taken
    * here, so log lines written before parsing still carry it.
    */
   public Session(Socket socClient, String request) throws IOException {
      this.socApp = socClient;
      this.strRequest = request;
      strResponseID = String.valueOf(iResponseCount++);
      strClientIP = socApp.getInetAddress().getHostAddress();
      try {
         // Autoflush is on, so each println reaches the socket at once. On failure the exception
         // is logged and rethrown, and the Session is never built.
         out = new PrintWriter(socApp.getOutputStream(), true);
      } catch (IOException e) {
         this.postLog(e.getMessage(), 0);
         SystemLog.getInstance().printStackTrace(e,strSystemName);
         e.printStackTrace();
         throw e;
      }

      // To reduce log size, generally try to max length of entries printed in the log
      // but only if it is provided.
      String s = LiveConnect.getConfigSetting("process.truncatedLogEntryLength");
      // A missing or non-numeric setting leaves the length at -1.
      if (s != null) {
         try {
            iTruncatedLogEntryLength = Integer.parseInt(s);
         } catch (NumberFormatException e) {
            // eat this...don't set globally;
         }
      }
      // Taken after all setup, and this is the start point for the stale-request check in
      // processCommand.
      lCreateStamp = (new Date()).getTime();
      
   }
   private void postLog(String strMessage, int iLogLevel){
      postLog(strMessage, iLogLevel, true);
   }
   /**
    * With isLoggable false nothing is written. Example: response ID 1234 with no request yet gives
    * "ResponseID 1234 : RequestID  [Run Started]".
    */
   private void postLog(String strMessage, int iLogLevel, boolean isLoggable){
      if (isLoggable){
         SystemLog.getInstance().postMessage(String.format(LOG_PREFIX, strResponseID, (crRequest != null) ? crRequest.getRequestId() : "")
                           + " [" + strMessage + "]", iLogLevel, -1, iTruncatedLogEntryLength, strSystemName, null);
      }
   }
   /**
    * Runs on its own thread, one per socket. Each exception type maps to its own reply, and the
    * finally block always hands back the DBC process and closes the socket, even when sending the
    * reply failed.
    */
   public void run() {
      postLog("Run Started", 2);
      String sCommand = null;
      String sAppId = "";
      JSONObject jsonOriginalRequest = null;
      try {
         crRequest = new Request(strRequest);
         // Drops the raw text once it is parsed, so it is not held for the rest of the session.
         strRequest = null;
         crRequest.setClientIPAddress(strClientIP);
         strSystemName = crRequest.getRequestedSystem();
         jsonOriginalRequest = crRequest.getOriginalRequest();
         sCommand = jsonOriginalRequest.getString("command");
         if (sCommand == null) {
            sCommand = "processCommand";
         }

				// Rejects only when both conditions hold: no free process for the requested system
				// and more LC threads than the threshold. A free process lets the request go ahead
				// however many threads are running.
				int iBusyThreshold = LiveConnect.getBusyThresholdCount();
            if (DBCProcessPool.getInstance().getAvailableProcessCount(crRequest.getRequestedSystem()) == 0 &&
                    Utility.getLCThreadCount() > iBusyThreshold) {
               // handle so busy thread doens't blow up server
               LiveConnect.logTooBusyAndCheckForPause();
               // Caught below, where it is turned into a BUSY reply (with HTTP 503 for API
               // callers).
               throw new ExceededMaxThreadCountException("Exceeded " + iBusyThreshold + " total threads.");
				}

            sAppId = jsonOriginalRequest.getString("appId");
            // appId picks the handler. LCSERVER and OAUTHUTIL are answered inside this class and
            // lease no DBC process, so dbcp stays null for them.
            if (sAppId.equalsIgnoreCase("LCSERVER")) {
               processLCServerCommand(crRequest);
            } else if (sAppId.equalsIgnoreCase("OAUTHUTIL")) {
               processOauthCommand(crRequest);
            } else {
            // LOCKMAN uses the pool's lock manager rather than a leased process. The finally block
            // has to make the same choice when handing it back.
            if (sAppId.toUpperCase().equals("LOCKMAN")){
               dbcp = DBCProcessPool.getInstance().getLockManager(crRequest);
                     } else {
                        // The lease is keyed by strResponseID, and the same ID is passed when
                        // returning it in finally.
                        dbcp = (CoreDBCProcess) DBCProcessPool.getInstance().getProcess(strResponseID, crRequest);
            }
               processCommand(crRequest);
 
            }
      } catch (FileDecodeException fde) {
         // Raised by processCommand when decoding the request's attached files fails.
         try {
            sendError(sCommand, "There was an error decoding the attached files.");
         } catch (JSONException e) {
            SystemLog.getInstance().printStackTrace(e,strSystemName);
            e.printStackTrace();
         }
      } catch (DBCProcessException e) {
         postLog(e.getMessage(), 0);
         try {
            // Sends an alert with the command and app ID, then a default FAIL reply.
            Utility.sendAlert("Error processing command:  " + sCommand + "  ( App ID: " + sAppId + " )", e, crRequest.getRequestedSystem(), sAppId);
            sendError(sCommand);
         } catch (Exception eAlert) {
         }
         SystemLog.getInstance().printStackTrace(e,strSystemName);
         e.printStackTrace();
      } catch (ExceededMaxThreadCountException emt) {
         try {
            postLog("Server too busy.  Exception message is: " + emt.getMessage(), 1);
            // crRequest is already parsed here, because the busy check runs after parsing.
            Utility.sendAlert("Server too busy. ", emt, crRequest.getRequestedSystem(), null);
            sendBusyResponse(sCommand);
         } catch (Exception eAlert) {
         }
      } catch (SetSystemException sse) {
            try {
               sendError(sCommand, "An invalid system was requested.");
            } catch (JSONException e) {
         }
      } catch (Exception e) {
         // Covers everything else, including unparseable request text and a FileEncodeException.
         // sCommand may still be null, and sendError then puts in a placeholder name.
         SystemLog.getInstance().printStackTrace(e,strSystemName);
         e.printStackTrace();
         try {
            sendError(sCommand);
            } catch (JSONException e1) {
         }
      } finally {
         try {
               // sAppId is still "" when the failure happened before appId was read. That takes
               // the lease branch, and dbcp is null there, so nothing is returned.
               if (!sAppId.toUpperCase().equals("LOCKMAN")){
            if (dbcp != null) {
                        // Passing isBroken lets the pool treat a process that failed during this
                        // session differently when it comes back.
                        DBCProcessPool.getInstance().returnLeasedProcess(dbcp, strResponseID, crRequest, dbcp.isBroken());
            }
               } else {
                    postLog("****** Done with LOCKMAN PROCESS...", 1);
                  DBCProcessPool.getInstance().checkLockManager(dbcp);
               }
               // Clears the references before closing, so a finished Session holds neither the
               // process nor the request.
               dbcp = null;
         crRequest = null;
         close();
         } catch (Throwable t){
            SystemLog.getInstance().printStackTrace(t,strSystemName);
            t.printStackTrace();
      }
      }
      postLog("Run completed", 2);

   }
    /**
     * Builds the reply from RESPONSE_TEMPLATE and merges the result of the OAuth step into it. The
     * reply is encrypted with the request's server key when the request was encrypted, and it is
     * written in finally.
     */
    private void processOauthCommand(Request request) {
      String sLoggedResponse = null;
      String sResponse = null;
      JSONObject jsonRequest = request.getOriginalRequest();
      String sCommand = jsonRequest.getString("command");
      try {
            postLog("Entered processOauthCommand ", 2);
            request.stamp(Request.STAMP_START);
         jsonResponse = new JSONObject(RESPONSE_TEMPLATE);
         jsonResponse.put("responseFor", sCommand);

         if (sCommand.equalsIgnoreCase("beginAuthorization")){
            // Utility.putAll merges the provider's result object into the template reply.
            jsonResponse = Utility.putAll(jsonResponse, beginAuthorization(request), false);
         } else if (sCommand.equalsIgnoreCase("finishAuthorization")){
            jsonResponse = Utility.putAll(jsonResponse, finishAuthorization(request),false);
         } else {
            jsonResponse.put(LC_RESPONSE_MSG_ATT, UNKNOWN_COMMAND_MSG);
            jsonResponse.put(LC_RESPONSE_ATT, LC_RESPONSE_UNSUPPORTED);
         }
         sLoggedResponse = jsonResponse.toString();
         // crRequest and request are the same object here, because run() passes its field.
         if (crRequest.isEncrypted) {
            sResponse = SecurityUtil.encrypt(sLoggedResponse, request.serverKey);
         } else {
            sResponse = sLoggedResponse;
         }
            request.stamp(Request.STAMP_FINISH);
      } catch (Exception e) {
         SystemLog.getInstance().printStackTrace(e,strSystemName);
         e.printStackTrace();
         // sResponse is assigned only after encryption, so when building or encrypting fails the
         // finally block prints nothing and this FAIL line is the only reply.
         sendError(sCommand);
         return;
      } finally {
         if (sResponse != null) {
            out.println(sResponse) ;
         }
         // On failure sLoggedResponse is still null, and that null is what goes to the transaction
         // log.
         if (request.isLoggable()){
            TransactionLogger.getInstance().write(crRequest, sLoggedResponse, "None", strSystemName);
         }
      }
    }
    /**
     * Starts OAuth for the named provider. The google branch gets only the raw request JSON, while
     * the microsoft branch gets the whole Request. Any exception becomes an ERROR reply that
     * carries the exception message, so the caller still gets a reply object.
     */
    private JSONObject beginAuthorization (Request request){
        JSONObject jsonInitAuthResponse = new JSONObject();
        JSONObject jsonRequest = request.getOriginalRequest();
        String sProvider = jsonRequest.optString("provider");
        try {
            if (sProvider.equalsIgnoreCase("google")){
                jsonInitAuthResponse = OAuthUtil.initiateGoogleAuthorization(request.getOriginalRequest());
            } else if (sProvider.equalsIgnoreCase("microsoft")){
               jsonInitAuthResponse = OAuthUtil.initiateMicrosoftAuthorization(request);
            } else {
               jsonInitAuthResponse = new JSONObject(JSON_UNKNOWN_PROVIDER);

            }
        } catch (Exception e) {
            String sMsg = "An error occurred while performing OAUTH authorization: ";
            sMsg += e.getMessage();
            jsonInitAuthResponse = new JSONObject(RESPONSE_ERROR_TEMPLATE);
            jsonInitAuthResponse.put(LC_RESPONSE_MSG_ATT, sMsg);
            SystemLog.getInstance().postMessage(sMsg, 1, -1, -1, "", e);
        }
        return jsonInitAuthResponse;
    }
    /**
     * Completes OAuth for the named provider, with the same branching and ERROR handling as
     * beginAuthorization.
     */
    private JSONObject finishAuthorization (Request request){
        JSONObject jsonAuthResponse = new JSONObject();
        JSONObject jsonRequest = request.getOriginalRequest();
        String sProvider = jsonRequest.optString("provider");
        try {
            if (sProvider.equalsIgnoreCase("google")){
                jsonAuthResponse = OAuthUtil.completeGoogleAuthorization(request.getOriginalRequest());
            } else if (sProvider.equalsIgnoreCase("microsoft")){
                jsonAuthResponse = OAuthUtil.completeMicrosoftAuthorization(request);
            } else {
                jsonAuthResponse = new JSONObject(JSON_UNKNOWN_PROVIDER);
            }
        } catch (Exception e) {
            String sMsg = "An error occurred while performing OAUTH authorization: ";
            sMsg += e.getMessage();
            jsonAuthResponse = new JSONObject(RESPONSE_ERROR_TEMPLATE);
            jsonAuthResponse.put(LC_RESPONSE_MSG_ATT, sMsg);
            SystemLog.getInstance().postMessage(sMsg, 1, -1, -1, "", e);
        }
        return jsonAuthResponse;
    }
   
    /**
     * Answers server-level commands locally, without any DBC process. Encryption, logging and the
     * error path follow the same pattern as processOauthCommand.
     */
    private void processLCServerCommand(Request request) throws JSONException {
      String sLoggedResponse = null;
      String sResponse = null;
      JSONObject jsonRequest = request.getOriginalRequest();
      String sCommand = jsonRequest.getString("command");
      try {
         postLog("Entered processLCServerCommand ", 2);
         request.stamp(Request.STAMP_START);
         jsonResponse = new JSONObject(RESPONSE_TEMPLATE);
         
         // Encrypted communication is reported as supported whenever at least one server key is
         // configured.
         boolean isEncryptedCom = (LiveConnect.hmServerKeys != null) && (LiveConnect.hmServerKeys.size() > 0);

         
         jsonResponse.put("responseFor", sCommand);

         if (sCommand.equalsIgnoreCase("listSupportedFeatures")) {

            jsonResponse.put("response", "PASS");
            jsonResponse.getJSONObject("responseData").put("encryptedCom", isEncryptedCom);

            // Key names are listed only when encryption is on. Otherwise responseData holds just
            // encryptedCom=false.
            if (isEncryptedCom)
               jsonResponse.getJSONObject("responseData").put("supportedKeys", new JSONArray(LiveConnect.sKeyNameArray));


         } else if (sCommand.equalsIgnoreCase("echo")) {

            jsonResponse.put("response", "PASS");
            // Replaces responseData with the whole original request, so the caller gets back
            // exactly what it sent.
            jsonResponse.put("responseData", request.getOriginalRequest());

         } else if (sCommand.equalsIgnoreCase("googleAuth")) {
            // Turns off transaction logging for this request, so the authorization code is not
            // written to the transaction log in finally.
            request.setIsLoggable(false);
            jsonResponse.put("response", "PASS");
            JSONObject jsonResponseData = new JSONObject();
            JSONObject jsonResponseMeta = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            // The metadata names googleResponse as the content attribute and sets a content-type
            // header for it.
            jsonHeader.put("content-type", "plain text/html");
            jsonResponseMeta.put("responseHeader", jsonHeader);
            jsonResponseMeta.put("contentAttribute", "googleResponse");
            jsonResponseData.put("lcResponseMetadata", jsonResponseMeta);
            // When code is absent, the reply carries this fixed text instead.
            String sGoogleResponseCode = jsonRequest.optString("code", "No code was provided.");
            jsonResponseData.put("googleResponseCode", sGoogleResponseCode);
            // getBytes() uses the platform default charset before base64 encoding.
            String sB64Content = Base64.encodeBytes(("Your authorization code is: " + sGoogleResponseCode).getBytes());
            jsonResponseData.put("googleResponse", sB64Content);
            jsonResponse.put("responseData", jsonResponseData);

         } else {
            jsonResponse.put("response", "FAIL");
            jsonResponse.put("responseMessage", "Unknown Command.");
         }

         sLoggedResponse = jsonResponse.toString();
         if (crRequest.isEncrypted) {
            sResponse = SecurityUtil.encrypt(sLoggedResponse, request.serverKey);
         } else {
            sResponse = sLoggedResponse;
         }
            request.stamp(Request.STAMP_FINISH);
      } catch (Exception e) {
         SystemLog.getInstance().printStackTrace(e,strSystemName);
         e.printStackTrace();
         sendError(sCommand);
         return;
      } finally {
         if (sResponse != null) {
            out.println(sResponse) ;
         }
         if (request.isLoggable()){
            TransactionLogger.getInstance().write(crRequest, sLoggedResponse, "None", strSystemName);
         }
      }
   }
   /**
    * The reply is written to the transaction log whether or not the request is loggable.
    */
   private void sendBusyResponse(String sCommand) throws JSONException {
      String sResponse = null;
      if (isApiRequest()) {
          postLog("[sendBusyResponse] Responding to an API Request with HTTP Status: " + BUSY_HTTP_STATUS, 4);
          JSONObject jsonHeader = new JSONObject();
          jsonHeader.put("Retry-After", "" + getRetryAfter());
          sResponse = sendResponse(sCommand, "BUSY", BUSY_MSG, BUSY_HTTP_STATUS, jsonHeader);
      } else {
          sResponse = sendResponse(sCommand, "BUSY", BUSY_MSG);
      }
      TransactionLogger.getInstance().write(crRequest, sResponse, null, strSystemName);  
   }
   /**
    * Returns true when any header name under lcRequestMetadata.httpHeaders, upper-cased, is in the
    * configured list. Entries in that list must therefore be upper case to match. With no metadata
    * or no headers the result is false.
    */
   private boolean isApiRequest() throws JSONException {
      boolean isApiReq = false;
      List<String> alApiHeaderFields = LiveConnect.getApiHeaderFieldNames();
      JSONObject jsonRequest = crRequest.getOriginalRequest();
      JSONObject jsonReqMetatdata = jsonRequest.optJSONObject("lcRequestMetadata");
      if (jsonReqMetatdata != null) {
         JSONObject jsonHttpHeaders = jsonReqMetatdata.optJSONObject("httpHeaders");
         if (jsonHttpHeaders != null){
            Iterator itKeys = jsonHttpHeaders.keys();
            String sHeaderName = null;
            while (itKeys.hasNext()) {
               sHeaderName = (String) itKeys.next();
               if (alApiHeaderFields.contains(sHeaderName.toUpperCase())) {
                  isApiReq = true;
                  break;
               }
            }
         }
      }
      return isApiReq;
   }
   /**
    * Returns the Retry-After value in seconds, lengthened as load grows. With the defaults (60,
    * threshold 50, check-load 5, pause 5): a busy count of 25 reaches 50% and gives 300. With a
    * busy count of 12 and low load the result is 60*(1+12/5) = 60*3 = 180.
    */
   private long getRetryAfter() {
      long lStandardRetryAfter = LiveConnect.getConfigSettingLong("API.retryAfter", BUSY_RETRY_AFTER_SECONDS);
      long lRetryAfter = lStandardRetryAfter;
      long lBusyCountShutdownThreshold = LiveConnect.getConfigSettingLong("pause.busyCountThreshold", 50);
      long lBusyCountCheckLoadThreshold = LiveConnect.getConfigSettingLong("pause.busyCountCheckLoadThreshold", 5);
      long lBusyCount = LiveConnect.getBusyExceptionCount();
      long lPauseMinutes = LiveConnect.getConfigSettingLong("pause.highLoadPauseMinutes", 5);
      // getSystemLoadAverage returns a negative value where it is unavailable, and the load branch
      // is then skipped for any positive threshold.
      double dAverageLoad = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();

      
      
      if (lBusyCount >= (.5 * lBusyCountShutdownThreshold)) { // once busy exception count > 50% of pause threshold
         lRetryAfter = 60 * lPauseMinutes;
      } else if (dAverageLoad >= (.75 * LiveConnect.getHighLoadThreshold())){  // once system load > 75% of high load threshold
         lRetryAfter = 60* lPauseMinutes;
      } else {
         // Integer division, so the multiplier only grows at each whole multiple of the check-load
         // threshold. A count of 4 with a threshold of 5 still gives the base value.
         lRetryAfter = lStandardRetryAfter * (1 + lBusyCount/lBusyCountCheckLoadThreshold);
      }
      return lRetryAfter;
   }
   /**
    * Writes the Request's own OK text instead of anything the DBC process returned.
    */
   private void sendOkResponse(Request crRequest) throws JSONException {
      String response = crRequest.getOkResponse();
      out.println(response) ;
      postLog(response + "\n", 3 );
      return;
   }
   
   /**
    * Sends the request to the leased DBC process and writes the reply. dbcp must already be set by
    * run(). Exceptions propagate to run(), which picks the error reply, while the finally block
    * still logs the transaction.
    */
   private void processCommand(Request crRequest) throws JSONException, DBCProcessException,
                                                                 FileDecodeException, 
                                                                  FileEncodeException, IOException,
                                                         GeneralSecurityException, SetSystemException{

      postLog("Entered processCommand ", 2);

      String sLoggedResponse = null;

      ArrayList al;
      String sCompleteResponse;
      long lStartProcessStamp = (new Date()).getTime();

      try {

         String strCommandName = crRequest.getOriginalRequest().getString("command");
         // Example: the Session was created at t and processing starts at t+12000 ms. 12000 >
         // 10000, so the reply is TIMEOUT and the command is never sent.
         if ((lStartProcessStamp - lCreateStamp) > DEFAULT_MAX_WAIT) {
              postLog("Skipping a stale request for: " + strCommandName, 2);
              // Stale request: reply with TIMEOUT instead of executing it.
               Utility.sendAlert("Discarded stale request for " + strCommandName, null, crRequest.getRequestedSystem(), null);
              sLoggedResponse = sendResponse(strCommandName, "TIMEOUT", DEFAULT_FAIL_MSG);
         } else {
         try {
            // Any failure while decoding, including Errors, becomes a FileDecodeException. run()
            // turns that into a specific decode-error reply.
            if (crRequest.hasFiles()) {
               crRequest.decodeFiles();
            }
   			} catch (Throwable e) {
               SystemLog.getInstance().printStackTrace(e,strSystemName);
               System.err.println(new Date());
               e.printStackTrace();

               throw new FileDecodeException(e.getMessage());
   			}

         // Built only after decoding, so the command can refer to the decoded files.
         String strCommand = crRequest.buildCommand();

         postLog("Executing Command: " + TransactionLogger.sanitizeForLogging(crRequest.getOriginalRequest()),
                                 2, crRequest.isLoggable());
            crRequest.stamp(Request.STAMP_START);

         strProcessId = dbcp.getProcessID();
         // Returns the process output as a list of string chunks, which are joined below.
         al = dbcp.execCommand(strCommand, crRequest.getRequestId(), crRequest.isLoggable());
         boolean isEndSessionCommand = crRequest.isEndSessionCommand();
         // End-session commands ignore the output. When al is null for any other command, neither
         // branch runs and no reply line is written here.
         if (!isEndSessionCommand && al != null){
            StringBuilder sbResponse = new StringBuilder();
            postLog("Receiving Response", 2, crRequest.isLoggable());
            postLog("Response Data:", 6, crRequest.isLoggable());
            for (Iterator iter = al.iterator(); iter.hasNext();) {
               String response = (String) iter.next();
                  // Each chunk is logged only above log level 5 and only for loggable requests,
                  // which keeps large outputs out of normal logs.
                  if (SystemLog.getInstance().getLogLevel(crRequest.getRequestedSystem()) > 5 && crRequest.isLoggable()) {
                     postLog(TransactionLogger.sanitizeContent(response, 1000) + "\n", 6, crRequest.isLoggable());
                  }
                  sbResponse.append(response);

            }
               crRequest.stamp(Request.STAMP_FINISH);

            // The transaction log records this trimmed DBC text, not the JSON that is later
            // modified or encrypted.
            sCompleteResponse = trimResponse(sbResponse);
            sLoggedResponse = sCompleteResponse;

            try {
               // Stored in the field, because hasFilesToEncode and encodeFiles read jsonResponse.
               jsonResponse = new JSONObject(sCompleteResponse);
                  //Add the lc_options attribute to the response data if is there
                  JSONObject jsonLCOptions = crRequest.getOriginalRequest().optJSONObject("lc_options");
                  if (jsonLCOptions != null) {
                     // putOnce throws if the DBC reply already has lc_options. The JSONException
                     // handler below then sends the raw text.
                     jsonResponse.putOnce("lc_options", jsonLCOptions);
                  }
               boolean containsEncodedContent = hasFilesToEncode();
               try {
                  if (containsEncodedContent) {
                        encodeFiles();
                        crRequest.stamp(Request.STAMP_FINISH);
                  }
                  } catch (Throwable e) {
                     SystemLog.getInstance().printStackTrace(e,strSystemName);
                     System.err.println(new Date());
                     e.printStackTrace();
                     throw new FileEncodeException(e.getMessage());
                  }
               // Added after encoding, so every parsed reply carries the server version.
               jsonResponse.put("lcServerVersion", LiveConnect.VERSION);

               sCompleteResponse = jsonResponse.toString();
               // Replies with encoded files are not logged, since their base64 content can be very
               // large.
               if (containsEncodedContent){
                  postLog("sCompleteResponse: Not logged - contains encoded content.", 4, crRequest.isLoggable());
               } else {
                     postLog("sCompleteResponse: " + TransactionLogger.sanitizeContent(sCompleteResponse), 4, crRequest.isLoggable());
               }
               if (crRequest.isEncrypted) {
                  // Encryption happens after logging, so the log holds the sanitized plain text
                  // and the socket gets the ciphertext.
                  sCompleteResponse = SecurityUtil.encrypt(sCompleteResponse, crRequest.serverKey);
                  postLog("Response was encrypted. ", 1, crRequest.isLoggable());
               }

            } catch (JSONException je) {
               StringBuffer sbErrMsg = new StringBuffer();
               sbErrMsg.append("********** JSON EXCEPTION ****** \n");
               sbErrMsg.append(je.getMessage());
               SystemLog.getInstance().printStackTrace(je,strSystemName);
               je.printStackTrace();
            }
            // This runs even when the DBC output is not valid JSON; in that case
            // sCompleteResponse still holds the trimmed raw text, which is sent unchanged and
            // without encryption. A failed file encoding skips it, and run() sends the FAIL reply.
            out.println(sCompleteResponse) ;
         } else if (isEndSessionCommand){
            postLog("This is an end session command.  Ignoring server response.", 2 );
            // The DBC output for an end-session command is ignored, and the request's OK reply is
            // sent instead.
            sendOkResponse(crRequest);

         }
      }
      } finally {
         // sLoggedResponse holds either the trimmed DBC text or the TIMEOUT reply. It is null when
         // execution failed or the command was an end-session command.
         if (crRequest.isLoggable()) {
            TransactionLogger.getInstance().write( crRequest, sLoggedResponse, strProcessId, strSystemName);
         }
      }

   }
   /**
    * Uses the first occurrence of each marker, and the end marker is searched for after the start
    * has been cut off. Example: "x~S_RESPONSE {a} ~E_RESPONSEy" becomes "{a}". When a marker is
    * missing, that side is left as it is.
    */
   private String trimResponse(StringBuilder sbResponse){
      // WARNING somewhat inefficient.  Better ways to remove things that we want to remove.
      int iStart = sbResponse.indexOf(RESPONSE_START);
      if (iStart > -1){
         sbResponse.delete(0, iStart + RESPONSE_START.length());
      }
      int iEnd = sbResponse.indexOf(RESPONSE_END);
      if (iEnd > -1){
         sbResponse.setLength(iEnd);
      }
      return sbResponse.toString().trim();
   }

   /* File encoding/decoding routines.
   */
   /*
      For commands that return files, calculate a base64 encoded version of the file and delete the
      file on the LCServer.  No files are persisted on the LCServer
   */
   public boolean hasFilesToEncode() throws JSONException {
      // True when responseData.lcFilesToEncode is a non-empty array. It reads the jsonResponse
      // field, so it must run after the DBC reply is parsed.
      return ( getLCEncodeFilesArray().length() > 0  );
   }
   private String getTempFileName() {
      return WorkName.getWorkName(8) + "." + LiveConnect.getTempFileExtension();
   }

   /**
    * All or nothing: every listed file must pass canEncodeFiles first, and otherwise all of them
    * are deleted and encoding fails. Each entry's tmpFilename is swapped for its base64 content,
    * so the reply does not carry the server-side file name.
    */
   public void encodeFiles() throws FileEncodeException,
                                    JSONException {
      // For each file in lcFilesToEncode, read content,encode and place results in the new JSONArray lcEncodedFiles
      // Update the jsonResponse with the newly created lcEncodedFilesArray
      JSONArray jaFilesToEncode = getLCEncodeFilesArray();
      if (!canEncodeFiles(jaFilesToEncode)){  // delete these files as they will never be picked up.
         deleteWorkFiles(jaFilesToEncode);
         throw new FileEncodeException();
      }
      JSONArray jaEncodedFileArray = new JSONArray();
      for (int i = 0; i < jaFilesToEncode.length(); i++) {
         JSONObject jsonFileToEncode = jaFilesToEncode.getJSONObject(i);
         String sTmpFileName = jsonFileToEncode.getString("tmpFilename");

         // Plain concatenation, so the work path must end with a path separator.
         String sFullFilePath = getDBCWorkPath() + sTmpFileName;
          postLog("About to encode file:" + sFullFilePath, 2 );
         String sEncodedContent = Base64.encodeFromFile(sFullFilePath);
         jsonFileToEncode.put("content", sEncodedContent);
         jsonFileToEncode.remove("tmpFilename");
         jaEncodedFileArray.put(jsonFileToEncode);

         // Each file is deleted as soon as it is encoded. The delete result is not checked.
         File fTmpFile = new File(sFullFilePath);
         if (fTmpFile.exists()) {
            fTmpFile.delete();
         }
         fTmpFile = null;
      }
      // In responseData, lcEncodedFiles takes the place of lcFilesToEncode.
      JSONObject jsonResponseData = jsonResponse.getJSONObject("responseData");
      jsonResponseData.put(ATT_NAME_ENCODED_FILES, jaEncodedFileArray);
      jsonResponseData.remove(ATT_NAME_ENCODE_FILES);
   }
   /**
    * Best effort: entries without tmpFilename are skipped, and any per-entry failure is ignored so
    * the remaining files are still tried.
    */
   private void deleteWorkFiles(JSONArray jaWorkFileSpecs){
      if (jaWorkFileSpecs != null){
         String sWorkVolumePath = getDBCWorkPath();
         for (int i = 0; i < jaWorkFileSpecs.length(); i++) {
            File fWorkFile = null;
            try {
               String sFileName = jaWorkFileSpecs.getJSONObject(i).optString("tmpFilename");
               
               if (sFileName != null  && sFileName.length() > 0){
                  fWorkFile = new File(sWorkVolumePath + sFileName);
                  if (fWorkFile.exists()){
                     fWorkFile.delete();
                  }
               }
            } catch (Throwable e) {
               // skip entries that cannot be read or deleted
            } finally {
               fWorkFile = null;
            }
         }
      }
   }
   /**
    * Every entry must have a tmpFilename that ends with the configured temp extension and that
    * exists under the work path. A missing tmpFilename or a non-object entry throws and gives
    * false.
    */
   private boolean canEncodeFiles(JSONArray jaFilesToEncode){
      boolean canEncode = true;
      String sTmpDir = getDBCWorkPath();
      String sTmpFileExt = LiveConnect.getTempFileExtension();
      try {
         for (int i = 0; i < jaFilesToEncode.length(); i++) {
            JSONObject jsonFileToEncode = jaFilesToEncode.getJSONObject(i);
            String sTmpFileName = jsonFileToEncode.getString("tmpFilename");
            if (!sTmpFileName.endsWith(sTmpFileExt) || !new File(sTmpDir+sTmpFileName).exists()){
               canEncode = false;
               break;
            }
         }
      } catch (Exception e) {
         canEncode = false;
      }
      return canEncode;
   }
   /**
    * Returns an empty array when responseData or lcFilesToEncode is absent, null or of the wrong
    * type. Otherwise it returns the array stored in jsonResponse, so encodeFiles changes those
    * same entry objects.
    */
   public JSONArray getLCEncodeFilesArray() {
      JSONArray jaFiles = new JSONArray();
      try {
         if (!jsonResponse.isNull("responseData") && !jsonResponse.getJSONObject("responseData").isNull(ATT_NAME_ENCODE_FILES)) {
         jaFiles = jsonResponse.getJSONObject("responseData").getJSONArray(ATT_NAME_ENCODE_FILES);
         }
      } catch (JSONException e) {
         // jaFiles already initialized as empty
      }
       // Logs on every call, so one successful encode logs the list twice (once from
       // hasFilesToEncode and once from encodeFiles).
       postLog("File to encode: " + jaFiles.toString(), 2 );
      return jaFiles;
   }

   private void forceClose() {
      postLog("Forcing Process for Session " + crRequest.getSessionID() + "to die", 0);
      try {
         DBCProcessPool.getInstance().returnLeasedProcess(dbcp, strResponseID, crRequest, true);
      } catch (SetSystemException e) {
      }
      close();
   }
   /**
    * Flushes and closes the writer before the socket, so a buffered reply is sent before the
    * connection drops.
    */
   private void close(){
      try {
         out.flush();
         out.close();
         socApp.close();
      } catch (IOException e1) {
          e1.printStackTrace();
      }

   }
   private void sendError(String command) throws JSONException {
      sendError(command, null);
   }
   /**
    * A null message becomes DEFAULT_FAIL_MSG and a null command becomes a fixed placeholder, so a
    * FAIL reply can be sent even before the request is parsed.
    */
   private void sendError(String command, String message) throws JSONException {
   	if (message == null){

         message = DEFAULT_FAIL_MSG;
      }
   	if (command == null){
			command = "Session.processCommand()";
		}

      sendResponse(command, "FAIL", message);
   }
   private String sendResponse(String command, String responseCode, String message) throws JSONException {
      return sendResponse(command, responseCode, message, 0, null);
   }
   /**
    * Builds a new reply in a local variable, leaving the jsonResponse field untouched. httpStatus
    * goes into the metadata only when it is above 99, so passing 0 means no status. Returns the
    * sent text for the transaction log.
    */
   private String sendResponse(String command, String responseCode, String message, int httpStatus, JSONObject jsonHttpHeader) throws JSONException {
      JSONObject jsonResponse = new JSONObject();
      jsonResponse.put("responseFor", command);
      jsonResponse.put("response", responseCode);
      jsonResponse.put("responseMessage", message);
      JSONObject jsonResponseData = new JSONObject();


      JSONObject jsonResponseMetadata = new JSONObject();
      if (httpStatus > 99)
        jsonResponseMetadata.put("httpStatus", httpStatus);
      if (jsonHttpHeader != null)
        jsonResponseMetadata.put("responseHeader", jsonHttpHeader);

      jsonResponseData.put("lcResponseMetadata", jsonResponseMetadata);

      jsonResponse.put("responseData", jsonResponseData);

      String sResponse = jsonResponse.toString();
      out.println(sResponse);
      out.flush();
      return sResponse;

   }
	/**
	 * Worked out on the first call and cached for the session. Example: a configured
	 * "/x/ppro/work/" with system ABC becomes "/x/ppro/ABC/work/", or "/x/ppro/copies/ABC/work/"
	 * when the directory /ppro/copies exists. String.replace changes every "/ppro/", and an empty
	 * system name leaves the path unchanged.
	 */
	private String getDBCWorkPath() {
      
      /**This method retrieves the proper "volume" path on the server to store files.                      .
       * The vanillia LC will return to behavior that was in effect before the original multi-copy modification.                     .
       * The general approach was changed to support the fact that there can be multiple copies of the
       * same system.  The "dbc.workPath" document config setting(s) need to point to
       * the "ppro" directory so the system name can be connected in.
       */
          if (sDBCWorkPath == null){
             sDBCWorkPath = LiveConnect.getDBCWorkPath();
			String sSystemName = "";
			try {
				sSystemName =  crRequest.getRequestedSystem();
			} catch (SetSystemException e) {
			// do nothing                         
			}
			if (sSystemName.length() > 0){
				// Checks an absolute local directory, whatever the configured work path is.
				File copiesDir = new File("/ppro/copies");
				if (!copiesDir.exists() || !copiesDir.isDirectory()){
				sDBCWorkPath = sDBCWorkPath.replace("/ppro/", "/ppro/" + sSystemName + "/");
				} else {
					sDBCWorkPath = sDBCWorkPath.replace("/ppro/", "/ppro/copies/" + sSystemName + "/");
			}
			}
		}	
            return sDBCWorkPath;
        }
        
}
