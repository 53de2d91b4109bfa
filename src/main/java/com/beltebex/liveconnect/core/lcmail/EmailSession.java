/*
 * Serves one client connection from start to finish. The constructor keeps the socket and the
 * first request line and opens an auto-flushing writer, and run() parses the line into a Request,
 * checks the app id, dispatches the command, writes one JSON line back and closes the connection
 * in its finally block. The send and receive commands go to EmailManager, ping gets a fixed reply,
 * and any other command gets the FAIL template. Failures are answered with a FAIL JSON built by
 * sendResponse, and a successful response is encrypted with the request's server key when the
 * request was encrypted.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.SetSystemException;
import com.beltebex.liveconnect.core.TransactionLogger;
import com.beltebex.liveconnect.security.SecurityUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailSession extends BaseMailClass implements Runnable {
	/**
	 * Static counter giving sessions the ids EMS_0, EMS_1 and so on.
	 */
	private static long iSessionCount = 0L;
	
	private static final String JSON_PING_RESPONSE = "{\"response\":\"PASS\",\"responseFor\":\"ping\","
															+ "\"responseData\":{},\"responseMessage\":\"LCMail Ping\"}";
	
    /**
     * Hides the sId inherited from BaseMailClass, so inherited methods read the inherited field,
     * not this one.
     */
    protected String sId;
	private Socket socClient;
	private PrintWriter pwOut;
	boolean bErrorState = false;
	private Request crRequest;
	private JSONObject jsonResponse;
	
	private static final String UNSUPPORTED_REQUEST_MSG = "Unsupported request.";
	private static final String DEFAULT_FAIL_MSG = "The system was unable to process your request.";
	/**
	 * processLCMailCommand starts from this, so a command other than send, receive or ping is
	 * answered with exactly this FAIL object.
	 */
	private static final String RESPONSE_TEMPLATE = "{\"response\":\"FAIL\", \"responseData\":{}}";
	private String sSystemName = "";
	private String sRequest;
	private String sClientIP = "";
	
	/**
	 * 
	 * Constructs a new EmailSession with the given output socket and initial request.
	 * <p>Precondition : request &ne; null&#44; socClientIn &ne; null</p>
	 * @param socClientIn
	 * @param request
	 * @throws IOException
	 */
	public EmailSession(Socket socClientIn, String request) throws IOException {
		socClient = socClientIn;
		sRequest = request;
		sId = "EMS_" + EmailSession.iSessionCount++;
		sClientIP = socClient.getInetAddress().getHostAddress();
        try {
			// Auto-flush is on, so each println reaches the client at once.
			pwOut = new PrintWriter(socClient.getOutputStream(), true);
		} catch (IOException e) {
			postLog(e.getMessage(), 0);
            SystemLog.getInstance().printStackTrace(e, sSystemName);
			e.printStackTrace();
			throw e;			
		}
	}
	


	/**
	 * Implements Runnable.run().
	 */
	@Override
	public void run() {
		postLog("Run Started", 2);
		String sCommand = null;
		String sAppId = "";
		JSONObject jsonOriginalRequest = null;
		try {
			crRequest = new Request(sRequest);
			// The raw request string is dropped once it has been parsed.
			sRequest = null;
	        crRequest.setClientIPAddress(sClientIP);
	        sSystemName = crRequest.getRequestedSystem();
	        jsonOriginalRequest = crRequest.getOriginalRequest();
	        // org.json getString throws JSONException when "command" or "appId" is absent, and the
	        // generic catch below turns that into the default FAIL reply.
	        sCommand = jsonOriginalRequest.getString("command");
	        if(sCommand == null) {
	        	sCommand = "processCommand";
	        }
	        sAppId = jsonOriginalRequest.getString("appId");
	        
			// The app id must match LCMAILSERVER, ignoring case.
			if(sAppId.equalsIgnoreCase(EmailServer.MAIL_SERVER_APP_ID)) {
				processLCMailCommand(crRequest);
			}
			else {
				sendError(sCommand, UNSUPPORTED_REQUEST_MSG);
			}
		}
		catch(SetSystemException sse) {
			try {
				// An invalid system gets its own FAIL message, and a JSONException while building
				// that reply is dropped.
				sendError(sCommand, "An invalid system was requested.");
			}
			catch(JSONException jsone) {
			}
		}
		catch(Exception e) {
            SystemLog.getInstance().printStackTrace(e, sSystemName);
			e.printStackTrace();
			
			try {
				sendError(sCommand);
			}
			catch(JSONException jsone) {
			}
		}
		finally {
            try {
				crRequest = null;

				close();
			} catch (Throwable e) {
	            SystemLog.getInstance().printStackTrace(e, sSystemName);
				e.printStackTrace();
			}
		}
        
        postLog("Run completed", 2);
	}
	
	
	private void processLCMailCommand(Request request) {
		String sLoggedResponse = null,
        	   sResponse = null;
	  	// Dispatch uses the Request's own command, not the "command" string that run() read from
	  	// the JSON.
	  	String sCommand = crRequest.getCommand();
		try {

			postLog("Entered processLCMailCommand ", 2);
			// The start and finish stamps bracket only the dispatch and the reply building.
			request.stamp(Request.STAMP_START);
	    	
			jsonResponse = new JSONObject(RESPONSE_TEMPLATE);
	        EmailManager emMailManger = EmailManager.getInstance();
	        if(sCommand.equalsIgnoreCase("send")) {
	        	jsonResponse = emMailManger.submit(request);
	        }
	        else if(sCommand.equalsIgnoreCase("receive")) {
		        jsonResponse = emMailManger.retrieveMail(request);
	        }
	        else if(sCommand.equalsIgnoreCase("ping")) {
	        	jsonResponse = new JSONObject(JSON_PING_RESPONSE);
	        }
	        request.stamp(Request.STAMP_FINISH);
	        sLoggedResponse =  jsonResponse.toString();
			postLog(sLoggedResponse, 4);
			// Only the copy sent to the client is encrypted, and sLoggedResponse stays plaintext
			// for the log calls.
			if(crRequest.isEncrypted) {
				sResponse = SecurityUtil.encrypt(sLoggedResponse, request.serverKey);
			}
			else {
				sResponse = sLoggedResponse;
			}
		} catch (Exception e) {
			EmailUtil.logException(e);
			try {
				sendError(sCommand);
			}
			catch(JSONException jsone) {
			}
		}
        finally {
			// When processing threw, the FAIL reply has already been sent.
			if(sResponse != null) {
				pwOut.println(sResponse);
			}
			// The transaction log is written on failure as well, in which case the logged response
			// is null.
			if(request.isLoggable()) {
				TransactionLogger.getInstance().write(crRequest, sLoggedResponse, "None", sSystemName);
			}
        }	
	}
	
	
	
    private void close() {
		try {
			// Flushes before closing the writer, then closes the socket.
			pwOut.flush();
			pwOut.close();
			socClient.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

	/**
	 * Sends a FAIL response with the default failure message.
	 */
	private void sendError(String command) throws JSONException {
		sendError(command, null);
	}
	
	/**
	 * With both defaults, sendError(null) reports "Session.processCommand()" with the default
	 * failure message.
	 */
	private void sendError(String command, String message) throws JSONException {
		if(message == null) {
			message = DEFAULT_FAIL_MSG;
		}
		if(command == null) {
			command = "Session.processCommand()";
		}
		sendResponse(command,	
					 "FAIL",
					 message
					 );
	}
	
	private String sendResponse(String command,	
				 				String responseCode,
				 				String message
				 			   ) throws JSONException {
		// Status 0 and a null header leave the metadata object empty.
		return sendResponse(command,	
				 				responseCode,
				 				message,
				 				0,
				 				null
				 			   );
	}
	
	/**
	 * Builds the response JSON, writes it to the client socket and returns it.
	 */
	private String sendResponse(String command,	
								String responseCode,
								String message,
								int httpStatus,
								JSONObject jsonHttpHeader
			   ) throws JSONException {
		
		// This local object hides the jsonResponse field, which stays unchanged.
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("responseFor", command);
		jsonResponse.put("response", responseCode);
		jsonResponse.put("responseMessage", message);

		JSONObject jsonResponseData = new JSONObject();
		JSONObject jsonResponseMetadata = new JSONObject();
		// Only values of 100 or more count as HTTP statuses, so 0 is left out, giving
		// {"responseFor":...,"response":"FAIL","responseMessage":...,"responseData":{"lcResponseMetadata":{}}}.
		if(httpStatus > 99) {
			jsonResponseMetadata.put("httpStatus", httpStatus);
		}
		
		if(jsonHttpHeader != null) {
			jsonResponseMetadata.put("responseHeader", jsonHttpHeader);
		}
		jsonResponseData.put("lcResponseMetadata", jsonResponseMetadata);
		jsonResponse.put("responseData", jsonResponseData);
		
		String sResponse = jsonResponse.toString();
		pwOut.println(sResponse);
		pwOut.flush();
		return sResponse;
	}


		
}
