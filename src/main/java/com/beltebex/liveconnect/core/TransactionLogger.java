package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to write commands and responses to the transaction log.
 */
public class TransactionLogger {

	/** The static instance of this class. */
	static private TransactionLogger tlInstance;

	/** Maximum number of characters to write for an individual element in a JSON request or response. */
	static private int MAX_ELEMENT_LENGTH = 300000;

	/** 80-character string of dashes for separating the request from the response. */
	static private String LINE_SEPARATOR = new String(new char[80]).replace("\0", "-");

	/** 80-character string of equal signs for separating transaction log entries. */
	static private String RECORD_SEPARATOR = new String(new char[80]).replace("\0", "=");

	/** Two spaces (used as a delimiter between transaction log elements). */
	static private String FIELD_SEPARATOR = "  ";
	
	/** String to replace the value of sensitive attributes prior to logging the request or response. */
	static private String REGEX_REPLACEMENT = "$1Removed For Logging$2";

	/** 
	 * Template for constructing a regular expression search for a specific attribute key.
	 * SEARCHKEY is replaced w/ the desired attribute key prior to matching.  Group 1 covers the
	 * attribute key up to the opening quote of its value; group 2 is the closing quote of the value.
	 * Both groups are kept in the REGEX_REPLACEMENT string, which replaces the entire match.
	 */
	static private String REGEX_SEARCH_TEMPLATE = "(?i)(\\n?\\s*\"SEARCHKEY\"\\s*:\\s*\")(?:\\\\.|[^\\n\"\\\\])*(\",?\\n?)";

	/** List of attributes that should NOT be written to the transaction log. */
	static private String[] DO_NOT_LOG_ATTRIBUTES = {
		"[^\"]*password[^\"]*",
		"[^\"]*pwd[^\"]*",
		"mcsp",
		"pw",
		"authorization",
		"refreshToken",
		"clientTenant",
		"clientId",
		"deviceCode",
		"[^\"]*secret[^\"]*"
	};

	/** List version of the static array for searching. */
	static private List<String> DO_NOT_LOG_ATTRIBUTE_LIST = Arrays.asList(DO_NOT_LOG_ATTRIBUTES);
	/** Commands that should never be logged.  appIds should be upper case. */
	static private String SERIALIZED_DO_NOT_LOG_COMMANDS = "{\"LCSERVER\":[\"googleAuth\"]}";

	/** 
	 * Returned from {@link #sanitizeForLogging(JSONObject, boolean)} in the event
	 * of some exception occurring.
	 */
	private static final String JSON_SANITIZATION_ERROR = "{\"error\":\"An error occurered while sanitizing content for logging.\"}";

	/** Path to where transaction log files are written. */
	private String strPath = "/var/log/lc/";

	/** Base name of the transaction log files. */
	private String strBaseFileName = "liveconnect-transaction";
	/** Date format for entries in the transaction log. */
	private DateFormat dfLogEntry;
	/** Number format for the processing time in the transaction log. */
	private DecimalFormat timeFormat;
	/** LiveConnect port (prefixed with "-").  Updated once. */
	private String strBaseLogId;
	/**
	 * Cache of log File objects keyed by system name. The key "" is the base log file. Entries are
	 * added but never removed.
	 */
	private HashMap hmTransLogFiles;

	/**
	 *  Constructor for the TransactionLogger object
	 */
	private TransactionLogger() {

		// The "hh ... a" pattern gives a 12-hour clock with an AM/PM marker, e.g. "01/08/2018
		// 03:04:05 PM". This instance is only used inside the synchronized write.
		dfLogEntry = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		timeFormat = new DecimalFormat("0.00");
		hmTransLogFiles = new HashMap();

		// Forces a trailing slash so file names can be appended directly, e.g. "/data/lc" becomes
		// "/data/lc/".
		String s = LiveConnect.getConfigSetting("logPath",strPath);
		if(!s.endsWith("/")){
			s += "/";
		}

		strPath = s;
		
	}
	
	/**
	 *  Accessor method for the static instance of this class.
	 *
	 * @return		The instance value
	 */
	public static synchronized TransactionLogger getInstance(){
		
		// Lazy creation. The method is synchronized, so only one instance is ever built.
		if (tlInstance == null) {
			tlInstance = new TransactionLogger();
		}
		
		return tlInstance;
	}
	
	/**
	 *  Returns the name of the transaction log file.
	 *
	 * @return		The full file name
	 */
	private String getFullLogFileName(String strSystemName) {
		// Example: port 8080 and system "A/B" give
		// "/var/log/lc/liveconnect-transaction-8080-A-B.log". Slashes are replaced so a system
		// name cannot add directory levels.
		String strLogID = getBaseLogId();
		if( strSystemName != null && strSystemName.length() > 0){
			strLogID += "-" + strSystemName.replaceAll("/", "-");
		}
		String strFileName = strPath + strBaseFileName + strLogID + ".log";
		return strFileName;
	}

	/**
	 *  Returns the Base Log Id of the file name.
	 *
	 * @return		The BaseFileName value
	 */
	private String getBaseLogId() {
		// The port is read once and cached. With no port setting the name gets no suffix.
		if(strBaseLogId == null){
			strBaseLogId = LiveConnect.getConfigSetting("port");
			if(strBaseLogId == null){
				strBaseLogId = "";
			}else{
				strBaseLogId = "-" + strBaseLogId;
			}
		}
		return strBaseLogId;
	}

	/**
	 * Write a transaction to the transaction log.
	 *
	 * @param crRequest  command to write.
	 * @param sResponse  response to write.
	 */
	public synchronized void write(Request crRequest, String sResponse, String sProcessId){
		// An empty system name writes to the base log file.
		write(crRequest, sResponse, sProcessId, "");
	}
	
	/**
	 * Write a transaction to the transaction log.
	 *
	 * @param crRequest  command to write.
	 * @param sResponse  response to write.
	 */
	public synchronized void write(Request crRequest, String sResponse, String sProcessId, String sSystemName){
		// Placeholders ensure every field of the entry has some text.
		if(sResponse == null){
			sResponse = "*** NO RESPONSE TO LOG! ***";
		}

		if(sProcessId == null || sProcessId.length() == 0){
			sProcessId = "NONE";
		}
		
		// The entry is built before the file is opened, so the file stays open only for the
		// prints.
		String logEntry = formatLogEntry(crRequest, sResponse, sProcessId);
		
		// The writer is opened and closed on each call. Any failure is printed and the entry is
		// dropped; callers never see an exception.
		try {
			PrintWriter pwOut = this.getPrintWriter(sSystemName);
			pwOut.print(dfLogEntry.format(new Date()));
			pwOut.print(FIELD_SEPARATOR);
			pwOut.println(logEntry);
			pwOut.println(RECORD_SEPARATOR);
			pwOut.flush();
			pwOut.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 *  Returns a PrintWriter appending to the log file of a particular system.  A null or
	 *  empty system name uses the base log file.
	 *
	 * @param  strSystemName	system name, may be null.
	 * @return				The PrintWriter object
	 */
	private PrintWriter getPrintWriter(String strSystemName) throws IOException {
		File filLogFile;
		PrintWriter pw;
		// Null is mapped to "" so that null and empty names share the base log file.
		if(strSystemName == null){	
			strSystemName = "";
		}
		
		filLogFile = (File)hmTransLogFiles.get(strSystemName);
		if(filLogFile == null){
			String strLogFileName = getFullLogFileName(strSystemName);
			filLogFile = new File(strLogFileName);
			hmTransLogFiles.put(strSystemName,filLogFile);
		}
		// Appends when the file exists; otherwise FileWriter creates it.
		pw = new PrintWriter(new FileWriter(filLogFile,filLogFile.exists()));
		return pw;
	}

	/** 
	 * Formats the command and response as a single log entry.
	 * @param crRequest
	 * @param sResponse
	 * @return
	 */
	private String formatLogEntry(Request crRequest, String sResponse, String sProcessId) {
		StringBuilder sbTransactionLogEntry;
		JSONObject jsonOriginal;
		try {
			// This first pass works on a clone, so removals below never alter the Request's own
			// JSON.
			jsonOriginal = sanitizeForLogging(crRequest.getOriginalRequest(),true);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonOriginal = new JSONObject();
		}
		
		String strJsonCommandValue = jsonOriginal.optString("command", null);
		if(strJsonCommandValue != null){
			// The invoice image is replaced by a marker whatever it held.
			if(strJsonCommandValue.equalsIgnoreCase("sendInvoice")){
				jsonOriginal.remove("invoiceImage");
				try {
					jsonOriginal.put("invoiceImage","Removed For Logging");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			strJsonCommandValue = "NONE";
		}

		try {
			// Scrubs the copy again after the invoice image was replaced. No clone is needed
			// because the object is already a copy.
			jsonOriginal = sanitizeForLogging(jsonOriginal,false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strAppId = jsonOriginal.optString("appId", null);
		if(strAppId == null){
			strAppId = "NONE";
		}
		
		Runtime runtime = Runtime.getRuntime();
		// Heap in use, converted from bytes to MB by two truncating divisions, e.g. 1,572,864
		// bytes gives 1536 KB, then 1 MB.
		long lMemoryUsed  = runtime.totalMemory() - runtime.freeMemory();
		lMemoryUsed = lMemoryUsed / 1024;
		lMemoryUsed = lMemoryUsed / 1024;
		sbTransactionLogEntry = new StringBuilder();
		// Header layout: "P<process>  session  appId  command  0.25 sec  512 MB  40 Threads
		// (Non-Email)".
		sbTransactionLogEntry.append("P");
		sbTransactionLogEntry.append(sProcessId);
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(crRequest.getSessionID());
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(strAppId);
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(strJsonCommandValue);
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(timeFormat.format(crRequest.getProcessingTime()));
		sbTransactionLogEntry.append(" sec");
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(lMemoryUsed);
		sbTransactionLogEntry.append(" MB");
		sbTransactionLogEntry.append(FIELD_SEPARATOR);
		sbTransactionLogEntry.append(Utility.getLCThreadCount());
		sbTransactionLogEntry.append(" Threads (Non-Email)\n");
		// Request and response are each capped at MAX_ELEMENT_LENGTH characters, so a logged body
		// may end mid-JSON.
		sbTransactionLogEntry.append(truncate(jsonOriginal.toString(),MAX_ELEMENT_LENGTH));
		sbTransactionLogEntry.append("\n");
		sbTransactionLogEntry.append(LINE_SEPARATOR);
		sbTransactionLogEntry.append("\n");
		// The response is scrubbed as plain text, so a non-JSON response is logged with only
		// matching "key": "value" pairs replaced.
		sbTransactionLogEntry.append(truncate(sanitizeContent(sResponse),MAX_ELEMENT_LENGTH));
		return sbTransactionLogEntry.toString();
	}

	/**
	 * Returns a sanitized copy of the object, suitable for logging.  The original object is not affected.
	 * @param jsonOriginal {@link JSONObject} to sanitize.
	 * @return
	 * @throws JSONException 
	 */
	public static JSONObject sanitizeForLogging(JSONObject jsonOriginal) throws JSONException {
		return sanitizeForLogging(jsonOriginal, true);
	}
	
	/**
	 * Returns a sanitized object, suitable for logging.
	 * @param jsonOriginal {@link JSONObject} to sanitize.
	 * @param useClone {true} uses a clone of the original content.
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject sanitizeForLogging(JSONObject jsonOriginal, boolean useClone) throws JSONException {
		return sanitizeForLogging(jsonOriginal, null, useClone);
	}
	
	/**
	 * Returns a sanitized object, suitable for logging.
	 * @param jsonOriginal  {@link JSONObject} to sanitize.
	 * @param sNodeToSanitize Can be null.  Otherwise, this value is assumed to be the node to sanitize.  The 
	 * remaining attributes of the JSONObject are ignored.  If the object does not contain that node (key), an
	 * empty object is put in its place.
	 * @param useClone {true} uses a clone of the original content.
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject sanitizeForLogging(JSONObject jsonOriginal, String sNodeToSanitize, boolean useClone) throws JSONException {
		JSONObject jsonSanitized;

		try {
			jsonSanitized = jsonOriginal;

			// Defaults to log level 4 when the setting is missing or unreadable. Level 6 or above
			// keeps lcFilesToDecode and large nodes.
			long lLogLevel = 4L;
			try{ lLogLevel = LiveConnect.getConfigSettingLong("logLevel",lLogLevel); }catch(Exception e) {}

			// Without a clone and with a node name, the put below changes the caller's own object.
			if (useClone) {
				// Create a copy of the request so we don't alter the actual.
				String sJsonContent = jsonOriginal.toString();
				jsonSanitized = new JSONObject(sJsonContent);

				// Set the content to a new json object (contains only the specified node to sanitize).
				JSONObject jsonNodeToSanitize = null;
				if (sNodeToSanitize != null && !sNodeToSanitize.isEmpty()) {
					jsonNodeToSanitize = jsonSanitized.optJSONObject(sNodeToSanitize);
				}
				else {
					jsonNodeToSanitize = jsonSanitized;
				}

				// Remove file decoding instructions.
				if (jsonNodeToSanitize != null && lLogLevel < 6L) {
					if (jsonNodeToSanitize.has("lcFilesToDecode")) {
						jsonNodeToSanitize.remove("lcFilesToDecode");
						jsonNodeToSanitize.put("lcFilesToDecode", "Removed for logging.  Set logLevel=6 to include it here.");
					}
				}
				else {
					// There was either no node to sanitize, or logLevel is high enough.
					// Either way, just set the result to an empty object so we don't alter the actual object.
					jsonNodeToSanitize = new JSONObject();
				}

				if (sNodeToSanitize != null && !sNodeToSanitize.isEmpty()) {
					// We've been passed a specific JSON node (to a copy of the original object) to sanitize.
					if (isNotLoggableCommand(jsonSanitized.optJSONObject(sNodeToSanitize))) {
						jsonSanitized = new JSONObject();
						jsonSanitized.put(sNodeToSanitize,new JSONObject("{\"note\":\"Request is not loggable.\"}"));
					}
					else if (jsonNodeToSanitize.toString().length() > 10000 && lLogLevel < 6L) {
						jsonSanitized = new JSONObject();
						jsonSanitized.put(sNodeToSanitize, new JSONObject("{\"note\":\"Request is too large to sanitize for logging.  Set logLevel=6 if needed.\"}"));
					}
				}
				else if (isNotLoggableCommand(jsonSanitized)) {
					jsonSanitized = new JSONObject("{\"note\":\"Request is not loggable.\"}");
				}
			}

			// Only the named node is scrubbed; sibling keys are left as they are. A missing node
			// is stored as an empty object.
			if (sNodeToSanitize != null) {
				// Get the node to sanitize from the (possibly cloned) request.
				JSONObject jsonNodeToSanitize = jsonSanitized.optJSONObject(sNodeToSanitize);
				if (jsonNodeToSanitize == null) {
					// The specified node to sanitize was not found.  Use an empty copy.
					jsonNodeToSanitize = new JSONObject();
				}
				else {
					// Sanitize the specified node.
					jsonNodeToSanitize = sanitizeForLogging(jsonNodeToSanitize, false);
				}
				// Reset the sanitized node.
				jsonSanitized.put(sNodeToSanitize, jsonNodeToSanitize);
			}
			else {
				// No specific node to sanitize.  Sanitize the entire object.
				String sContent = jsonSanitized.toString();
				// Scrubbing round-trips through text: serialize, apply the regex replacements,
				// then parse into a new object.
				jsonSanitized = new JSONObject(sanitizeContent(sContent));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException returns a fixed error object instead of propagating.
			jsonSanitized = new JSONObject(JSON_SANITIZATION_ERROR);
		}
		return jsonSanitized;
	}
	
	public static String sanitizeContent(String sContent) {
		return sanitizeContent(sContent, 0);
	}
	/**
	 * Applies the content sanitization rules to the sContent value
	 * @param sContent
	 * @param iLength
	 * @return
	 */
	public static String sanitizeContent(String sContent, int iLength) {
		String sRetVal = sContent;
		
		// An iLength of 0 or less means no truncation.
		if(iLength > 0){
			sRetVal = truncate(sRetVal,iLength);
		}

		String sRegExSearch = null;
		// Each key is a regex fragment inserted into the template. Matching ignores case, and only
		// quoted string values are replaced, e.g. "userPassword": "abc", becomes "userPassword":
		// "Removed For Logging",.
		for (String sKey: DO_NOT_LOG_ATTRIBUTE_LIST) {
			sRegExSearch = REGEX_SEARCH_TEMPLATE.replace("SEARCHKEY", sKey);
			sRetVal = sRetVal.replaceAll(sRegExSearch, REGEX_REPLACEMENT);
		}
		
		return sRetVal;
	}

	/**
	 * Returns the value cut to at most iMaxLength characters.
	 * @param sFullValue
	 * @param iMaxLength
	 * @return
	 */
	private static String truncate(String sFullValue, int iMaxLength) {
		String retVal = sFullValue;
		// Cuts at a character count. sFullValue must not be null.
		if(sFullValue.length() > iMaxLength){
			retVal = sFullValue.substring(0, iMaxLength);
		}
		return retVal;
	}

	/**
	 * Returns whether the specified request is not loggable as defined by SERIALIZED_DO_NOT_LOG_COMMANDS.
	 * @param jsonRequest
	 * @return
	 */
	private static boolean isNotLoggableCommand(JSONObject jsonRequest) {
		boolean isNotLoggable = false;
		
		try {
			// An empty appId or command means the request is loggable.
			String sAppId = jsonRequest.optString("appId","");
			if (!sAppId.isEmpty()) {
				JSONObject jsonNotLoggableCommands = new JSONObject(SERIALIZED_DO_NOT_LOG_COMMANDS);
				// Keys in the list are upper case, so the appId is upper-cased. Commands are
				// compared ignoring case, e.g. "lcserver"/"GOOGLEAUTH" is not loggable.
				JSONArray jaNotLoggableCommands = jsonNotLoggableCommands.optJSONArray(sAppId.toUpperCase());
				if (jaNotLoggableCommands != null) {
					String sCommand = jsonRequest.optString("command","");
					if (!sCommand.isEmpty()) {
						String sNotLoggableCommand = null;
						for(Iterator<Object> iterCommands = jaNotLoggableCommands.iterator();iterCommands.hasNext();){
							sNotLoggableCommand = (String)iterCommands.next();
							if (sCommand.equalsIgnoreCase(sNotLoggableCommand)) {
								isNotLoggable = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Default to false, the command IS loggable.
		}
		
		// Any exception leaves the result false, so the request is logged.
		return isNotLoggable;
	}
}
