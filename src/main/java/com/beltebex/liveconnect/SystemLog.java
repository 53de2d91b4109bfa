package com.beltebex.liveconnect;

import com.beltebex.liveconnect.core.Utility;
import com.swc.fpjava.fpstringformat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* This Class will provide a logging capability for the Live Connect Service.
*/

public class SystemLog {

    //The type identifier to use to indicate this pertains to general System Logging.
    public static int TYPE_SYSTEM = 0;

    //The type identifier to use to indicate this pertains to email activity.
    public static int TYPLE_EMAIL = 1;

    private String strLogFileName = ""; //The name of the file which will be used for logging.
    /**
     * The index is the log type: 0 is TYPE_SYSTEM and 1 is TYPLE_EMAIL. Any other value passed to
     * getInstance throws ArrayIndexOutOfBoundsException.
     */
    private static SystemLog[] instanceArray = { null, null };         //Will hold the single system instance

    private File filCurrentLog;         //The current log file.

    private int iLogState = 0;          //Denotes whether or not the log should be written to.

    private DateFormat dfLogEntry; //Will hold DateFormat for presenting the date if needed.

    private Date dtStartUpTime;

    /**
     * This is static, so a logPath read by any instance's constructor, or a call to
     * setLogLocation, moves the directory for every instance. Names already cached in
     * hmSystemLogFiles keep the directory they were built with.
     */
    private static String strLogPath = "/var/log/lc";
    /**
     * The default minimum log level to avoid excess truncation
     */
    public static final int DEFAULT_TRUNCATE_LOG_LEVEL = 5;
    /**
     * The default minimum log message length to avoid excess truncation
     */
    public static final int DEFAULT_TRUNCATE_LENGTH = 1000;

    
    /**
     * Maps a system name ("" for the default log) to its File. Entries are added on first use and
     * never removed, so a name's path is fixed after its first message.
     */
    private HashMap hmSystemLogFiles;
    

    private String strBaseLogId;

    /**
     * okToLog matches these as substrings anywhere in the text, ignoring case.
     */
    private static final String REGEX_STR_DO_NOT_LOG = "validate|uid|userid|password|pwd|dosfilter|mcsp|_token|accesstoken|refreshtoken|clientid|secret|client_id";
    private static final Pattern REGEX_PAT_DO_NOT_LOG = Pattern.compile(REGEX_STR_DO_NOT_LOG, Pattern.CASE_INSENSITIVE);

    /**
     * Private constructor to
     * create a single instance of the System Log, so that only one
     * message queue will be available for all threads
	 * 
	 */
    private SystemLog()
    {
        hmSystemLogFiles = new HashMap();
        // SimpleDateFormat is not thread-safe. It is only used inside synchronized methods, which
        // keeps calls to it serialized.
        dfLogEntry = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        dtStartUpTime = new Date();
        
        Properties propSettings = new Properties();
        try {
            // This path is relative to the process working directory. A missing or unreadable file
            // only prints a stack trace, and the current strLogPath stays in use.
            FileInputStream fisConfig = new FileInputStream("liveconnect.cfg");
            propSettings.load(fisConfig);
            fisConfig.close();
            String s = propSettings.getProperty("logPath");
            if (s != null && s.length() > 0)
                strLogPath = s;
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            System.err.flush();
        }
        catch(IOException e) {
            e.printStackTrace();
            System.err.flush();
        }
        
        try {
		    // The banner goes to the default file (empty system name). Every log type shares that
		    // file, so each instance created adds its own banner there.
		    PrintWriter pwOut = getPrintWriter("");
            pwOut.println("************LiveConnect Activity Log STARTUP********");
            pwOut.println("Version: " + LiveConnect.VERSION);
            pwOut.println("Startup Time: " + dtStartUpTime);
            pwOut.println("****************************************************");
            pwOut.flush();
            pwOut.close();
		} 
		catch (IOException e)
		{
            e.printStackTrace();
		}

	}


    private String getFullLogFileName(String strSystemName) {
        // Example: with port 8080 and system "a/b", the name is
        // /var/log/lc/liveconnect-8080-a-b.log. Slashes are replaced so the file stays in
        // strLogPath.
        String strLogID = getBaseLogId();
        if (strSystemName != null && strSystemName.length() > 0)
            strLogID += "-" + strSystemName.replaceAll("/", "-");
        
        String strFileName = strLogPath + "/liveconnect" + strLogID + ".log";
        return strFileName;
    }

    private String getBaseLogId() {

        // The port is read once per instance. Later changes to the "port" setting do not rename
        // the files. With no port set, the id is "".
        if (strBaseLogId == null) {
            strBaseLogId = LiveConnect.getConfigSetting("port");
            if (strBaseLogId == null)
                strBaseLogId = "";
            else
                strBaseLogId = "-" + strBaseLogId;
        }
        return strBaseLogId;
    }


    /**
     * Point to the directory to use for activity logging.
     * @param strPath
     */
    public static void setLogLocation(String strPath) {
        strLogPath = strPath;
    }


    /**
	 * Sets the logging level
	 * @param iState
	 */
	public synchronized void setLogLevel(int iState) {
		iLogState = iState;
		LiveConnect.propSettings.setProperty("logLevel", String.valueOf(iState));
	}

    /**
     * Provides access to the logging level(s)
     * @param sSystemName
     * @return the logging level(s)
     */
    public int getLogLevel(String sSystemName) {
        // Lower numbers are more important. A message is written when its level is at or below
        // this value.
        int logLevel = 4;
        String sLogLevel = LiveConnect.getConfigSetting("logLevel","4");
        if (Utility.notNullOrEmpty(sSystemName)){
            // A non-empty "logLevel.<system>" setting replaces the global logLevel for that system
            // only.
            String sSysLogLevel = LiveConnect.getConfigSetting("logLevel." + sSystemName,"");
            if (!sSysLogLevel.isEmpty())
                sLogLevel = sSysLogLevel;
        }
        try{
            logLevel = Integer.parseInt(sLogLevel);
        }catch(Exception e){
            //the config for this must have been set wrong.  Fail over to the defined default logLevel
        }
        return logLevel;
    }
    
    /**
     * Provides access to the logging level
     * @return the logging level
     */
    public synchronized int getLogLevel() {
        return getLogLevel("");
	}

	/**
	 * Posts a message to the log file 
	 * 
	 * @param strMessage  The message to post (without a timestamp)
	 * @param iLogLevel  Minimum value of iLogState needed to log the message
	 */
	public synchronized void postMessage(String strMessage, int iLogLevel)
	{
        postMessage(strMessage, iLogLevel,"");
    }

    public synchronized void postMessage(String strMessage, int iLogLevel, String strSystemName)
    {
        // Level 0 messages are always written unless the configured level is negative.
        if (iLogLevel <= getLogLevel(strSystemName)) {
            try {
                // The file is opened in append mode and closed for each message, so no handle is
                // held between calls.
                PrintWriter pwOut = getPrintWriter(strSystemName);
                pwOut.print("[");
                pwOut.print(dfLogEntry.format(new Date()));
                pwOut.print("] ");
                pwOut.println(strMessage);
                pwOut.flush();
                pwOut.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Log a possibly lengthy message
     * Will cut the entry to its leading part if the current
     * logging level is below the truncation level
     * @param strMessage  The message to post (without a timestamp)
     * @param iLogLevel    Minimum value of iLogState needed to log the message
     * @param iTruncateLogLevel    Minimum value of iLogState where this message 
     *                  will always be written in its entirity
     * @param iTruncateLength   Length to which the message is cut
     *                  to avoid excess logging
     */
    public synchronized void postMessage(String strMessage, int iLogLevel, 
        int iTruncateLogLevel, int iTruncateLength)
    {
    	postMessage(strMessage, iLogLevel, iTruncateLogLevel, iTruncateLength, "", null);
    }

    public synchronized void postMessage(String strMessage, int iLogLevel, 
        int iTruncateLogLevel, int iTruncateLength, String sSystemName, Throwable tException)
    {
        // Zero or negative arguments fall back to the defaults, so callers can pass 0 to mean "use
        // default".
        if (iTruncateLogLevel <= 0)
            iTruncateLogLevel = DEFAULT_TRUNCATE_LOG_LEVEL;

        if (iTruncateLength <= 0)
            iTruncateLength = DEFAULT_TRUNCATE_LENGTH;

        if (strMessage == null)
            strMessage = "null";
            
        // Example: with the defaults (5, 1000) and a configured level of 4, a 1500-character
        // message is cut to 1000 characters, and the notice reads "SET LOG LEVEL > 4".
        if (strMessage.length() > iTruncateLength && 
            getLogLevel(sSystemName) < iTruncateLogLevel) {
            
            strMessage = strMessage.substring(0, iTruncateLength);
            // The notice is written before the cut message, at the same level and to the same
            // system log.
            postMessage(" [ LOG ENTRY TRUNCATED - SET LOG LEVEL > " + 
                (iTruncateLogLevel-1) + "  TO CAPTURE ENTIRE ENTRY ]", iLogLevel,sSystemName);    	
        }

        // The stack trace is appended after truncation, so it is never cut.
        if (tException != null)
        	strMessage += "\n" + fpstringformat.getStackTrace(tException);
        	
        postMessage(strMessage, iLogLevel,sSystemName);
    }

	/**
	 * Posts a message to the log file 
	 * 
	 * @param strMessage  The message to post (without a timestamp)
	 * @param iLogLevel    Minimum value of iLogState needed to log the message
	 */
	public synchronized void post(String strMessage, int iLogLevel)
	{
        post(strMessage, iLogLevel,"");
    }
    
    /**
     * The text is written as given, with no timestamp and no line break added.
     */
    public synchronized void post(String strMessage, int iLogLevel, String strSystemName)
    {

        if (iLogLevel <= getLogLevel(strSystemName)) {
            try {
                PrintWriter pwOut = getPrintWriter(strSystemName);
                pwOut.print(strMessage);
                pwOut.flush();
                pwOut.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Prints the stack trace for an exception
	 * @param tException
	 */
	public synchronized void printStackTrace(Throwable tException)
	{
        printStackTrace(tException, null);
	}
	
    public synchronized void printStackTrace(Throwable tException, String strSystemName)
    {
        // This logs at level 0 with the default truncation. A null exception message is logged as
        // "null", followed by the trace.
        postMessage(tException.getMessage(), 0, 0, 0, strSystemName, tException);
    }
    
    private PrintWriter getPrintWriter(String strSystemName) throws IOException
    {
        // A null name shares the default file with "".
        if (strSystemName == null)
            strSystemName = "";
        
        PrintWriter pw = null;
        File filLogFile = (File)hmSystemLogFiles.get(strSystemName);
        if (filLogFile == null) {
            String strLogFileName = getFullLogFileName(strSystemName);
            filLogFile = new File(strLogFileName);
            
            hmSystemLogFiles.put(strSystemName, filLogFile);
        }
        
        // The file is appended to when it exists and created otherwise.
        pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filLogFile, filLogFile.exists()), StandardCharsets.UTF_8));
        return pw;        
    }
    
    
    
    
    /**
     * Provides a method for logging the memory usage for entire system.
     * This method will be used for periodically recording the amount of memory
     * used by the service.
     *
     */
    public void logMemoryUsage() {

        Runtime runtime = Runtime.getRuntime();


        int iStartupCount = LiveConnect.getStartupThreadCount();
        int iEmailCount = Utility.getEmailThreadCount();
        // This count is derived by subtraction, so every other live thread is counted as a
        // data-service thread.
        int iDataServiceCount = Thread.activeCount() - iStartupCount - iEmailCount;

        // Bytes are shown as KB, for example 536870912 bytes / 1024 = 524288 KB.
        long lMemoryUsed = (runtime.totalMemory()-runtime.freeMemory())/1024;
        
        
        //Create a friendly output message that shows memory usage.
        StringBuffer sbMsg = new StringBuffer("******** [System Log] ********** \n");
        sbMsg.append("* LiveConnect Version: " + LiveConnect.VERSION + "\n");
        sbMsg.append("* LiveConnect is using " + lMemoryUsed + " KB of ");
        sbMsg.append((runtime.totalMemory()/1024) + " KB.\n");
        sbMsg.append("* The max memory that Java will use is " + (runtime.maxMemory()/1024) + " KB\n");
        sbMsg.append("* Startup Thread Count is " + iStartupCount + "\n");
        sbMsg.append("* Data Services thread count is: " + iDataServiceCount + "\n");
        sbMsg.append("* Email thread count is: " + iEmailCount + "\n");
        sbMsg.append("* Session Creation Thread count is: " + SessionCreatorManager.getInstance().getThreadCount() + "\n");
        sbMsg.append("\n***********");

        // Level 0, so this is written whenever the configured level is 0 or higher.
        postMessage(sbMsg.toString(), 0);
    }
    
    /**
     * Log the most recent snapshot of top data from system
     * @param iNumberOfLines Limits the number of lines to show
     * @param strUserName Limits output to specific user
     * @return the captured top output
     */
    public static String getSystemTop(int iNumberOfLines, String strUserName) {
        
        String strLine = null;
        
        StringBuffer sbOutput = new StringBuffer();        
        // At most iNumberOfLines + 7 lines are kept, for example 17 lines for a request of 10.
        int iLines = iNumberOfLines + 7;
        int iCount;
        
        String strCommand = "top -cbn1";
        // The user name is appended to the command string, and exec splits that string on
        // whitespace.
        if (strUserName != null && strUserName.length() > 0)
            strCommand += " -u" + strUserName;
        
        Process p = null;
        BufferedReader stdInput = null;
        
        try {

            p = Runtime.getRuntime().exec(strCommand);
                    
            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));            
            iCount = 0;            
            // Only standard output is read. Reading stops at the line limit or at end of stream,
            // and the process is destroyed afterwards.
            while (iCount < iLines && (strLine = stdInput.readLine()) != null) {
                sbOutput.append(strLine);
                sbOutput.append("\n");
                iCount++;
            }                    
        }catch(IOException e){
            SystemLog.getInstance().postMessage("[getSystemTop] Exception:" + e.getMessage(), 1);
            sbOutput.append("\n[logTop] Encountered Exception trying to log top.");
            System.err.println(new Date());
            e.printStackTrace();
        }finally{
            // If exec failed, stdInput and p are still null. The resulting exceptions are
            // swallowed by these empty catches.
            try{
                stdInput.close();
            }catch(Exception e){
                
            }
            try{
                p.destroy();
            }catch(Exception e){
                
            }
        }            
        
        return sbOutput.toString();
    }
    
	/**
	 * Provides access to the instance of the System Log
	 * If there is not yet an instance of this class, one will be created.
	 * @return The System Log object.
	 */
	public static synchronized SystemLog getInstance()
	{
        return getInstance(SystemLog.TYPE_SYSTEM);
    }
    
    public static synchronized SystemLog getInstance(int iLogType)
    {

        // Each type's instance is created lazily, under the class lock.
        if (instanceArray[iLogType] == null)
			instanceArray[iLogType] = new SystemLog();

		return instanceArray[iLogType];
	}


    /**
     * Provides access to the start up time of the System Log
     * @return The start up time.
     */
    public synchronized Date getStartUpTime() {

        return dtStartUpTime;
    }

    

     /**
      * Returns false when any listed word appears as a substring: "Password=x" and "fluid" both
      * return false. A null argument throws NullPointerException from Pattern.matcher.
      */
     public static boolean okToLog(String sContent){
         boolean bOkToLog = true;
         Matcher patterMatch = REGEX_PAT_DO_NOT_LOG.matcher(sContent);
         bOkToLog = !patterMatch.find();
         return bOkToLog;
     }
}
