package com.beltebex.liveconnect;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class to create a Server Socket on a specific Port and wait for commands in the form of a
 * socket.
 */
public class LCAdminServer implements Runnable
{
    int iPort;
    private ServerSocket ssAdminSocket;

    public LCAdminServer()
    {
        this(7667);
    }

    public LCAdminServer(int port)
    {
        iPort = port;
        try
        {
            ssAdminSocket = new ServerSocket(iPort);
			postLog("Admin server running on Port " + String.valueOf(ssAdminSocket.getLocalPort()));
        }
        catch (IOException e)
        {
            postLog("Could not open admin port " + iPort + ": " + e.getMessage());
            e.printStackTrace();
        }        
    }


    private void postLog(String strMessage)
    {
        SystemLog.getInstance().postMessage("LCAdminServer: " 
            + strMessage, 0);
    }
    
	/** Accepts admin clients and hands each one to its own command listener. */
	public void run()
	{
        if (ssAdminSocket == null)
        {
            return;    // The port could not be opened; the constructor logged why.
        }
        try
        {
            while(true)
            {
                Socket socClient = ssAdminSocket.accept();
                postLog("Client Accecpted - " + socClient.getInetAddress().toString());
                Thread t = new Thread(new LCAdminCommandListener(socClient));
                t.start();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }        
        
	}
}
