/*
 * Answers one connection with a fixed SHUTDOWN JSON line. run() waits up to lTimeout milliseconds
 * for the request line, reads and discards it, writes the reply and closes the writer. If nothing
 * arrives in time, the socket is closed with no reply. Callers give the timeout in milliseconds
 * (long) or in seconds (int).
 */
package com.beltebex.liveconnect.core.servicemanager;

import com.beltebex.liveconnect.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ShutdownResponseThread implements Runnable
{
	private static final String JSON_SHUTDOWN_RESPONSE = "{\"response\":\"SHUTDOWN\",\"responseMessage\":\"The service is currently shutdown.\"}";
	
	private Socket clientSocket;

	//Timeout for unresponsive socket (5 seconds)
	private long lTimeout = 5000;
	
	public ShutdownResponseThread(Socket socClient, long lTimeoutMilliseconds)
	{
		this.clientSocket = socClient;
		
		// Zero or negative values keep the 5000 ms default.
		if (lTimeoutMilliseconds > 0)
		{
			this.lTimeout = lTimeoutMilliseconds;
		}
		
	}
	
	public ShutdownResponseThread(Socket socClient, int iTimeoutSeconds)
	{
		// The seconds are multiplied in int before the cast, so 5 gives 5000 ms.
		this(socClient, (long) (iTimeoutSeconds*1000));
	}
	
	@Override
	public void run()
	{
		
		PrintWriter pwOut = null;
		
		//Attempt to read the request data (contents are discarded)
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
			long startTime = System.currentTimeMillis();
			boolean isRequestRead = false;
			// Busy-polls ready(); no socket read timeout is set here, so readLine() can block
			// after ready() until the line ends.
			do
			{
				if (br.ready())
				{
					br.readLine();
					isRequestRead = true;
					break;
				}
			} while (System.currentTimeMillis() - startTime <= lTimeout);

			if (!isRequestRead)
			{
				SystemLog.getInstance().postMessage("[ShutdownResponseThread] Network timed out. Closing socket.", 1);
				clientSocket.close();
				return;
			}			
		}
		catch (IOException e)
		{
			// A read failure is only printed; the SHUTDOWN reply is still attempted.
			e.printStackTrace();
		}
		
		try
		{
			pwOut = new PrintWriter(clientSocket.getOutputStream(), true);
		}
		catch (IOException ioe)
		{
			SystemLog.getInstance().postMessage("[ShutdownResponseThread] Exception getting output stream:" + ioe.getMessage(), 1);
			try
			{
				clientSocket.close();
			}
			catch (Exception e)
			{
				// do nothing at this point
			}
		}
		
		// pwOut is null only when getOutputStream() failed, and in that case the socket has
		// already been closed above.
		if (pwOut != null)
		{
			pwOut.println(JSON_SHUTDOWN_RESPONSE);
			pwOut.flush();
			pwOut.close();
		}
	}

}
