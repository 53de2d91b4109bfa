/*
 * Splits one command string into parameters and answers questions about it: request type by name
 * prefix, persistence, terminal ID and a rebuilt form. For "prTaskLUTFoo('1','T7')" the parameters
 * become [prTaskLUTFoo, 1, T7]. Each instance takes the next value of a counter that starts at a
 * random number from 0 to 99, used in its log prefix.
 */
package com.beltebex.liveconnect.vocollect;

import com.beltebex.liveconnect.SystemLog;

import java.util.Random;

public class TalkmanRequest
{
    private static int iRequestCount = new Random().nextInt(100);
    private static final String CMD_SIGN_OFF="prTaskLUTCoreSignOff";
    private static final String CMD_CONFIGURATION="prTaskLUTCoreConfiguration";
    private static final String CMD_CORE_BREAK_TYPES = "prTaskLUTCoreBreakTypes";
    private static String LOG_PREFIX="TalkmanRequestID=";
    private String strRequestID = String.valueOf(iRequestCount++);
  
    private String[] strsParamaters;
    public static int LUT = 1000;
    public static int ORD = 2000;
    public static int UNDEFIGNED = -1;    
    
    public TalkmanRequest(String strCommand)
    {
      String strRequest = strCommand;
      postLog("Request Recieved:" + strCommand);

      // Every "(" becomes a comma and all quotes and ")" are dropped, so commas or quotes inside
      // values are not kept.
      strRequest = strRequest.replace('(', ',');
      strRequest = strRequest.replaceAll("[')]","");
      strsParamaters =  strRequest.split(",");
    }
   
    private void postLog(String strMessage)
    {
      SystemLog.getInstance().postMessage(LOG_PREFIX + strRequestID +
                                                    " [" + strMessage + "]",
                                              1);
    }
    /**
     * The prefix test is case-sensitive and untrimmed, unlike isPersistant.
     */
    public int getRequestType()
    {
      int iResult = UNDEFIGNED;
      
      if (strsParamaters[0].startsWith("prTaskLUT"))
      {
        iResult = LUT;
      }
      else if (strsParamaters[0].startsWith("prTaskORD"))
      {
        iResult = ORD;
      }      
      return iResult;
    }

  /**
   * False only for the sign-off, configuration and break-types commands, compared after trimming
   * and without case.
   */
  public boolean isPersistant()
  {
      boolean bState = true;
      if       (   (strsParamaters[0].trim().equalsIgnoreCase(CMD_SIGN_OFF))
                    || (strsParamaters[0].trim().equalsIgnoreCase(CMD_CONFIGURATION))
                    || (strsParamaters[0].trim().equalsIgnoreCase(CMD_CORE_BREAK_TYPES))  )
      {
        bState = false;
      }
      
      return bState;
    }
    
    /**
     * Index 2 is the second argument; a command with fewer than two arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTerminalID()
    {
      return strsParamaters[2];
    }
    
    public String getCommandType()
    {
      return strsParamaters[0];
    }
    
    /**
     * Builds a normalized form of the incoming command: every parameter
     * trimmed, separated by commas and terminated with "!".
     * 
     * @return the normalized command
     */
    public String buildCommand()
    {
      // [prTaskLUTFoo, 1, T7] becomes "prTaskLUTFoo,1,T7!".
      StringBuffer sbCommand = new StringBuffer();
      for (int i =0;i < strsParamaters.length;i++)
      {
        sbCommand.append(strsParamaters[i].trim());

        if (i == strsParamaters.length -1)
          sbCommand.append("!");
        else
            sbCommand.append(",");
      }
      return sbCommand.toString();
    }
  
}
