/*
 * Listens on one TCP port for service-manager requests, reads a single line from each connection
 * and checks that it carries both the "LC_CLIENT" and "LC_SERVICE_MANAGER" markers. A request that
 * passes is wrapped in a ServiceManagerSession, which writes the reply. The constructor must
 * succeed in binding before run() does any work. The static postLog and logException methods add a
 * bracketed prefix and send text to the "service-manager" log system, and ServiceManagerSession
 * logs through them as well.
 */
package com.beltebex.liveconnect.core.servicemanager;

import com.beltebex.liveconnect.RequestException;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class ServiceManagerServer implements Runnable
{
	
	/**
	 * Log system name passed to SystemLog with every message from this class and from
	 * ServiceManagerSession.
	 */
	static final String SERVICE_MANAGER_LOG_SYSTEM = "service-manager";
	
	private static final String LOG_PREFIX = ServiceManagerServer.class.getSimpleName();
	
	 //Defaults
    private int iPort = 17002;
    
    //Objects
	private ServerSocket socServiceManager;

	//Timeout for unresponsive socket (15 seconds)
    private long lTimeout = 15000;

	public ServiceManagerServer(int iPort)
	{
		this.iPort = iPort;
		try
		{
			// A bind failure is logged; the constructor still returns, and run() then ends at once.
			socServiceManager = new ServerSocket(this.iPort);
			postLog("Service Manager is server running on Port " + this.iPort, 1);
		}
		catch (IOException e)
		{
			postLog("Service Manager could not open Port " + this.iPort + ": " + e.getMessage(), 0);
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		Socket socClient = null;
		Runnable rSession = null;
		if (socServiceManager == null)
		{
			return;
		}

		try
		{
			//Begin listener thread
			while (true)
			{
				//Create client connection
				try
				{
					//Get the client
					socClient = socServiceManager.accept();
					postLog("Connection Accepted from:  " + socClient.getInetAddress().getHostAddress(), 1);

					//Initialize a new session for the user (null if the session could not be created)
					rSession = createSession(socClient);
					if (rSession != null)
					{
						Thread t = new Thread(rSession);
						// Calling run() directly executes the session on this listener thread, so
						// the next accept() happens only after the current session has written its
						// reply.
						t.run();
					}
					else
					{
						// There is no session after a read timeout, the test marker, a null
						// request or a failed session constructor, so the connection is dropped
						// without a reply.
						socClient.close();
					}

				}
				catch (RequestException e)
				{
					//Log the exception
					e.printStackTrace();
					// A malformed request gets no reply, and the loop goes back to accept().
					socClient.close();
				}

			}
		}
		catch (IOException e)
		{
			// Any IOException from accept() or close() leaves the while loop, and the listener
			// stops for good.
			e.printStackTrace();
		}
	}
	
	private Runnable createSession(Socket clientSocket) throws RequestException
	{
		ServiceManagerSession smSession = null;
		
		//Read the request from the client
		String sRequest = "";
		try
		{
			// A line that is started but never ended times out as well.
			clientSocket.setSoTimeout((int) lTimeout);
			BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
			long lStartTime = System.currentTimeMillis();
			boolean isRequestRead = false;
			// Polls ready() until at least one byte is buffered, or until lTimeout milliseconds
			// (15000) pass with nothing to read.
			do
			{
				if (br.ready())
				{
					sRequest = br.readLine();
					isRequestRead = true;
					break;
				}
			} while (System.currentTimeMillis() - lStartTime <= lTimeout);

			if (!isRequestRead)
			{
				System.err.println( new Date().toString() + " Network timed out - Aborting session creation." );
				return null;
			}
		}
		catch (IOException e)
		{
			// After a read failure sRequest is still "", which lacks both markers, so the check
			// below throws RequestException.
			e.printStackTrace();
		}

		// A request containing this marker takes the else branch below and returns null, so the
		// caller closes the socket without a reply.
		boolean isTestConnectionFailure = sRequest.indexOf( "LC_CLI3NT_FA1l_T3sT" ) != -1;
		
		if ( isTestConnectionFailure )
		{
			SystemLog.getInstance().postMessage("[createSession] * Testing failure case * ", 1);
		}
		
		if ( sRequest != null &&  ! isTestConnectionFailure)
		{
			// Both substrings may appear anywhere in the raw line; the JSON is not parsed here.
			if ( sRequest.indexOf("LC_CLIENT") < 0  || sRequest.indexOf( "LC_SERVICE_MANAGER" ) < 0)
			{
				//log the Malformed request exception data
				String msg = "Could not instantiate session due to malformed request.";
				postLog(msg, 1);
				throw new RequestException(msg, sRequest);
			}

			try
			{
				smSession = new ServiceManagerSession(clientSocket, sRequest);
			}
			catch(Exception e)
			{
				//Log the exception details				
				ServiceManagerServer.logException( e.getMessage(),LOG_PREFIX, e );
				// Returning null makes run() close the client socket.
				smSession = null;
			}
		}
		else
		{
			String msg = "Request was null - Failed to create new session";
			postLog(msg, 1);
			System.err.println( new Date().toString() + " : " + msg );
		}

		return smSession;
	}
	
	private void postLog(String sMessage, int iLogLevel)
	{
		postLog(sMessage, LOG_PREFIX, iLogLevel);
	}
	
	/**
	 * A null or empty prefix logs the message unchanged; otherwise "msg" becomes "[prefix] msg".
	 */
	public static void postLog(String sLogMsg, String sPrefix, int iLogLevel)
	{
		String sMsg = null;
		
		//Check for message prefix
		if (!Utility.isNullOrEmpty(sPrefix))
		{
			sMsg = "[" + sPrefix + "] " + sLogMsg;
		}
		else
		{
			sMsg = sLogMsg;
		}
		
		SystemLog.getInstance().postMessage(sMsg, iLogLevel, SERVICE_MANAGER_LOG_SYSTEM);
		
	}
	
	public static void logException( Exception e )
	{
		// Passes the log system name as the prefix, so the text is logged as "[service-manager]
		// <exception message>".
		logException(null, SERVICE_MANAGER_LOG_SYSTEM, e);
	}
	
	public static void logException( String sLogMsg, String sPrefix, Exception e )
	{
		
		if ( sLogMsg == null )
		{
			sLogMsg = e.getMessage();
		}
		
		String sMsg = null;
		
		//Check for message prefix
		if (!Utility.isNullOrEmpty(sPrefix))
		{
			sMsg = "[" + sPrefix + "] " + sLogMsg;
		}
		else
		{
			sMsg = sLogMsg;
		}
		
		SystemLog.getInstance().postMessage( sMsg, 1,-1, -1 , SERVICE_MANAGER_LOG_SYSTEM, e);
	}
}
