/*
 * Starts one external script per terminal, checks that it answers with a fixed six-byte start-up
 * message, and then exchanges tab-delimited text with it through execCommand. The constructor
 * launches the program, obtains its process ID through the inherited getConfirmedProcessId, and
 * ends the launch on another thread when that ID is empty or not numeric. findProcessId runs a
 * separate lookup command that prints the ID; endProcess uses it when the ID is still unknown,
 * then closes the streams and sends kill -9. A start-up failure is kept in bErrorState and
 * strErrorString so later commands fail with the same message.
 */
package com.beltebex.liveconnect.vocollect;

import com.beltebex.liveconnect.DBCProcessException;
import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DBCProcess extends com.beltebex.liveconnect.DBCProcess
{
        private BufferedReader inData;
        private PrintWriter outData;
        /**
         * A reply line that begins with two tabs ends the reply in execCommand.
         */
        private static final String strEndOfSegment = new Character('\t')+""+ new Character('\t');
        /**
         * Fields inside a reply line are split on one tab.
         */
        private static final String strEndOfField = new Character('\t')+"";
        //For Testing Process to see if it starts OK.
        private byte [] bErrorTest = new byte[6];
        /**
         * Holds the first six output bytes, each cast to char, for comparison with INIT_MESSAGE,
         * whose length matches both arrays.
         */
        private char [] cErrorTest = new char[6];
        private static final String INIT_MESSAGE ="OKTOGO";
        private boolean bErrorState = false;
        private String strErrorString="";
        private String sProcessID;
        private String sProcTermID;
        private boolean isPersistent = true;
        /**
         * Compared with iKillRetyCount in endProcess; the counter is never reset, so retries used
         * by one call are gone for a later one.
         */
        private int iMaxKillRetryAttempts = 5;
        private int iKillRetyCount = 0;
        
        /**
         * liveconnect_home names the executable, "/ppro/lc/liveconnect" by default; the words of
         * strProgram follow it and the terminal ID is the last argument.
         */
        public DBCProcess(String strProgram, String sTerminalID)  throws
                DBCProcessException
        {
          String liveconnectHome =
                  LiveConnect.getConfigSetting("liveconnect_home",
                                               "/ppro/lc/liveconnect");
          
          this.sProcTermID = sTerminalID;
          
          try
          {
             procDBC = Runtime.getRuntime().exec( toCommandArray(liveconnectHome + " " + strProgram, sTerminalID));        
            sProcessID = getConfirmedProcessId(50);
            
            if ((sProcessID.length() == 0) ||
                (!isNumeric(sProcessID)))
            {
              //for some reason we could not determine the
              //process id.  If we cannot determine the process id
              //and it does not have a number for an id, this process
              //never really existed even though it may have created an
              //instance of the liveconnect script.  Go ahead and kill what ever
              //we are dealing with...
              
              postLog("Could not determine DBC Process ID when trying to make for " + 
                      sTerminalID);
              
              // Ending runs on its own thread so the constructor throws at once instead of waiting
              // through endProcess, which can sleep 10 seconds per retry.
              endProcessAsync();
              
              //unable to figure out what process ID is really out there
              //so kill whatever was tried and set procDBC to null (in endProcess)
              //and report the failure to the caller.
              throw new DBCProcessException("Could not determine DBC Process ID.  " +
                         "Killed the process if it was really there at all.");
            }
            
            /*
             * You have to mark first so you can restore the stream
             * otherwise you loose the data!
             */
            
  
            procDBC.getInputStream().mark(bErrorTest.length);
            // readNBytes blocks until six bytes arrive or the stream ends; a shorter output leaves
            // zero bytes in the remaining slots, which never match "OKTOGO".
            procDBC.getInputStream().readNBytes(bErrorTest, 0, bErrorTest.length);
            for (int i=0;i<bErrorTest.length;i++)
            {
                    cErrorTest[i] = (char) bErrorTest[i];
            }
            String strInitMessage = String.valueOf(cErrorTest);
            // On a mismatch the stream goes back to the mark so the error text includes the six
            // bytes already read; its lines are joined with no separator.
            if (!strInitMessage.equals(INIT_MESSAGE))
            {
                    //its an error, read all the bytes from the stream
                    procDBC.getInputStream().reset();
                    BufferedReader brErrorData = new BufferedReader(new InputStreamReader(procDBC.getInputStream()));
                    StringBuffer sbErrorMessage = new StringBuffer();
                    String strErrorLine = "";
                    while ( (strErrorLine = brErrorData.readLine()) != null)
                    {
                            sbErrorMessage.append(strErrorLine);
                    }
                    bErrorState = true;
                    strErrorString = sbErrorMessage.toString();
                    throw new DBCProcessException(strErrorString);
            }
            //the buffers are only made after the start-up message was confirmed
            inData = new BufferedReader(new InputStreamReader(procDBC.getInputStream()));
            outData = new PrintWriter(new BufferedOutputStream(procDBC.getOutputStream()),true);                
          }
          catch (IOException e)
          {
            String sErrorMsg = e.getMessage();
            // The IOException is logged and rethrown as a DBCProcessException. Only a message
            // containing "no such file or directory", in any case, raises a fatal error.
            SystemLog.getInstance().postMessage(LOG_PREFIX + sTerminalID + " [FATAL JAVA IO EXCEPTION: " + sErrorMsg + "]",
                    2);

            e.printStackTrace();          
            
            if (sErrorMsg != null)
            {
              if (sErrorMsg.toLowerCase().contains("no such file or directory"))
                signalFatalError(sErrorMsg);
            }
            throw new DBCProcessException(sErrorMsg);
          }
  
        }

  protected String findProcessId(int retryCount)
      throws IOException
  {
    String sProcId = "";
    String getlcpidPath =
            LiveConnect.getConfigSetting("getlcpidPath",
                                         "/ppro/lc/getlcpid");

    Process procPID = null;
    postLog("Looking for DBC Process ID for: " + sProcTermID);

    int attempts = 0;
    int charCode;
    StringBuffer sbID;
    while (attempts < retryCount)
    {
      // Each attempt starts a new lookup process with the terminal ID as its only argument and
      // reads its output up to the first newline or end of stream.
      procPID = Runtime.getRuntime().exec(toCommandArray(getlcpidPath, sProcTermID));
      sbID = new StringBuffer(8);
      
      while (true)
      {
        charCode = procPID.getInputStream().read();
        if (charCode == -1 || charCode == '\n')
          break;

        sbID.append((char)charCode);
      }
      
      sProcId = sbID.toString();

      // A blank or whitespace-only answer counts as not found and causes a 200 ms pause before the
      // next attempt; with retryCount 0 no lookup runs and "" is returned.
      if (sProcId.trim().length() > 0)
        break;
      else
      {
        try
        {
          Thread.sleep(200); //wait a bit
        }
        catch (Exception e)
        {
        }

        attempts++;
      }
    }
    
    // Only failed attempts are counted, so an ID found on the third try is reported as about 0.4
    // seconds.
    if (sProcId.length() > 0)
      postLog("Found  Process ID: " + sProcId + " for " + sProcTermID + 
              " it took about " + attempts*0.2 + " seconds.");
    else
      postLog("Couldn't find  Process ID for " + sProcTermID + 
            ". Tried for about " + attempts*0.2 + " seconds.");

    return sProcId;
  }

  /**
   * Accepts an optional minus sign, digits and an optional decimal part: "123" and "-12.5" pass,
   * "12a" and "" fail; a null string throws NullPointerException.
   */
  public static boolean isNumeric(String str)
  {
    return str.matches("-?\\d+(\\.\\d+)?");
  }

  /**
   * Splits the command line into its words and appends the given
   * value as one single argument.
   */
  private static String[] toCommandArray(String sCommandLine, String sArgument)
  {
    StringTokenizer st = new StringTokenizer(sCommandLine);
    // One extra slot holds the argument: "/ppro/lc/liveconnect -x run" with " T1 " gives
    // [/ppro/lc/liveconnect, -x, run, T1]; a null argument becomes the text "null".
    String[] cmd = new String[st.countTokens() + 1];
    for (int i = 0; st.hasMoreTokens(); i++)
      cmd[i] = st.nextToken();
    cmd[cmd.length - 1] = String.valueOf(sArgument).trim();
    return cmd;
  }

 public String getProcessID()
  {
    return sProcessID;
  }
        
        /**
         * Sends the command and collects reply lines until the two-tab terminator, one String[]
         * per line; a stored start-up error makes every call throw it instead.
         */
        public ArrayList execCommand(String strCommand) throws DBCProcessException
        {
                //Check the error state
                if (bErrorState)
                {
                        throw new DBCProcessException(strErrorString);
                }
                recordTimeStamp();
                ArrayList alResponse = null;
                String strInput = null;
                try
                {
                        outData.print(strCommand);
                        // The writer's autoflush only acts on println, and the command is sent
                        // with print and no newline, so the flush is needed for the script to see
                        // it.
                        outData.flush();
                        
                        while ( (strInput = inData.readLine()) != null)
                        {
                          // Blank lines are skipped and neither end the reply nor add a row.
                          if (strInput.length() == 0)
                          {
                            continue;
                          }
                          // The terminator line can carry a message; once trimmed, one starting
                          // with "ERROR:" is thrown as a DBCProcessException.
                          if (strInput.startsWith(strEndOfSegment))
                          {
                            //Check to see if its an error string.
                            
                            String strMessage = strInput.trim();  //Removes trailing tabs
                            if (strMessage.startsWith("ERROR:"))
                            {
                              throw new DBCProcessException(strMessage);
                            }                            
                            break;                            
                          }
                          if (alResponse == null)
                            alResponse = new ArrayList();
                          // String.split drops trailing empty fields, so "A\tB\t" becomes [A, B].
                          alResponse.add(strInput.split(strEndOfField));                          
                        }
                      
                }
                catch (IOException e)
                {
                        postLog(e.getMessage());
                        e.printStackTrace();
                }     
                        
                  // Null when no data line came before the terminator or end of stream; after an
                  // IOException the rows read so far are returned.
                  return alResponse;
                  
        }
        
        /**
         * Ends the process on a separate thread.
         */
        private void endProcessAsync()
        {
          final com.beltebex.liveconnect.DBCProcess p = this;
          
          Runnable r = new Runnable()
          {
            public void run() {
              p.endProcess();
            }
          };
          
          Thread t = new Thread(r);
          t.start();
        }
        
        /**
         * When running and the ID is unknown, each pass calls findProcessId(10), about 2 seconds
         * at most, then sleeps 10 seconds on failure; with the limit of 5 and the <= test, six
         * sleeps happen and the seventh failure breaks out.
         */
        public void endProcess()
        {
                if (isRunning())
                {
                        while (isRunning() && (sProcessID.length() == 0))
                        {
                                try
                                {
                                        sProcessID = findProcessId(10);
                                }
                                catch (IOException e)
                                {
                                }
                                if (sProcessID.length() == 0)
                                {
                                  if (iKillRetyCount <= iMaxKillRetryAttempts)
                                  {
                                    iKillRetyCount++;
                                    //Pause before retrying to kill
                                    try
                                    {
                                            Thread.sleep(10000);  //wait 10 seconds before trying to kill it again
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                  }
                                  else
                                  {
                                    postLog("Reached max of " + iMaxKillRetryAttempts + " attempts to " +  
                                            "determine DBC process id.  Killing launch script.");
                                    break;
                                  }
                                 }
                        }
        
                        try
                        {
                                // Close failures are ignored so the kill step below still runs.
                                procDBC.getInputStream().close();
                                procDBC.getOutputStream().close();
                                procDBC.getErrorStream().close();        
                        }
                        catch ( IOException e)
                        {
                        }
                }
        
                try
                {
                        // kill -9 is sent only when a process ID is known; an exception from exec
                        // is ignored.
                        if (sProcessID != null && sProcessID.length() > 0)
                        {
                                Runtime.getRuntime().exec("kill -9 " + sProcessID );
                                postLog("liveconnect script terminated.  Killed process: " + sProcessID + " for Terminal ID: " + sProcTermID, 0);
                        }
                        else
                        {
                                String sMsg = "liveconnect script could not be terminated.  PID is unknown for Terminal ID: " + sProcTermID;
                                postLog(sMsg, 0);        
          
                        }
                }
                catch (IOException e)
                {
                }
                // Cleared on every path, including when the kill could not be sent.
                procDBC = null;
        }
  
  public void setPersistent(boolean bPersistent)
  {
    isPersistent = bPersistent;
  }
  
  /**
   * The inverse of the flag set by setPersistent, so a new instance reports false.
   */
  public boolean isClosing()
  {
    return !isPersistent;
  }
  
  /**
   * super.finalize runs in the finally block even if endProcess throws.
   */
  protected void finalize() throws Throwable 
  { 
    postLog("Process destruction in FINALIZE");
    
       try 
       {        
        this.endProcess();
       } 
       finally 
       {
        super.finalize(); 
      }
  }
}
