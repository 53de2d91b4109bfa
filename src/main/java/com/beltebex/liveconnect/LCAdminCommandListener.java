/*
 * Serves one admin client over a socket: run reads lines, accepts only login commands until
 * validateLoginAndSetupRights matches a user in the password file, then passes each line to
 * parseCommand, which writes a one-line reply (PASS, OK, FAIL:reason, or data) back through the
 * same socket. A successful login sets bLoggedIn and ORs permission bits into iAccessRights, which
 * the kill, shutdown and setLogLevel commands check before acting. Commands act on the shared
 * DBCProcessTable, DBCProcessPool and SystemLog singletons.
 */
package com.beltebex.liveconnect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Class used to read and process commands sent through a socket and then push the
 * result back out through the same socket.
 */
public class LCAdminCommandListener implements Runnable
{
    private Socket socClient;
    private PrintWriter out; 
    private BufferedReader in;
    private boolean bLoggedIn = false;
    private static final int ACCESS_NONE = 0;
    /**
     * Bit flags that are combined with OR in iAccessRights and tested with AND, so one user can
     * hold any mix of the three.
     */
    private static final int ACCESS_KILL = 0x0001;
    private static final int ACCESS_SHUTDOWN = 0x0002;
    private static final int ACCESS_LOG_LEVEL = 0x0004;
    private int iAccessRights = ACCESS_NONE;
    /**
     * Formats the start-up time as a 14-digit year-to-second stamp with no separators.
     */
    private DateFormat dfDBCTimestamp = new SimpleDateFormat("yyyyMMddHHmmss");


    public LCAdminCommandListener(Socket soc)
    {
        socClient = soc;
        try
        {
            // autoFlush is true, so each println reply reaches the client without an explicit
            // flush.
            out = new PrintWriter(socClient.getOutputStream(), true); 
            in = new BufferedReader(new InputStreamReader( socClient.getInputStream()));
        }
        catch (IOException e)   
        {
            e.printStackTrace();
        }        
    }

    /** Reads commands until the client disconnects or logs out. */
    public void run()    
    {                        
		try
		{
            while (true)
            {
                String strInput = in.readLine();
                if (strInput == null)
                {
                    // Connection closed by client
                    break;
                }
                else if (!bLoggedIn)
                {
                	// Before authentication a failed login only gets a FAIL reply and the client
                	// may retry, but any line not starting with login ends the loop and closes the
                	// socket.
                	if(strInput.startsWith("login"))
                	{
                        parseCommand(strInput.trim());
                	}
                	else
                	{
                	    // Only login commands are accepted before logging in
                	    break;
                	}
                }
				else if(strInput.startsWith("logout"))
				{
					// logout closes the streams and the socket itself, so the close after the loop
					// then has no further effect.
					logout();
					break;
				}
				else
					parseCommand(strInput.trim());
            }            
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Reached on client disconnect, a rejected pre-login line, logout or a read error, so the
		// socket is closed on each of these exits.
		try
		{
			socClient.close();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}        
    } 
    
    private void postLog(String strMesage)
    {
        SystemLog.getInstance().postMessage("LCAdminCommandListener: " 
            + strMesage, 0);
    }
    
    private boolean validateLoginAndSetupRights(String sUser, String sPass)
    {
        postLog("Trying to authenticate user = " + sUser);
        String passPath = "/ppro/lc/password.cfg";
        Properties propSettings = new Properties();
        try
        {
            // The path is relative to the working directory; if the file can't be read or has no
            // passwordPath, the default path above is kept.
            propSettings.load(new FileInputStream("liveconnect.cfg"));
            String s = propSettings.getProperty("passwordPath");
            if(s != null && s.length() > 0)
            	passPath = s;
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            System.err.flush();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            System.err.flush();
        }
        
        try
        {
            BufferedReader access = new BufferedReader(new FileReader(
            	passPath));
            String sLine;
            String[] saLine;
            while(true)
            {
                sLine = access.readLine();
                if(sLine == null)
                    break;
                // Password file lines have the form user|password|rights, and lines starting with
                // # are skipped; user and password are compared case-insensitively.
                if(sLine.length() > 0 && sLine.charAt(0) == '#')
                	continue;
                saLine = sLine.split("\\|");
                
                if(saLine[0].toLowerCase().equals(sUser.toLowerCase()))
                {
                    if(saLine[1].toLowerCase().equals(sPass.toLowerCase()))
					{
						// Each K, S or L in the rights field adds one permission and other
						// characters are ignored, so "ks" grants kill and shutdown but not log
						// level.
						saLine[2] = saLine[2].toUpperCase();
						for(int i1 = 0; i1 < saLine[2].length(); i1++)
						{
							switch(saLine[2].charAt(i1))
							{
							case 'K': // Kill Process
								iAccessRights = iAccessRights | ACCESS_KILL;
								break;
							case 'S': // Shutdown LC
								iAccessRights = iAccessRights | ACCESS_SHUTDOWN;
								break;
							case 'L':
								iAccessRights = iAccessRights | ACCESS_LOG_LEVEL;
								break;
							}
						}
						postLog("Authenticated! access = " + saLine[2]);
						return true;
					}
                        
                    // The first line whose user matches decides the result: a wrong password stops
                    // the search instead of trying later lines for that user.
                    break;
                }
            }
            
            access.close();
            return false;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Any failure to open or read the password file counts as a failed login.
        return false;
    }
    
    private void parseCommand(String strCommand)
	{
	    if(strCommand.startsWith("login"))
	    {
	        String[] saUserPass = strCommand.split(",");
	        // Expects login{user,password}: the first piece drops its first six characters (the
	        // word login plus one following character) and the second drops its last character, so
	        // "login{ops,pw1}" yields "ops" and "pw1".
	        saUserPass[0] = saUserPass[0].substring(6);
	        saUserPass[1] = saUserPass[1].substring(0, saUserPass[1].length() - 1); //strip }
	        if(validateLoginAndSetupRights(saUserPass[0], saUserPass[1]) == true)
	        {
	            bLoggedIn = true;
	            out.println("PASS");
	        }
			else
			    out.println("FAIL:Invalid user name or password");
	    }
		else if(strCommand.equals("getStartTime"))
		{
			out.println(dfDBCTimestamp.format(SystemLog.getInstance().getStartUpTime()));
		}
		else if(strCommand.equals("getProcessCount"))
		{
			// Also echoes the count to standard output before replying to the client.
			System.out.println(DBCProcessTable.getInstance().getProcessCount());
			out.println(DBCProcessTable.getInstance().getProcessCount());
		}
		else if(strCommand.equals("getProcessList"))
		{
		    out.println(DBCProcessTable.getInstance().buildKeyList());
		}
		else if(strCommand.startsWith("killProcess"))
		{
		    if((iAccessRights & ACCESS_KILL) > 0)
		    {
			    // The argument sits between the 11-character word killProcess plus one delimiter
			    // and a trailing character, so "killProcess{T7}" gives "T7". The entry is removed
			    // from the table before endProcess runs, so it is already gone while the process
			    // ends.
			    String strTerminalID = strCommand.substring(12, strCommand.length() - 1);
			    DBCProcess dbcp = DBCProcessTable.getInstance().getProcess(strTerminalID);
			    if(dbcp != null)
			    {
			    	DBCProcessTable.getInstance().removeProcess(strTerminalID);
				    dbcp.endProcess();
				    out.println("OK");
			    }
				else
				    out.println("FAIL:Process not found");
		    }
			else
			    out.println("FAIL:You do not have access rights for that operation");
		}
		else if(strCommand.equals("killAll"))
		{
		    if((iAccessRights & ACCESS_KILL) > 0)
		    {
			    postLog(strCommand + " initated by admin");
			    // Ends the processes assigned to systems in the table and the unassigned ones in
			    // the pool.
			    DBCProcessTable.getInstance().emergencyShutdown();
			    DBCProcessPool.getInstance().emergencyShutdown();
			    out.println("OK");
		    }
			else
			    out.println("FAIL:You do not have access rights for that operation");
		}
		else if(strCommand.equals("shutdown"))
		{
		    if((iAccessRights & ACCESS_SHUTDOWN) > 0)
		    {
			    postLog(strCommand + " initated by admin");
			    DBCProcessTable.getInstance().emergencyShutdown();
			    DBCProcessPool.getInstance().emergencyShutdown();
			    out.println("OK");
			    // OK is sent and the connection closed before System.exit stops the whole JVM,
			    // including any other listener threads.
			    logout();
			    System.exit(0);
		    }
			else
			    out.println("FAIL:You do not have access rights for that operation");
		}
		else if(strCommand.equals("getLogLevel"))
		{
		    out.println(SystemLog.getInstance().getLogLevel());
		}
		else if(strCommand.startsWith("setLogLevel"))
		{
		    if((iAccessRights & ACCESS_LOG_LEVEL) > 0)
		    {
				// Uses the same layout as killProcess, so "setLogLevel{3}" gives "3".
				String strLogLevel = strCommand.trim().substring(12, strCommand.length() - 1);
				SystemLog.getInstance().setLogLevel(Integer.parseInt(strLogLevel.trim()));
				out.println("OK");
		    }
			else
			    out.println("FAIL:You do not have access rights for that operation");
		}
		else
		{			
			// Any unmatched line, including a mistyped command, gets this reply and the session
			// stays open.
			out.println("<UNKNOWN COMMAND>");
		}
	}
    
    private void logout()
    {
        postLog("Admin logout");
		try
		{
	        in.close();
	        out.flush();
	        out.close();
	        socClient.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
}
