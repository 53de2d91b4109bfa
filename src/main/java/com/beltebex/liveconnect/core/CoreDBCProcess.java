package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.DBCProcess;
import com.beltebex.liveconnect.DBCProcessException;
import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;
import com.swc.fpjava.fpstringformat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class handles the interaction with the liveconnect.sh script that
 * runs dufix (or dbcdx), sending it commands and reading back the results.
 */
public class CoreDBCProcess extends DBCProcess
{
	private static String LOG_PREFIX = "DBCProcess %s : RequestID %s";
	private static int ERROR_ARRAY_SIZE = 6;
	private static long INPUTSTREAM_TIMEOUT = 300000;

	private BufferedReader 	inData;
	private PrintWriter 	outData;

	private static final String strEndOfSegment = "\t\t";
	private static final String REQUEST_PART_TERMINATOR = "\u0008";
	private static final int MAX_REQUEST_LENGTH = 60 * 1024; // 60KB, excluding the REQUEST_PART_TERMINATOR

	private byte[] bErrorTest 	= new byte[ERROR_ARRAY_SIZE];
	private char[] cErrorTest 	= new char[ERROR_ARRAY_SIZE];

	private static final String INIT_MESSAGE = "OKTOGO";

	private boolean			bErrorState 		= false;
	private String 			strErrorString 		= "";
	private String 			sProcessID;

	private Properties 		propSettings;

	private boolean			enableLongRequest	= false;
	private boolean			enableInternationalCharacters	= false;

	private int iTruncatedLogEntryLength = -1;

	private String 			strSystemName;
	private String 			sProcessName;


	private String 			getlcpidPath;
	private int 			iMaxKillRetryAttempts = 5;
	private int 			iKillRetyCount =0;

	private boolean     isLoggable = true;
	private String      sCurrentRequestId = "";



	/*-----------------------------------------------------------------
	 * Constructor.  When constructing the class, you must pass the
	 * path to the liveconnect.sh script and the terminal ID of the
	 * database.  If there is an error at this point an exception of
	 * type DBCProcessException may be thrown.
	 *
	 * The dbc_client program name is read from the dbc_client
	 * setting (default LIVECONNECT).
	 *
	 * The dbc version (dufix or dbcdx) is pulled from
	 * 	<systemname>.dbcVersion
	 *
	 * If not set, default is dbcdx
	 *
	 *----------------------------------------------------------------*/
	public CoreDBCProcess(String strProgram, String sTerminalID) throws DBCProcessException
	{
		this(strProgram, sTerminalID, "");
	}

	public CoreDBCProcess(String sLaunchScript, String sTerminalID, String sSystemName) throws DBCProcessException
	{
		try
		{
			String sProgramName = LiveConnect.getConfigSetting("dbc_client", "LIVECONNECT");
			String strDbcVersion = "dbcdx";
			strSystemName=sSystemName;
			String sSetSys = "";

			if (strSystemName.length()>0)
			{
				sSetSys ="setsys="+strSystemName;
				strDbcVersion = LiveConnect.getConfigSetting(strSystemName+".dbcVersion", "dbcdx");
			}

			sProcessName = "mbl_"+sSystemName+"_"+sTerminalID;

			// add arguments to processBuilder
			ArrayList<String> lArgs = new ArrayList<String>();
			lArgs.add(sLaunchScript);			// index 0
			lArgs.add(sProgramName);			// index 1
			lArgs.add(sProcessName);			// index 2
			lArgs.add(sSetSys);					// index 3
			lArgs.add(strDbcVersion);			// index 4

			ProcessBuilder pb = new ProcessBuilder(lArgs);
			pb.environment().put("LCTMP", LiveConnect.getTempDirPath());

			procDBC=pb.start();

			getlcpidPath = LiveConnect.getConfigSetting("getlcpidPath", "/ppro/lc/getlcpid");
			postLog("getlcpidPath=" + getlcpidPath, 1);


			String s 	= LiveConnect.getConfigSetting("process.enableLongRequests", "N");
			if (s.toUpperCase().startsWith("Y"))
				enableLongRequest = true;


			// check for a process.truncatedLogEntryLength setting otherwise use -1 to specify no truncation.
			s = LiveConnect.getConfigSetting("process.truncatedLogEntryLength");
			if(s != null)
			{
				try {
					this.iTruncatedLogEntryLength = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					// if cannot be converted to integer... use -1.
				}
			}

			// Look up the PID with up to 50 attempts.
			sProcessID = getConfirmedProcessId(50);

			if ((sProcessID.length()==0) || (!isNumeric(sProcessID)))
			{
				postLog("Could not determine DBC Process ID when trying to make for " + sProcessName, 0);
				endProcessAsync();

				throw new DBCProcessException ("Could not determine DBC Process ID.  Killed the process if it was really there at all.");
			}

			//Process created, read the init message to confirm it started correctly.
			procDBC.getInputStream().mark(bErrorTest.length);
			procDBC.getInputStream().readNBytes(bErrorTest, 0, bErrorTest.length);
			postLog("Read from procDBC inputstream",4);
			for (int i =0; i<bErrorTest.length;i++){
				cErrorTest[i] = (char)bErrorTest[i];
			}

			postLog("Stored in char array",4);

			//copy the char array to a string
			String strInitMessage = String.valueOf(cErrorTest);
			postLog("Init Message is: " + strInitMessage, 1);
			//If the init message is incorrect then bail with errors.
			if (!strInitMessage.equals(INIT_MESSAGE))
			{
				postLog("Didn't get the correct init mesg ", 0);
				procDBC.getInputStream().reset();
				BufferedReader brErrorData = new BufferedReader(new InputStreamReader(	procDBC.getInputStream() ));
				StringBuffer sbErrorMessage = new StringBuffer();

				String strErrorLine = "";
				while ((strErrorLine = brErrorData.readLine()) != null)
					sbErrorMessage.append(strErrorLine);
				bErrorState = true;
				strErrorString = sbErrorMessage.toString();
				throw new DBCProcessException (strErrorString);
			}

			enableInternationalCharacters	= Utility.isInternationalCharactersEnabled();
			postLog("International characters are enabled: " + enableInternationalCharacters , 1);

			//initialize input and output data streams
			inData = new BufferedReader(new InputStreamReader( new PolledInputStream(procDBC.getInputStream(), INPUTSTREAM_TIMEOUT, this), Charset.forName("cp850") ));
			outData = new PrintWriter( new OutputStreamWriter( procDBC.getOutputStream(), Charset.forName("cp850") ), true);
	 	}
		catch(IOException e)
		{
			String sErrorMsg = e.getMessage();
			SystemLog.getInstance().postMessage(LOG_PREFIX + sTerminalID + " [FATAL JAVA IO EXCEPTION: " + sErrorMsg + "]", 2);
			e.printStackTrace();
			if ((sErrorMsg != null) && (sErrorMsg.toLowerCase().contains("no such file or directory")))
				signalFatalError(sErrorMsg);
			throw new DBCProcessException(sErrorMsg);
		}
	}

	@Override
	protected String findProcessId(int retryCount) throws IOException {
		String sProcId = "";

		postLog("Looking for DBC Process ID for: " + sProcessName, 0);
		ArrayList<String> alPIDs = null;

		int attempt = 0;
		while(attempt < retryCount ){
    		alPIDs = new ArrayList<String>();
    		Process procPID = Runtime.getRuntime().exec(getlcpidPath + " " + sProcessName);

    		// retrieve whatever is coming from the getlcpid bash script script.
    		InputStream isGetPIDStream = procPID.getInputStream();
    		StringBuffer sbID = new StringBuffer();

    		int ch;
    		while ((ch = isGetPIDStream.read()) != -1) {
    			if (ch == '\n') {
    				if (sbID.length() > 0) {
    					alPIDs.add(sbID.toString());
    					sbID.setLength(0);
    				}
    				continue;
    			}
    			sbID.append((char) ch);
    		}
    		if (sbID.length() > 0) {
    			alPIDs.add(sbID.toString());
    		}

    		// single process pid found.
    		if (alPIDs.size() == 1) {
    			sProcId = alPIDs.get(0);
    			postLog("[findProcessId] Found  Process ID: " + sProcId + " for " + sProcessName + " it took about " + String.format("%.2f", attempt * 0.20) + " seconds.", 0);
    			break;
    		}

    		// wait 200 milliseconds and try again.
    		try {Thread.sleep(200);} catch (Exception e) {}
    		attempt++;
		}

		// MULTIPLE Process IDs found. (Do not return a PID when there are multiple pids.)
		if (alPIDs.size() > 1) {
			String sLogMsg = "[findProcessId] WARNING: Found  MULTIPLE Process IDs: ";
			int count = 1;
			for (String sPidVal : alPIDs) {
				sLogMsg += sPidVal;
				if (count != alPIDs.size()) {
					sLogMsg += ", ";
					count++;
				}
			} // end loop

			sLogMsg += ". It took about " + String.format("%.2f", attempt * 0.20) + " seconds.  Not returning a PID value.";
			postLog(sLogMsg, 0);
   			Utility.sendAlert(sLogMsg, null, null, null);

		} else if (sProcId.isEmpty()) {
			// NO processes were found.
			postLog(" [findProcessId] Couldn't find  Process ID for " + sProcessName + ". Tried for about " + String.format("%.2f", attempt * 0.20) + " seconds.", 0);
		}

		return sProcId;
	}

	public String getProcessID()
	{
		return sProcessID;
	}

	/* ----------------------------------------------------
	 * execCommand -- sends a command to the process and
	 * returns the resulting lines in an arraylist of
	 * Strings.  If the result is null then there is
	 * nothing to be returned.
	 *
	 * Whenever we're done sending the command a \r is
	 * sent to signal this.  The end of the response is
	 * a line starting with "\t\t".  Once it is reached,
	 * the method can close out and return the data...
	 * @see com.beltebex.liveconnect.DBCProcess#execCommand(java.lang.String)
	 */
	@Override
	public ArrayList execCommand(String strCommand)  throws DBCProcessException
	{
		return execCommand(strCommand, "", true);
	}

    /**
     * @see LiveConnect execCommand
     */
    public ArrayList execCommand(String strCommand, String strRequestId)  throws DBCProcessException
    {
        return execCommand(strCommand, strRequestId, true);
    }
	/**
	 * @see LiveConnect execCommand
	 */
	public synchronized ArrayList execCommand(String strCommand, String strRequestId, boolean boolIsLoggable)  throws DBCProcessException
	{
	   isLoggable = boolIsLoggable;
	   sCurrentRequestId = strRequestId;

       ArrayList alResponse = null;

       boolean isOkToLogCommand = SystemLog.okToLog(strCommand);
       if(isOkToLogCommand)
       {
           postLog("[execCommand] Reached synchronized block with request:" + strCommand, 6);
       }
       else
       {
           postLog("[execCommand] Reached synchronized block.", 6);
       }
       synchronized(this)
       {
         postLog ("[execCommand] Entered synchronized block.", 1);

         if (! bErrorState )
         {
			bErrorState = ! isRunning();
			if (bErrorState) {
				strErrorString = "[execCommand] Process crashed during previous request.  This request is being discarded.";
			}
		}

		if (bErrorState)
			throw new DBCProcessException( strErrorString );

		recordTimeStamp();
    postLog("[execCommand] Recorded time stamp on process.", 6);
		if (! enableInternationalCharacters)
		{
		   postLog("[execCommand] Filtering high ASCII.", 6);
		   strCommand = fpstringformat.filterOutHigh(strCommand);
		}

		String			strInput 	= null;
		strCommand += "\r";

		if(isOkToLogCommand)
		{
			postLog("[execCommand] Sending command:" + strCommand, 4);
		}
		else
		{
		    postLog("[execCommand] Sending Command not logged.", 4);
		}


		try
		{
			strCommand = Utility.ConvertCharset(strCommand, "UTF-8", "cp850");

			if(enableLongRequest)
			{
			  int startPosition = 0;
			  int endPosition = MAX_REQUEST_LENGTH;
			  String requestPart = "";

			  while (startPosition < strCommand.length())
			  {
			    boolean includePartTerminator = true;
			    if (endPosition > strCommand.length())
			    {
			      includePartTerminator = false;
			      endPosition = strCommand.length();
			    }
			    requestPart = strCommand.substring(startPosition, endPosition);
		      outData.print(requestPart);
          if (includePartTerminator)
            outData.print(REQUEST_PART_TERMINATOR);
          outData.flush();
			    startPosition = endPosition;
			    endPosition+=MAX_REQUEST_LENGTH;
			  }
			}
			else
			{
			  /************************************************
			   * Send the command to the process in one piece.
			   ***********************************************/
			  outData.print(strCommand);
			}
			outData.flush();

			/***********************************************
			 * Wait for the incoming data.
			 ***********************************************/
			while ( (strInput = inData.readLine()) != null)
			{
				int iLevel = SystemLog.getInstance().getLogLevel(strSystemName);
        if (iLevel>5 && isLoggable) {
          postLog("[execCommand] Read Line: "+TransactionLogger.sanitizeContent(strInput, 1000),6);
        }

				if (strInput.length() == 0){
					continue;
				}

				if (strInput.startsWith(strEndOfSegment)) {
					String strMessage = strInput.trim();

					if (strMessage.startsWith("ERROR:")){
						throw new DBCProcessException(strMessage);
					}
					break;
				}

				//has received some data, so set up the arraylist
				//if this is the first line.
				if (alResponse == null) {
					alResponse = new ArrayList();
				}

				String sConvertedInput = Utility.ConvertCharset(strInput, "cp850", "UTF-8");
				alResponse.add( removeSpecialChars( sConvertedInput, " " ) );

			}
		}
		catch (DBCProcessException e)
		{
			// An ERROR segment answers only this command; the process stays usable.
			throw e;
		}
		catch (Exception e)
		{
			postLog("[execCommand] exception encountered - ending process.", 1);
			bErrorState = true;
			endProcess();
			throw new DBCProcessException(e.getMessage());
		}
       }
       if(isOkToLogCommand)
       {
           postLog("[execCommand] Finished synch code with command: " + strCommand, 6);
       }
       else
       {
           postLog("[execCommand] Finished synch code.", 6);
       }
       postLog("[execCommand] returning from execCommand() ", 1);
       isLoggable = true;
       sCurrentRequestId = "";
       return alResponse;
 	}

 	@Override
 	protected void postLog(String strMessage, int iLogLevel)
 	{
        if (isLoggable)
            SystemLog.getInstance().postMessage(String.format(LOG_PREFIX, sProcessID, sCurrentRequestId) + " [" + strMessage + "]", iLogLevel, -1, iTruncatedLogEntryLength, strSystemName, null);
 	}

 	private void endProcessAsync(){

 		final CoreDBCProcess p = this;

 		// run endProcess in separate thread.
 		Runnable r = new Runnable() {
 			@Override
 			public void run(){
 				p.endProcess();
 			}
 		};

 		Thread t = new Thread(r);

 		t.start();
 	}

 	@Override
 	public void endProcess(){

 		if(procDBC == null ){
 			postLog("Tried to terminate a liveconnect script that was already terminated.  Process= " + getProcessID(), 6);
 		}
 		else{

 			if(isRunning()){

 				while(isRunning() && sProcessID.length() == 0){
 					try { sProcessID = findProcessId(10); } catch (IOException e) {}

 					if (sProcessID.length() == 0  ){
 						if( iKillRetyCount <= iMaxKillRetryAttempts) {
 							iKillRetyCount++;

 							try {
								Thread.sleep(10 * 1000);
							} catch (InterruptedException e) {}

 						}else {
 							postLog("Reached max of " + iMaxKillRetryAttempts + " attempts to determine DBC process id. ",1);
 							break;
 						}
 					}
 				}

 				try {

 					if(inData != null){
 						inData.close();
 					}

 					if(outData != null){
 						outData.flush();
 						outData.close();
 					}

 					procDBC.getErrorStream().close();

 				} catch (Exception e) {}

 			}

 			try {
 				if (sProcessID != null && sProcessID.length() > 0){
 					Runtime.getRuntime().exec("kill -9 " + sProcessID);
 					postLog("liveconnect script terminated.  Killed process: " + sProcessID + " for process name: " + sProcessName , 0);
 				}else{
 					String sMsg = "liveconnect script could not be terminated.  PID is unknown for process name: " + sProcessName;
 					postLog(sMsg, 0);
 	   				Utility.sendAlert(sMsg, null, strSystemName, null);
 				}

 			} catch (IOException e) {}

			procDBC = null;

 		}

	}


	/**
	* Replaces control and private-use characters in [val] with
	* [replaceWith], or drops them if [replaceWith] is null.  This
	* method is called on each response line in execCommand().
	*/
	public static String removeSpecialChars(String val, String replaceWith) {
		StringBuffer retval = new StringBuffer();
		char[] c = val.toCharArray();
		for (int z = 0;z<c.length;z++) {
			int type = Character.getType(c[z]);
			if ((type != Character.CONTROL) && (type != Character.PRIVATE_USE)) {
				retval.append(c[z]);
			} else if (replaceWith!=null) {
				retval.append(replaceWith);
			}
		}
		return retval.toString();
	}


	public boolean isBroken()
	{
		return bErrorState || (procDBC == null);
	}

	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	@Override
	public String getSystemName(){
		return strSystemName;
	}

    @Override
        protected void finalize() throws Throwable {
		postLog("Process destruction in FINALIZE.  PID: " + sProcessID + ", Process Name: " + sProcessName,0);
	    try {
	        endProcess();
	    } finally {
	        super.finalize();
	    }
	}
}
