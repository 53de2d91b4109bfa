/*
 * Carries out one service-manager command for one accepted connection. run() accepts only requests
 * whose peer address text is 127.0.0.1. It parses the raw line with Request, maps the command to
 * ActionType and the "service" field to ServiceName, and processServiceRequest then applies the
 * action to LiveConnect, EmailServer or both. Whatever happens, the finally block adds
 * "responseFor", records the exchange with TransactionLogger, writes the JSON reply as one line
 * and closes the writer.
 */
package com.beltebex.liveconnect.core.servicemanager;

import com.beltebex.liveconnect.DBCProcessPool;
import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.TransactionLogger;
import com.beltebex.liveconnect.core.lcmail.EmailServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ServiceManagerSession implements Runnable
{
	private static final String LOG_PREFIX = ServiceManagerSession.class.getSimpleName();

	//Service constants
	private static final String API_SERVICE = "apiService";
	/**
	 * Service keys: ServiceName groups them, and processServiceRequest tests which ones a name
	 * contains.
	 */
	private static final String MAIL_SERVICE = "mailService";
	
	//Response constants
	private static final String JSON_FAIL_UNAUTHORIZED = "{\"response\": \"FAIL\", \"responseMessage\": \"Your client is not authorized for this service.\"}";
	private static final String JSON_FAIL_UNKNOWN_ACTION = "{\"response\": \"FAIL\", \"responseMessage\": \"The action you requested is not recognized.\"}";
	private static final String JSON_FAIL_UNKNOWN_SERVICE = "{\"response\": \"FAIL\", \"responseMessage\": \"The service you specified is not recognized.\"}";
	/**
	 * responseMessage is filled from the caught exception's message in run().
	 */
	private static final String JSON_FAIL_ERROR = "{\"response\": \"FAIL\", \"responseMessage\": \"\"}";
	private static final String JSON_PASS = "{\"response\": \"PASS\", \"responseMessage\": \"\"}";

	//Valid Services
	private enum ServiceName
	{
		/**
		 * Constant names are matched against the upper-cased "service" field. For example, "all"
		 * becomes ALL and runs the API service first, then the mail service.
		 */
		DATA_SERVICES(new String[]{API_SERVICE}),
		MAIL(new String[]{MAIL_SERVICE}),
		ALL(new String[]{API_SERVICE, MAIL_SERVICE});
		
		private String[] includedServices;
		
		ServiceName(String[] services)
		{
			this.includedServices = services;
		}
		
		public String[] getServices()
		{
			return this.includedServices;
		}
		
	}
	
	//Valid Actions
	private enum ActionType
	{
		/**
		 * Matched against the upper-cased command, so "restart" becomes RESTART.
		 */
		PAUSE, RESUME, RESTART, KILL
	}

	/**
	 * Compared as plain text with the peer address, so only this exact form gets past the check in
	 * run().
	 */
	private static final String LOCAL_HOST = "127.0.0.1";

	private Socket socClient;

	//Requests
	private String sRawRequest;
	private JSONObject jsonServiceRequest;
	private String sClientIP;

	//Output stream
	private PrintWriter pwOut;

	public ServiceManagerSession(Socket socClientIn, String sRequest) throws IOException
	{
		socClient = socClientIn;
		sRawRequest = sRequest;

		sClientIP = socClient.getInetAddress().getHostAddress();

		//Instantiate Stream
		try
		{
			pwOut = new PrintWriter(socClient.getOutputStream(), true);
		}
		catch (IOException e)
		{
			ServiceManagerServer.logException( e.getMessage(), LOG_PREFIX, e );
			e.printStackTrace();
			// The rethrow makes createSession log the error and return null, and the server then
			// closes the socket.
			throw e;
		}

		postLog("Created a Service Manager Session", 4);
	}
	
	@Override
	public void run()
	{
		String sResponse = null;
		// Every branch below replaces this PASS object, except the branch that calls
		// processServiceRequest, whose result may itself be PASS.
		JSONObject jsonReponse = new JSONObject(JSON_PASS);
		Request crRequest = null;
		// Stays "" when the peer is not local or Request parsing throws, so the reply carries
		// "responseFor":"".
		String sCommand = "";
		
		try
		{
			//ONLY process local requests
			if (sClientIP.equals(LOCAL_HOST))
			{
				//Process request
				crRequest = new Request(sRawRequest);
				jsonServiceRequest = crRequest.getOriginalRequest(); 
				sCommand = crRequest.getCommand();
				
				postLog("[run] Processing request: " + jsonServiceRequest, 7);
				
				ActionType atRequestAction = null;
				
				//get the action
				try
				{
					// An unknown or missing command makes valueOf throw; the exception is
					// swallowed, and the reply becomes the unknown-action FAIL.
					atRequestAction = ActionType.valueOf( sCommand.toUpperCase() );
				}
				catch(Exception e)
				{
					//action will be null
				}
				
				if (atRequestAction != null)
				{
					
					postLog( "[run] Action Type: " + atRequestAction, 7 );
					
					switch (atRequestAction)
					{
						case PAUSE:
						case RESUME:
						case RESTART:
						case KILL:
							jsonReponse = processServiceRequest(atRequestAction, jsonServiceRequest);
							break;
						default:
							jsonReponse = new JSONObject(JSON_FAIL_UNKNOWN_ACTION);
							break;
					}
				}
				else
				{
					jsonReponse = new JSONObject(JSON_FAIL_UNKNOWN_ACTION);
				}				
			}
			else
			{
				postLog("Request was not from Local Host.", 4);
				jsonReponse = new JSONObject(JSON_FAIL_UNAUTHORIZED);
			}
		} 
		catch (Exception e1)
		{
			//Set failed response with exception message
			jsonReponse = new JSONObject(JSON_FAIL_ERROR);
			jsonReponse.put("responseMessage", e1.getMessage());
		}
		finally
		{
			// Runs on every path, including exceptions, so each client gets exactly one attempted
			// reply that names the command.
			jsonReponse.put("responseFor", sCommand);
			sResponse = jsonReponse.toString();

			//Audit trail
			try
			{
				// crRequest is null for non-local peers or parse failures; logger errors are
				// ignored so that the reply is still sent.
				TransactionLogger.getInstance().write(crRequest, sResponse, "None", null);
			}
			catch(Exception e)
			{
			}
			
			//Output Response
			try
			{
				postLog(sResponse, 4);
				pwOut.println(sResponse);
				pwOut.flush();
				// Closing the writer closes the socket's output stream, which also closes the
				// socket itself.
				pwOut.close();
			}
			catch (Exception e)
			{
				//Nothing to do
			}
		}

		postLog("Ending run", 4);		
	}
	

	
	private JSONObject processServiceRequest(ActionType atAction, JSONObject jsonRequest)
	{
		// A recognised service always yields PASS; the manage methods return nothing, so their
		// outcome is not reported.
		JSONObject jsonResponse = new JSONObject(JSON_PASS);
		
		//get service
		String sService = jsonRequest.optString("service", "Not Specified").toUpperCase();
		postLog("[processServiceRequest] Processing Action Type: " + atAction + " for service: " + sService, 4);
		
		ServiceName snService = null;
		try
		{
			snService = ServiceName.valueOf(sService);
		}
		catch(Exception e)
		{
			//snService will be null
		}
		
		if(snService == null)
		{
			jsonResponse = new JSONObject(JSON_FAIL_UNKNOWN_SERVICE);
			String sMsg = jsonResponse.getString("responseMessage") + " (" + sService + ")";
			jsonResponse.put("responseMessage", sMsg);
		}
		else
		{
			List<String> lServices = Arrays.asList(snService.getServices());

			//API Service
			if(lServices.contains(API_SERVICE))
			{
				manageApiService(atAction);	
			}
			
			//Mail Service
			if(lServices.contains(MAIL_SERVICE))
			{
				manageMailService(atAction);
			}
		}
		
		return jsonResponse;
	}

	/**
	 * Maps each action to LiveConnect calls. PAUSE and KILL pass -1 to pauseService and RESTART
	 * passes 30; what the argument means is decided by LiveConnect.
	 */
	private void manageApiService(ActionType atAction)
	{	
	
		switch (atAction)
		{
		
		//Pause the service
		case PAUSE:
			
			//Set Services pause flag
			LiveConnect.pauseService(-1);
			
			break;
		
		//Resume the service
		case RESUME:
			
			//Clear Services pause flag
			LiveConnect.resumeService();
			
			break;
		case RESTART:
			
			// Pause for 30
			LiveConnect.pauseService(30);
			
			break;
		// KILL sets the pause flag before emergencyShutdown, then falls through into default,
		// which does nothing.
		case KILL:
			
			//Set the LC pause flag
			LiveConnect.pauseService(-1);
			
			//Commit transactions & exit
			DBCProcessPool.getInstance().emergencyShutdown();
			
		default:
			break;
		}
	}
	
	private void manageMailService(ActionType atAction)
	{	
	
		switch (atAction)
		{
		
		//Pause the service
		case PAUSE:
			//Set Services pause flag
			EmailServer.pauseService();
			break;
		
		//Resume the service
		case RESUME:
			
			//Clear Services pause flag
			EmailServer.resumeService();
			
			break;
		// The session thread blocks for 10000 ms here. Sessions run on the listener thread, so no
		// new connection is accepted during the wait.
		case RESTART:
			
			//Pause service
			EmailServer.pauseService();
			
			//sleep
			try
			{
				// If the sleep is interrupted it ends early, and resumeService still runs.
				Thread.sleep(10000);
			}
			catch (InterruptedException e1)
			{
				//Do nothing
			}
			
			//resume
			EmailServer.resumeService();
			
			break;
			
		case KILL:
			
			//kill the service
			EmailServer.killService();
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Outputs log message into the service manager log
	 * 
	 * @param sMessage Log message to output
	 * @param iLogLevel Log level for the message
	 */
	private void postLog(String sMessage, int iLogLevel)
	{
		ServiceManagerServer.postLog(sMessage, LOG_PREFIX, iLogLevel);
	}
}
