/*
 * Listens on a TCP port for mail requests and hands each accepted connection to its own thread.
 * run() loops on accept(): while the service is paused a connection gets a ShutdownResponseThread,
 * and otherwise createSession reads one request line and wraps the socket in an EmailSession if
 * the line names both LC_CLIENT and the mail server app id. The port, listening socket and paused
 * flag are static, so pauseService, resumeService and killService act on the running loop.
 * resumeService swaps in a new listening socket, which makes a blocked accept fail and the loop
 * continue on the new socket.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.RequestException;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.Utility;
import com.beltebex.liveconnect.core.servicemanager.ShutdownResponseThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class EmailServer implements Runnable {
	
	static final String MAIL_SERVER_LOG_SYSTEM = "lcmail-server";
	public static final String MAIL_SERVER_APP_ID = "LCMAILSERVER";

	private static final String LOG_PREFIX = EmailServer.class.getSimpleName();
	/**
	 * The default of 17002 is replaced by each constructor's port.
	 */
	private static int iPort = 17002;
	private static ServerSocket socEmailServer;
	/**
	 * 5000 ms serves both as the socket read timeout and as the limit of the wait for the first
	 * bytes in createSession.
	 */
	private long lTimeout = 5000L;
	private static boolean isPaused = false;
	private static boolean isKilled = false;
	
	public EmailServer(int iPortIn) {
		iPort = iPortIn;
	    try {
			// If binding fails, the static socket keeps its earlier value (null on first use), and
			// the accept retry loop in run() absorbs the failures until resumeService opens a
			// socket.
			socEmailServer = new ServerSocket(iPort);
			postLog("LC Email Server is server running on Port " + iPort, 1);
		} catch (IOException e) {
			postLog("LC Email Server could not open Port " + iPort + ": " + e.getMessage(), 0);
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
	    try {
	    	while(true) {
	    		Socket socClient = null;
	    		try {
	    			try {
	        	      // Any exception here, such as a closed or null socket during a resume, leads
	        	      // to a retry.
	        	      socClient = socEmailServer.accept();
	    			}
	    			catch(Exception e) {
	    				// Waits a moment so that a socket that is missing or closed is not polled
	    				// at full speed.
	    				try {
	    					Thread.sleep(100L);
	    				} catch (InterruptedException ie) {}
	    				continue;
	    			}
	  	        	  
	  	        	  postLog("Connection Accepted from:  " + socClient.getInetAddress().getHostAddress(), 5);
	  	        	  Runnable rSession = null;
	  	        	  // The paused flag is read again for each connection, so pausing takes effect
	  	        	  // on the next client.
	  	        	  if(isPaused) {
	  	        		  rSession = new ShutdownResponseThread(socClient, 5);
	  	        	  }
	  	        	  else {
	  	        		  rSession = createSession(socClient);
	  	        	  }
	        	  
	  	        	  // A null session means the wait timed out, the request was null or the test
	  	        	  // marker, or EmailSession construction failed.
	  	        	  if(rSession != null) {
	            		//Create a thread to handle communication with
	            		//this client and pass the constructor for this
	            		//thread a reference to the relevant socket...
	  	        		  Thread t = new Thread(rSession);
	            		  t.start();
	            	  }
	            	  else {
	            		  socClient.close();
	            		  System.err.println(new Date().toString() + " Failed to create a new session.");
	            	  }
	    		}
	    		catch(RequestException e) {
	    			e.printStackTrace();
	    			// Only createSession throws RequestException, for a malformed request, so the
	    			// socket is closed here without a reply.
	    			socClient.close();
	    		}
	    	}
	    }
	    catch(IOException e) { 
	      // An IOException here, for example from closing a client socket, ends the accept loop,
	      // and run() returns.
	      e.printStackTrace();
	    }
		
	}

	
	
	private Runnable createSession(Socket clientSocket) throws RequestException {
		EmailSession emSession = null;
		String sRequest = "";
		try {
	        // A line that is started but never ended times out as well.
	        clientSocket.setSoTimeout((int) lTimeout);
	        BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
	        long lStartTime = System.currentTimeMillis();
	        while(true) {
	        	// Spins on ready() without sleeping until data arrives or lTimeout passes, so a
	        	// client that sends nothing for 5000 ms gets null and its socket is closed by
	        	// run().
	        	if(!br.ready()) {
	        		long lCurrTime = System.currentTimeMillis();
	        		if((lCurrTime - lStartTime) <= lTimeout) {
	        			continue;
	        		}
	        		System.err.println(new Date().toString() + " Network timed out - Aborting session creation.");
	        		return null;
	        	}
	        	// readLine returns null at end of stream, while an IOException leaves sRequest as
	        	// an empty string, which later counts as malformed.
	        	sRequest = br.readLine();
	        	break;
	        }
		} catch (IOException e) {
		      e.printStackTrace();
		}
		
		// A request containing this marker takes the same path as a null request, so the failure
		// handling can be exercised.
		boolean isTestConnectionFailure = sRequest.indexOf("LC_CLI3NT_FA1l_T3sT") != -1;
		if(isTestConnectionFailure) {
			SystemLog.getInstance().postMessage("[createSession] * Testing failure case * ", 1);
		}

		if(sRequest == null || isTestConnectionFailure) {
			String msg = "Request was null - Failed to create new session";
			postLog(msg, 1);
			System.err.println(new Date().toString() + " : " + msg);
		}
		else if(sRequest.indexOf("LC_CLIENT") < 0 
				||
				sRequest.indexOf(MAIL_SERVER_APP_ID) < 0) {
			// Both substrings must appear, so a line with LC_CLIENT but without the app id raises
			// RequestException carrying the raw request.
			String msg = "Could not instantiate session due to malformed request.";
			postLog(msg, 1);
			throw new RequestException(msg, sRequest);
		}
		else {
			try {
				// Construction failures are logged and turned into a null return, which run()
				// answers by closing the socket.
				emSession = new EmailSession(clientSocket, sRequest);
			} catch (Exception e) {
				logException(e.getMessage(), LOG_PREFIX, e);
				emSession = null;
			}			
		}
		
		return emSession;
		
	}
	
	/**
	 * Keeps listening, but new clients are answered by ShutdownResponseThread until resumeService
	 * runs.
	 */
	public static void pauseService() {
		postLog("[pauseService] Pausing service on Port " + iPort, 1);
		isPaused = true;
	}
	
	/**
	 * Closing the old socket makes the blocked accept() in run() throw, and the loop then picks up
	 * the new socket. The paused flag is cleared even if rebinding fails.
	 */
	public static void resumeService() {
		postLog("[resumeService] Resuming service on Port " + iPort, 1);
		try {
			try {
				socEmailServer.close();
			} catch (Exception e) {}
			finally {
				try {
					Thread.sleep(100L);
				} 
				catch (Exception e) {}
			}
			socEmailServer = new ServerSocket(iPort);
			postLog("LC Email Server is server running on Port " + iPort, 1);
		} catch (IOException e) {
			postLog("Exception during resume: " + e.getMessage(), LOG_PREFIX, 1);
			e.printStackTrace();
		}
		isPaused = false;		
	}
	
	/**
	 * Sets the paused flag before asking EmailManager to stop, so connections arriving in between
	 * get the shutdown response.
	 */
	public static void killService() {
		isPaused = true;
		EmailManager emManager = EmailManager.getInstance();
		emManager.kill();
	}

	private static void postLog(String sMessage, int iLogLevel) {
		postLog(sMessage, LOG_PREFIX, iLogLevel);
	}
	
	/**
	 * A non-empty prefix is bracketed, so prefix "EmailServer" and message "x" are logged as
	 * "[EmailServer] x".
	 */
	public static void postLog(String sLogMsg, String sPrefix, int iLogLevel) {
		String sMsg = null;
		if(!Utility.isNullOrEmpty(sPrefix)) {
			sMsg = "[" + sPrefix + "] " + sLogMsg;
		}
		else {
			sMsg = sLogMsg;
		}
		SystemLog.getInstance().postMessage(sMsg, iLogLevel, MAIL_SERVER_LOG_SYSTEM);
	}
	
	public static void logException(Exception e) {
		// Uses the log system name as the prefix.
		logException(null, MAIL_SERVER_LOG_SYSTEM, e);
	}
	
	public static void logException(String sLogMsg, String sPrefix, Exception e) {
		if(sLogMsg == null) {
			// A null message falls back to the exception's own message.
			sLogMsg = e.getMessage();
		}
		String sMsg = null;
		if(!Utility.isNullOrEmpty(sPrefix)) {
			sMsg = "[" + sPrefix + "] " + sLogMsg;
		}
		else {
			sMsg = sLogMsg;
		}
		SystemLog.getInstance().postMessage(sMsg, 1, -1, -1, MAIL_SERVER_LOG_SYSTEM, e);
	}
	
}
