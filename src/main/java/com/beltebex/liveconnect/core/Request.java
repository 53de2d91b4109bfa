/*
 * Parses one raw JSON request text into a JSONObject, checking its length, decrypting its
 * originalRequest with a loaded key when isEncrypted is set, and recording the caller IP from its
 * metadata. Accessors then read flags from the outer envelope (persist, sessionId, sessionTest,
 * newProcess) and values from the inner originalRequest (command, appId, lc_options, file lists).
 * The setsys system name, command, appId and loggable flag are resolved lazily and cached in
 * fields. Every log line goes through postLog, which tags it with the request ID and, when it
 * resolves, the system name. decodeFiles writes Base64 file contents to the temp directory and
 * rewrites the request to list the written files instead.
 */
package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.RequestException;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.security.SecurityUtil;
import com.swc.fpjava.WorkName;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Request {

	/**
	 * Shared counter seeded with a random start of 0 to 99; each constructed request takes the
	 * current value as its ID and then increments it.
	 */
	private static int iRequestCount = new Random().nextInt(100);
	private static String LOG_PREFIX = "RequestID";

	private static final String CMD_END_SESSION = "operator.logout";
	private static final String ATT_NAME_DECODE_FILES = "lcFilesToDecode";
	private static final String ATT_NAME_DECODE_FILE_SPECS = "lcFileSpecs";
	private static final String[] ATT_NAMES_TO_EXCLUDE = {"content"};

	/**
	 * Accepts names made of letters, digits and spaces, optionally split by "/" and optionally
	 * prefixed by "/.". For example "LIB/SYS" matches, while "a-b" fails on the hyphen.
	 */
	private static final String REGEX_STR_VALID_SETSYS = "^{1}(((/{1}\\.{1})?[a-zA-Z0-9 ]++/?)+)$";
	public static final Pattern REGEX_PAT_VALID_SETSYS = Pattern.compile(REGEX_STR_VALID_SETSYS);
	/**
	 * Requests whose appId is listed here may use any non-blank setsys value without matching the
	 * pattern above.
	 */
	private static final List<String> EXCLUDE_FROM_SYS_VALIDATION = Arrays.asList(new String[]{"LC_SERVICE_MANAGER"});

	public static final int STAMP_START = 0;
	public static final int STAMP_FINISH = 1;

	private String strRequestID = "";
	private String sCommand;
    private String sAppId;
	private JSONObject jsonRequest;
	private Date dtStart;
	private Date dtFinish;
	/**
	 * Null means not yet resolved, or the last attempt failed validation; an empty string means no
	 * setsys was requested.
	 */
	private String sSystemName;
	public boolean isEncrypted;
	/**
	 * Null until isLoggable first computes it or setIsLoggable overrides it.
	 */
	private Boolean boolLoggable;

	// Encryption Data
	public String sKeyId;
	public X509EncodedKeySpec clientKey;
	public PKCS8EncodedKeySpec serverKey;

	/**
	 * Taken from the request metadata, while the client address is supplied later from outside
	 * through setClientIPAddress.
	 */
	private String sRequestIPAddress  = "";
	private String sClientIPAddress = "";

	public Request(String strRawRequest) throws JSONException, IOException, GeneralSecurityException, UnsupportedKeyException, SetSystemException, RequestException{

		// Validate request length
		long lMaxRequestLengthMB = LiveConnect.getConfigSettingLong("request.maxLengthMChars",
																	100L);
		// The setting is in millions of characters, so the default of 100 allows up to 100,000,000
		// characters.
		if( strRawRequest.length() > (lMaxRequestLengthMB * 1E6) ) {
			throw new RequestException(	"Request length exceeds " +
										"maximum limit of" +
										(lMaxRequestLengthMB * 1E6) +
										" characters.");
		}

		// Determine the request ID and create a JSONObject representing the request
		strRequestID = String.valueOf(iRequestCount++);
		jsonRequest = new JSONObject(new JSONTokener(strRawRequest));

		// Determine if the request is encrypted and decrypt it as necessary
		isEncrypted = jsonRequest.optBoolean("isEncrypted", false);
		// Decryption must finish before any accessor reads originalRequest, because until then
		// that key holds encrypted text rather than an object.
		if( isEncrypted ) {

			// Ensure that the system has support keys
			if( LiveConnect.sKeyNameArray == null ||
				LiveConnect.sKeyNameArray.length <= 0 ) {
				String msg = "An encrypted request was made, but this system has no keys loaded.";
				UnsupportedKeyException uke = new UnsupportedKeyException(msg);
				Utility.sendAlert(msg, uke, null, null);
				throw uke;
			}

			// Determine which key this request is encrypted with
			sKeyId = jsonRequest.optString("key", "");
			if( sKeyId.length() == 0 ) {
				// With no key name given, the first loaded key name is used.
				sKeyId = LiveConnect.sKeyNameArray[0];
			}
			clientKey = (X509EncodedKeySpec) LiveConnect.hmClientKeys.get(sKeyId);
			serverKey = (PKCS8EncodedKeySpec) LiveConnect.hmServerKeys.get(sKeyId);

			// Safety Check
			if( clientKey == null ) {
				String msg = "An encrypted request specified an unsupported key.";
				UnsupportedKeyException uke = new UnsupportedKeyException(msg);
				Utility.sendAlert(msg, uke, null, null);
				throw uke;
			}

			// Decrypt the request
			String encryptedRequest = jsonRequest.getString("originalRequest");
			String decrytpedRequest = SecurityUtil.decrypt(encryptedRequest, clientKey);
			// The encrypted string under originalRequest is replaced by the parsed object, so
			// every later getOriginalRequest call sees plain JSON.
			jsonRequest.put("originalRequest", new JSONObject(decrytpedRequest));
		}

		// Determine where the request originated from
		setReqeustIPAddress();

		// The IP is set first so it reads the decrypted metadata; the system name is then resolved
		// eagerly so an invalid setsys makes the constructor fail.
		postLog("Request Received:" +
				TransactionLogger.sanitizeForLogging(jsonRequest, "originalRequest", true).toString(),
				1);

		try {
			postLog("********* System Name = " + getRequestedSystem(), 1);
		} catch(SetSystemException e) {
			postLog("********* System Name is invalid *****", 1);
			postLog("******* " + e.getMessage(), 1);
			System.err.println(new Date() + e.getMessage());
			e.printStackTrace();
			SystemLog.getInstance().printStackTrace(e, sSystemName);
			throw e;
		} // init try/catch block
	} // constructor

	/**
	 * Each call re-runs getRequestedSystem, so a system name that failed validation is retried on
	 * every call, and the message is then logged without a system name.
	 */
	private void postLog(String strMessage, int iLogLevel){
		try {
			SystemLog.getInstance().postMessage(LOG_PREFIX + " " + strRequestID + " [" + strMessage + "]",
			                                    iLogLevel,
			                                    -1,
			                                    -1,
			                                    getRequestedSystem(),
			                                    null );
		} catch (SetSystemException e){ // fall back to logging without a system name
			SystemLog.getInstance().postMessage(LOG_PREFIX + " " + strRequestID + " [" + strMessage + "]",
                    iLogLevel,
                    -1,
                    -1);
		}
	}

	/**
	 * Defaults to true: a missing or unreadable persist value keeps the request persistent, and
	 * only a value read as false turns it off.
	 */
	public boolean isPersistent(){

		boolean bState = true;

		try{
			if(!jsonRequest.getBoolean("persist")){
				bState = false;
			}
		} catch(JSONException e){}

		postLog("[isPersistent] Returning " + bState, 1);
		return bState;
	}

	/**
	 * Returns an empty string when sessionId is missing, after logging the stack trace.
	 */
	public String getSessionID(){

		String sessionId = "";

		try {
			sessionId = jsonRequest.getString("sessionId");
		} catch (JSONException e) {
			SystemLog.getInstance().printStackTrace(e, sSystemName);
			e.printStackTrace();
		}

		return sessionId;
	}

	public String buildCommand() throws JSONException{

		return getOriginalRequest().toString();
	}

	/**
	 * Compares the command with operator.logout ignoring case; a missing command throws
	 * JSONException.
	 */
	public boolean isEndSessionCommand() throws JSONException{

		boolean isKillProcess = false;
		JSONObject jsonOriginal = getOriginalRequest();

		String strCommand = jsonOriginal.getString("command");
		if(strCommand.equalsIgnoreCase(CMD_END_SESSION)){
			isKillProcess = true;
		}

		postLog("[isEndSessionCommand] Returning " + isKillProcess, 1);
		return isKillProcess;
	}

	/**
	 * Builds the reply by concatenation, so a command of user.list yields
	 * {"responseFor":"user.list", "response":"PASS"}.
	 */
	public String getOkResponse() throws JSONException{

		StringBuffer sbOK = new StringBuffer();
		sbOK.append("{\"responseFor\":\"");
		sbOK.append(getOriginalRequest().getString("command"));
		sbOK.append("\", \"response\":\"PASS\"}");
		return sbOK.toString();
	}

	public boolean isSessionTest(){

		boolean isTest = false;
		try {
			isTest = jsonRequest.getBoolean("sessionTest");
		} catch (JSONException e) {}

		return isTest;
	}

	public boolean isNewProcessRequested(){

		boolean isNewProc = false;
		try {
			isNewProc = jsonRequest.getBoolean("newProcess");
		} catch ( JSONException e ) {}

		return isNewProc;
	}

	/**
	 * Returns null only when no request was parsed; a missing or non-object originalRequest throws
	 * JSONException.
	 */
	public JSONObject getOriginalRequest() throws JSONException{

		JSONObject jsonRetValue = null;
		if(jsonRequest != null){
			jsonRetValue = jsonRequest.getJSONObject("originalRequest");
		}

		return jsonRetValue;
	}

	public JSONArray getLCDecodeFilesArray() throws JSONException{

		JSONArray jaFiles;
		JSONObject jsonOriginal = getOriginalRequest();
		// isNull is true both for a missing key and for a JSON null, and either case gives an
		// empty array.
		if(jsonOriginal.isNull(ATT_NAME_DECODE_FILES)) {
			jaFiles = new JSONArray();
		} else {
			jaFiles = jsonOriginal.getJSONArray(ATT_NAME_DECODE_FILES);
		}
		return jaFiles;
	}

	public boolean hasFiles() throws JSONException{
		return getLCDecodeFilesArray().length() > 0;
	}

	/**
	 * Checks the temp directory once up front, then checks each file's expected decoded size
	 * before writing it. The file entries are edited in place and moved under lcFileSpecs, so
	 * hasFiles reports false once this method has run.
	 */
	public void decodeFiles() throws Throwable{

		String sErrorMsg = "Could not decode files.  The tmp directory may be full or the file may be too large.";

		// Ensure it is safe to write this data
		if( !isSafeToDecode() ) {
			throw new FileDecodeException(sErrorMsg);
		}

		// Create the array that will detail all of the decoded files
		JSONArray jaFileSpecArray = new JSONArray();

		// Iterate the file set and decode each file
		JSONArray jaFilesToDecode = getLCDecodeFilesArray();
		for(int i = 0; i < jaFilesToDecode.length(); i++){

			JSONObject jsonToDecode = jaFilesToDecode.getJSONObject(i);

			// Check that the decoded file stays within the configured size limits
			String sEncodedContent = jsonToDecode.getString("content");
			if( !isSafeToDecode(sEncodedContent.length()) ) {
				throw new FileDecodeException(sErrorMsg);
			}

			// Empty content passes the size check with an expected size of 0, so it is rejected
			// here instead.
			if(sEncodedContent.length() == 0){
				throw new FileDecodeException("The encoded content has zero length.");
			}

			postLog("Encoded content length: " + sEncodedContent.length(), 4);

			String sFileName = getTempFileName();
			// The temp directory path and file name are joined by plain concatenation, with no
			// separator added.
			String sFullFilePath = LiveConnect.getTempDirPath() + sFileName;
			Base64.decodeToFile(sEncodedContent, sFullFilePath);
			// Passing false for ownerOnly makes the decoded file writable by all users, not only
			// its owner.
			new File(sFullFilePath).setWritable(true, false);

            jsonToDecode.remove("content");
            jsonToDecode.put("filename", sFileName);
            jsonToDecode.put("fullPath", sFullFilePath);
			jaFileSpecArray.put(jsonToDecode);

			postLog("Decoded file size: " + new File(sFullFilePath).length(), 4);
		}

		// Put the "fileSpec" array where the original one used to be and remove the original array
		JSONObject jsonOriginal = getOriginalRequest();
		jsonOriginal.put(ATT_NAME_DECODE_FILE_SPECS, jaFileSpecArray);
		jsonOriginal.remove(ATT_NAME_DECODE_FILES);
	}

	/**
	 * This method checks if the configured limits leave the capacity
	 * to safely decode the file.
	 *
	 * @return boolean representing if the file decode can continue safely or not
	 */
	private boolean isSafeToDecode() {
		return isSafeToDecode(0);
	}

	/**
	 * This method checks if the configured limits leave the capacity
	 * to safely decode the file.
	 *
	 * Note: an expected file size of zero adds nothing to the directory size,
	 * so only the current size of the tmp directory is checked.
	 *
	 * @param lExpectedFileSize - Size of the file to check
	 * @return boolean representing if the file decode can continue safely or not
	 */
	private boolean isSafeToDecode(long lExpectedFileSize) {

		boolean isSafe = true;

		// Since we encode at a 4/3 ratio we can reverse the encoding as follows:
		lExpectedFileSize = (long)(lExpectedFileSize * 0.75);

		// Determine the limits to test against
		long lFileSizeLimit = (Long.parseLong(LiveConnect.getConfigSetting("decode.maxSize", "16")) * 1024 * 1024);
		long lDirectorySize = Utility.folderSize(new File(LiveConnect.getTempDirPath()));
		long lDirectoruSizeLimit = (Long.parseLong(LiveConnect.getConfigSetting("decode.tmpDirMaxSize", "500")) * 1024 * 1024);

		// Add the expected size to the current directory size
		if( lExpectedFileSize > 0 ) {
			lDirectorySize += lExpectedFileSize;
		}

		// Check the constraints
		if( lExpectedFileSize > lFileSizeLimit ) {
			isSafe = false;
		} else if( lDirectorySize > lDirectoruSizeLimit ) {
			isSafe = false;
		}

		return isSafe;
	}

	private String getTempFileName(){
		return WorkName.getWorkName(8) + "." +
			   LiveConnect.getTempFileExtension();
	}

	/**
	 * Values other than STAMP_START and STAMP_FINISH are ignored.
	 */
	public void stamp(int iTypeParm){

		if(iTypeParm == STAMP_START){
			this.dtStart = new Date();
		} else if(iTypeParm == STAMP_FINISH){
			this.dtFinish = new Date();
		}
	}

	/**
	 * Returns seconds, or -1.0 until both stamps are set. For example, a start at 1,000 ms and a
	 * finish at 3,500 ms give 2.5.
	 */
	public double getProcessingTime(){

		double time = -1.0;

		if((this.dtStart != null) && (this.dtFinish != null)){

			time = (this.dtFinish.getTime() - this.dtStart.getTime()) / 1000.0;
		}
		return time;
	}

	public String getRequestedSystem() throws SetSystemException {
		// The name is set to an empty string first, so a request without setsys is resolved once
		// and cached as empty.
		if ( this.sSystemName == null ) {
			this.sSystemName = "";
			String sTempSys;
			JSONObject jsonOptions = null;
			try {
				JSONObject jsonOriginalReq = this.getOriginalRequest();
				if ( jsonOriginalReq != null ) {
					jsonOptions = jsonOriginalReq.optJSONObject( "lc_options" );
				}
			} catch ( JSONException e ) { }
			if ( jsonOptions != null ) {
				sTempSys = jsonOptions.optString( "setsys", "" ).trim();
				if ( sTempSys.trim().length() > 0 ) {
					// Reset to null so that a failed validation leaves the name unresolved and
					// each later call validates it again and throws again.
					this.sSystemName = null;
					Matcher patternMatch = REGEX_PAT_VALID_SETSYS.matcher(sTempSys);
					// getAppId is only called when the pattern fails, and it throws JSONException
					// if appId is missing.
					if ( patternMatch.find() || EXCLUDE_FROM_SYS_VALIDATION.contains(this.getAppId()) ) {
						this.sSystemName = sTempSys;
					} else {
						throw new SetSystemException();
					}
				}
			}
		}
		return this.sSystemName;
	}

	/**
	 * Logging is on unless lc_options.nolog is true. Any error while reading, such as a missing
	 * originalRequest, is logged at level 2 and leaves logging on, and the result is cached after
	 * the first call.
	 */
	public boolean isLoggable() {
		if (this.boolLoggable == null) {
			boolean retval = true;
			try {
				JSONObject jsonOrigRequest = getOriginalRequest();
				JSONObject jsonLcOptions = jsonOrigRequest.optJSONObject( "lc_options" );
				if ( jsonLcOptions != null ) {
					retval = !jsonLcOptions.optBoolean("nolog", false);
				}
			} catch (Exception e) {
				postLog("[isLoggable] " + e.getMessage(), 2);
			}
			this.boolLoggable = new Boolean(retval);
		}
		return this.boolLoggable;
	}

	/**
	 * Replaces the cached value, so later isLoggable calls return this value without reading
	 * lc_options again.
	 */
	protected void setIsLoggable(boolean value) {
		postLog("[isLoggable] is being overridden to: " + value, 1);
		this.boolLoggable = new Boolean(value);
	}

	/**
	 * @return the strRequestID
	 */
	public String getRequestId() {
		return strRequestID;
	}

	/**
	 * Cached after the first successful read; a missing command throws JSONException on every call
	 * until one is present.
	 */
	public String getCommand() {
		if (this.sCommand == null) {
			this.sCommand = this.getOriginalRequest().getString("command");
		}
		return this.sCommand;
	}

	public String getAppId() {
	    if (this.sAppId == null) {
	        this.sAppId = this.getOriginalRequest().getString("appId");
	    }
	    return this.sAppId;
	}

	/**
	 * Stays UNKNOWN unless lcRequestMetadata holds a non-empty ip value.
	 */
	private void setReqeustIPAddress() {
		String sRequestIP = "UNKNOWN";

		// Check in the request metadata to see if it exists here
		JSONObject jsonReqMetatdata =
			getOriginalRequest().optJSONObject("lcRequestMetadata");
		if (jsonReqMetatdata != null) {
			String sMetaIP = jsonReqMetatdata.optString("ip");
			if (!sMetaIP.isEmpty()) {
				sRequestIP = sMetaIP;
			}
		}

		postLog("Setting Request IP to:" + sRequestIP,
				7);
		this.sRequestIPAddress = sRequestIP;
	}

	public String getRequestIPAdress() {
		return this.sRequestIPAddress;
	}

	public void setClientIPAddress(String sClientIP) {
		postLog("Setting Client IP to:" + sClientIP,
				7);
		this.sClientIPAddress = sClientIP;
	}

	public String getClientIPAddress() {
		return this.sClientIPAddress;
	}

} // class
