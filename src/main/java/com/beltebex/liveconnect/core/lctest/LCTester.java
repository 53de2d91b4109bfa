package com.beltebex.liveconnect.core.lctest;

import com.beltebex.liveconnect.core.AdvancedClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This thread is started by the LCTestManager as a simple stress/load tester. After starting,
 * and until it is signalled to stop, it gets requests from the requests file
 * and fires them at the server.  A line starting with "PAUSE" pauses the tester for a while.
 * When the end of the file is reached it continues from the beginning of the file
 * and keeps looping round and round.
 */
public class LCTester extends Thread {

	private LCTestOutputWriter towTestLog;
	private LCTestOutputWriter towStatisticsLog;
	private String sName;

	private Properties propSettings;
	private int iMaxResponseLength;
	private volatile boolean isStopping = false;
	private File requestFile;
	private String sServerAddress;
	private int iPort;
	/**
	 * Testers with their own ID each get their own session. With "useCommonSessionID" they all
	 * share one.
	 */
	private String sSessionId;
	private boolean isSeparateProcesses;
	private int iClientLogLevel;
	
	/**
	 * 
	 * @param sTesterName 
	 * 		unique name given to tester
	 * @param towLog 
	 * 		Object for writing to the shared log
	 * @param propTestSettings
	 * 		See actual defaults in the "writeDefaultProperties" method.  At any rate
	 * 		propTestSettings should contain values for: 
	 * 		"requestsFileName", "maxResponseLogLength", 
	 * 		"clientLogLevel", "useCommonSessionID", "logPath", 
	 * 		"newProcess", "serverPort", "serverName"
	 */
	public LCTester(String sTesterName, LCTestOutputWriter towLog, Properties propTestSettings) {
		towTestLog = towLog;
		propSettings = propTestSettings;
		sName = sTesterName;
		
		// A relative request file name is resolved against the working directory.
		requestFile = new File(propSettings.getProperty("requestsFileName", "requests.txt"));
		
		// Max length of server response that is recorded in the log file:
		iMaxResponseLength = Integer.parseInt(propSettings.getProperty("maxResponseLogLength", "300"));
		iClientLogLevel = Integer.parseInt(propSettings.getProperty("clientLogLevel", "2"));

		sServerAddress = propSettings.getProperty("serverName"); 
		// "serverPort" has no default. It must be present and numeric, or Integer.parseInt throws
		// and the tester is not created.
		String sPort = propSettings.getProperty("serverPort"); 

		iPort = Integer.parseInt(sPort);
		isSeparateProcesses = Boolean.parseBoolean(propSettings.getProperty("newProcess", "true"));
		boolean useCommonSessionID = Boolean.parseBoolean(propSettings.getProperty("useCommonSessionID", "false"));
		if (useCommonSessionID){
			sSessionId = "LCTester_SINGLE_SESSION_ID";
		} else {
			sSessionId = "LCTester_" + sName;
		}
	}
	

	/**
	 * Gets each line from the requests file and fires it at the server.
	 **/
	@Override
	public void run() {
		BufferedReader brRequests = getRequestReader();

		if (brRequests == null){
			signalStop("Request File wasn't found.  Stopping tester.");
		}

		// If the request file has no lines, then the tester ends.
		// Otherwise it starts over from the top after it gets a null line (meaning its at the end of the file).	
		boolean gotAtLeastOne = false;
		String sLine = null;
		while (!isStopping){
			try {
				sLine = brRequests.readLine();
				if (sLine == null && !gotAtLeastOne){
					signalStop("The resquest file seems to be empty.  Stopping tester.");
					break;
				} else if (sLine == null){
					// Reset on each pass, so a request file that is emptied between passes stops
					// the tester on the next pass.
					gotAtLeastOne = false;
					brRequests.close();
					// The file is reopened at its end, which makes the tester loop over the
					// requests.
					brRequests = getRequestReader();
					continue;
				} else {
					gotAtLeastOne = true;
				}
			} catch (Throwable e){
				signalStop("Encountered an exception getting a request.  Stopping the tester.");
				LCTestManager.reportException(e);
				break;
			}
			
			// Handle the PAUSE case:
			if (sLine.toUpperCase().startsWith("PAUSE")){
				String sPauseInterval = "05"; // default to minutes
				long lPauseInterval = 5;
				boolean isSeconds = false;
				try {
					sPauseInterval = sLine.substring(5).trim();
					if (sPauseInterval.toLowerCase().endsWith("s")){
						isSeconds = true;
						sPauseInterval = sPauseInterval.substring(0, sPauseInterval.length()-1).trim();
					}
					lPauseInterval = Long.parseLong(sPauseInterval);
				} catch (Exception e){
					// A missing or unreadable interval pauses for the default 5 minutes.
					sPauseInterval = "05";
					isSeconds = false;
				}
				// Convert to milliseconds:
				if (isSeconds){
					// For example, 30 s becomes 30000 ms and 5 minutes becomes 300000 ms.
					lPauseInterval = lPauseInterval * 1000;
				} else {
					lPauseInterval = lPauseInterval * 60 * 1000;
				}
				
				log("Pausing requests for " + sPauseInterval + (isSeconds?" seconds.":" minutes."));
				try {
					sleep(lPauseInterval);
				} catch (InterruptedException e){
					// If there is an interruption of the pause, just continue
				}
				continue;
			}
			
			try {
				JSONObject jsonRequest = new JSONObject(sLine);
				processRequest(jsonRequest);
				// Little breather:
				try {
					sleep(100);
				} catch (Exception e){ } // Ignore.
			} catch (Throwable e){
				// Any failure here stops this tester, including a missing "command" key or an
				// invalid JSON line.
				signalStop("Exception while parsing JSON request.  Stopping tester.");
				LCTestManager.reportException(e);
				break;
			}
		}
		log("Stopped Tester.");
	}
	
	
	private void processRequest(JSONObject jsonRequest) throws IOException, JSONException {

		Date startTime = new Date();
		
	    // getString throws JSONException when "command" is absent, which ends the tester through
	    // run().
	    String sCommand = jsonRequest.getString("command");
	    if (sCommand == null){
	    	sCommand = "";	
	    }
	    String sSystemName = "";
	    JSONObject jsonLcOptions = jsonRequest.optJSONObject("lc_options");
	    if (jsonLcOptions != null){
	    	// The "setsys" value in "lc_options" fills the System column of the results row.
	    	sSystemName = jsonLcOptions.optString("setsys", "");
	    }
		
	    String sLogPath = propSettings.getProperty("logPath", "./");
	    // All of this tester's clients write to one client log under logPath.
	    String sClientLog = sLogPath + sName + "_Client.log";
	    // Create client lazy (i.e. when needed) to avoid creating it when the service
	    // is offline:
	    AdvancedClient lcClient = null; 
	    try {
		    lcClient = new AdvancedClient(sServerAddress, iPort, sSessionId, sClientLog, iClientLogLevel);
	    } catch (Exception e){
	    	// Ignore. This indicates the system is down, and hence lcClient will 
	    	// stay null.
	    }
	    JSONObject jsonResponse;
	    if (lcClient == null){
	    	/*
	    	 * At this point it has to create a fake response, since 
	    	 * it can't successfully use the api to get a standard response.
	    	 */
	    	jsonResponse = new JSONObject("{\"LCTesterMessage\" : \"The service seems to be down.\"}");
	    } else {
	    	try {
	        	jsonResponse = lcClient.processRequest(jsonRequest, isSeparateProcesses);
	    	} catch (Exception e) {
	    		// This can happen if there is some issue with deserializing 
	    		// the object from the server.  It will create a mock response:
	    		log("[processRequest] Exception: " + e + " for request: " + jsonRequest);
	    		e.printStackTrace();
	    		// A mock response still produces a results row for the failed request.
	    		jsonResponse = new JSONObject().put("ExceptionMessage", String.valueOf(e.getMessage()));
	    	}
	    }
	    
	    Date endTime = new Date();
	    // Whole seconds, truncated: 1999 ms is logged as 1.
	    long waitTime = (endTime.getTime() - startTime.getTime()) / 1000;
		// This fills the header's columns after Timestamp (added by the writer) and Tester ID
		// (added by writeToResults). The response is quoted as one CSV field.
		String sOutput = sSystemName + "," + waitTime + "," + sCommand + ",\"" + truncateAndEscape(jsonResponse.toString(), iMaxResponseLength) + "\"";
		
		writeToResults(sOutput);
	}	
	
	
	private String truncateAndEscape(String sVal, int iMaxLength){
		String retval = sVal;
		// Truncation happens before escaping, so a 300-character cut containing quotes grows past
		// 300 once they are doubled.
		if (sVal.length() > iMaxLength){
			retval = sVal.substring(0, iMaxLength);
		}
		
		// CSV escaping: an embedded quote is doubled so the response stays one field.
		retval = retval.replaceAll("\"", "\"\"");
		
		return retval;
	}
	
	private BufferedReader getRequestReader(){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(requestFile));				
		} catch (Throwable e){
			LCTestManager.reportException(e);
		}
		return br;
	}

	/**
	 * Allows the TestManager to signal a stop to the tester.
	 */
	public void signalStop(String logMesg){
		isStopping = true;
		log(logMesg);
	}

	private void writeToResults(String sContent){
		// The tester name fills the "Tester ID" column.
		String sLogContent = sName + "," + sContent;
		
		towTestLog.write(sLogContent);
	}

	private void log(String sStdOutMsge){
		System.out.println("Tester: " + sName + " - " + sStdOutMsge);
	}
}
