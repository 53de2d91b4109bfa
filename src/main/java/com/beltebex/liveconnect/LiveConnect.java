package com.beltebex.liveconnect;

import com.beltebex.liveconnect.core.UploadedFilePermissionFixer;
import com.beltebex.liveconnect.core.Utility;
import com.beltebex.liveconnect.core.lcmail.EmailServer;
import com.beltebex.liveconnect.core.servicemanager.ServiceManagerServer;
import com.beltebex.liveconnect.core.servicemanager.ShutdownResponseThread;
import com.beltebex.liveconnect.security.SecurityUtil;
import com.swc.fpjava.util.DirectorySweeper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class LiveConnect 
{
	//please modify version with each new+ released version
	public static final String VERSION = "3.01.06";
	private static final String JSON_SHUTDOWN_RESPONSE = "{\"response\":\"SHUTDOWN\",\"responseMessage\":\"The service is currently shutdown.\"}";
	private static ServerSocket ssIncomming;
	private static int iPort = 15001;
	private int iServiceManagerPort = 17002;
	private int iMailServicePort = 16002;
	private int iAdminPort = 7667;
	private long lTimeout = 15000;
	public static Properties propSettings;
	public static Properties propTmpSettings;
	
	public static DirectorySweeper dsTempDirectorySweeper;
	public static DirectorySweeper dsTempDirectoryCFGSweeper;
	//60 seconds
	private static final long TMP_SWEEP_FREQ = 60;
	//one day
	private static final long ONE_DAY = 60 * 60 * 24;
	//one year
	private static final long ONE_YEAR = ONE_DAY * 365;
	private static final String PRTASK = "PRTASK";
	private static String sTempPath;
	private static String sLCPath;
	private static String sTempFileExtension;
	private static String sDBCWorkPath;

	private static int iMaxProcessCount = 10;
	private static int iStartupThreadCount = 4;
	//first time the pool was found too busy - used to track busy status
	private static long lFirstBusyStamp;
	private static long lBusyExceptionCount;
	//if system is too busy, pause until this time
	private static volatile long lPauseUntilTime;
	//flag to let us know that we're paused
	static volatile boolean isPaused = false;
	//when the temp properties override file was last loaded
	private static long lLastTmpPropertiesLoadedStamp;
	private String sConfigFileName = "liveconnect.cfg";
	private RecordLockSweeper recordLockSweeper;
	public static HashMap hmServerKeys;
	public static HashMap hmClientKeys;
	public static String[] sKeyNameArray;
	
	//this will hold all the values that could get passed with "Authorization": header
	//in the case of .api calls
	private static List<String> lstApiHeaderFields = null;
	
	public static boolean testBreak = false;
	
	//frequency in seconds to check paused status after first time. Do this to prevent excessive admin log messaging.
	private static long lPauseStatusCheckFrequencySeconds = 30;
	//true by default.  This means that if the service is paused, that an alert message will be sent
	//once upon resume.
	private static boolean boolSendAlertAfterPauseStatus = true;
	
	//is the mail service enabled (lcmail.enabled) in liveconnect.cfg
	private static boolean isMailEnabled = false;
	
	// Error exit flag for DBC failures
	private static volatile boolean shouldExitWithError = false;
	private static String exitErrorMessage = "";
	
	public LiveConnect()
	{
		this(null);
	}
		
	public LiveConnect(String[] strsArgs)
	{			
		if (strsArgs != null && strsArgs.length > 0)
		{
			//process command line arguments
			System.out.println("Processing args.");
			processArgs(strsArgs);
		}
		else
		{
			System.out.println("No args to process.");
		}		
		
		try
		{
			// Get the core path. Don't have it or other config file name hardcoded in case we change jar file names as we
			// bump versions.
			String sCorePath = LiveConnect.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			// Keeps everything up to the last slash, which is the directory holding the jar or
			// class root.
			sLCPath = sCorePath.substring(0, sCorePath.lastIndexOf("/") + 1);
		}
		catch (URISyntaxException e1)
		{
			SystemLog.getInstance().printStackTrace(e1);
			e1.printStackTrace();
		}
		FileInputStream fisConfig = null;
		FileInputStream fisTmpConfig = null;
		FileInputStream fisDXConfig = null;
		propSettings = new Properties();
		propTmpSettings = new Properties();
		Properties propDXConfig = new Properties();				
		
		try
		{
			fisConfig = new FileInputStream(sConfigFileName);
			//DBCDX.CFG supplies the DBC work path; without it the default work path is used
			try
			{
				fisDXConfig = new FileInputStream("DBCDX.CFG");
				propDXConfig.load(fisDXConfig);
			}
			catch(FileNotFoundException e)
			{
				// DBCDX.CFG is optional.
			}
			propSettings.load(fisConfig);			
			// Paths are built by appending file names, so a trailing slash is forced.
			sTempPath = propSettings.getProperty("tmpDir", sLCPath + "tmp/");
											
			if (!sTempPath.endsWith("/"))
			{
				sTempPath += "/";
			}		
			
			// Must follow the tmpDir setup, because the default override file lives in the temp
			// directory. Every getConfigSetting call below already reads overrides.
			loadTmpOverrideProperties();
			File fTmpDir = new File(sTempPath);
							
			if (fTmpDir.exists())
			{
				if (fTmpDir.isDirectory())
				{
					System.out.println("Temp directory is: " + sTempPath);
				}
				else
				{
					logErrorAndExit("** temp dir " + sTempPath + " is NOT a directory!  Cannot continue!");
				}
			}
			else if (fTmpDir.mkdirs())
			{
				System.out.println("Temp directory is: " + sTempPath);
				//just to be safe
				fTmpDir.setWritable(true, false);
			}
			else
			{
				logErrorAndExit("** Temp directory " + sTempPath + " could not be created!  Cannot continue!");
			}
			
			String strErrorFile = getConfigSetting("logPath");
			strErrorFile += "/" + getConfigSetting("errorFile");
			File f = new File(strErrorFile);
			boolean boolAppend = f.exists();
			// Appends when the error file already exists. Otherwise a new file is created. All
			// later System.err output goes here.
			PrintStream pErr = new PrintStream(new FileOutputStream(strErrorFile, boolAppend));
			System.setErr(pErr);	
			
			iMaxProcessCount = Integer.parseInt(getConfigSetting("process.maxCount", "10"));
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			System.err.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.err.flush();
		}
		finally
		{
			try
			{
				fisConfig.close();
				fisDXConfig.close();
				fisTmpConfig.close();
			}
			catch (Exception ig)
			{
				
			}
		}
		
		// The hook also runs on the System.exit(1) calls in this class.
		Runtime.getRuntime().addShutdownHook
		(
			new Thread()
			{
			    public void run() 
			    { 
			    	shutdown(); 
			    }
			 }			 
	    );
		
		System.err.println("***************************");
		System.err.println("Live Connect Error Log");		
		System.err.println(new Date());
		System.err.println("***************************");
		SystemLog.setLogLocation(getConfigSetting("logPath"));
		int iLevel = Integer.parseInt(getConfigSetting("logLevel"));
		SystemLog.getInstance().setLogLevel(iLevel);
						
		// port and logLevel must be present and numeric, or parseInt throws out of the
		// constructor. Example: port 15001 gives mail service 16001 and service manager 17001.
		iPort = Integer.parseInt(getConfigSetting("port"));
		//set the port up 1000 digits
		iMailServicePort = iPort + 1000;
		//add 2000 to normal port for service manager
		iServiceManagerPort = iPort + 2000;
		
		String sTimeout = getConfigSetting("networkTimeout");
		
		if (sTimeout != null)
		{
			try
			{
				// A non-numeric value keeps the 15000 ms default.
				lTimeout = Long.parseLong(sTimeout);
				//zero or negative results in the default
				if (lTimeout <= 0)
				{
					lTimeout = 15000;
				}
			}
			catch (Exception e)
			{
				//just ignore it
			}
		}		
		String strAdminPort = getConfigSetting("adminPort");
		
		if (strAdminPort != null)
		{
			try
			{
				iAdminPort = Integer.parseInt(strAdminPort);
			}	
			catch (Exception e)
			{
				//just ignore it
			}
		}
		
		// -1 disables the admin server. An unparsable adminPort keeps 7667.
		if (iAdminPort != -1)
		{
			SystemLog.getInstance().postMessage("Starting up admin server", 0);
			LCAdminServer lca = new LCAdminServer(iAdminPort);
			Thread t = new Thread(lca);
			t.start();
		}
		
		//read the top level properties
		boolean isServiceEnabled = Boolean.parseBoolean(getConfigSetting("serviceManager.enabled", "false"));
		
		if (isServiceEnabled)
		{
			SystemLog.getInstance().postMessage("Starting Service Manager...", 0);
			ServiceManagerServer smServiceManager = new ServiceManagerServer(iServiceManagerPort);
			Thread smt = new Thread(smServiceManager);
			smt.start();
		}
		else
		{
			SystemLog.getInstance().postMessage("LiveConnect is not configured to run the Service Manager (serviceManager.enabled).", 0);
		}
		
		isServiceEnabled = Boolean.parseBoolean(getConfigSetting("lcmail.enabled", "false"));
		
		if (isServiceEnabled)
		{
			SystemLog.getInstance().postMessage("Starting Mail Service...", 0);
			EmailServer msMailServer = new EmailServer(iMailServicePort);
			Thread mst = new Thread(msMailServer);
			mst.start();
			isMailEnabled=true;
		}
		else
		{
			SystemLog.getInstance().postMessage("LiveConnect is not configured to run the Mail Service (lcmail.enabled).", 0);
		}

		// The work path comes from DBCDX.CFG rather than liveconnect.cfg, and gets a trailing
		// slash like tmpDir.
		sDBCWorkPath = propDXConfig.getProperty("dbcdx.file.vol.wrk", "/ppro/wrk/");
		
		if (!sDBCWorkPath.endsWith("/"))
		{
			sDBCWorkPath += "/";
		}
		
		sTempFileExtension = getConfigSetting("tempFileExtension", "lct");
		//decode.maxAge: How many minutes old a temp (.lct) file can be before being deleted.
		String sDecodeMaxAgeMinutes = getConfigSetting("decode.maxAge","5");
		
		// decode.maxAge must be numeric. Otherwise the catch below skips the CFG sweeper, lock
		// sweeper, file fixer, key loading and API headers. Example: 5 minutes gives 300 s. Below
		// 1 minute (for example 0), no .lct sweeper is made.
		try
		{
			//convert minutes to seconds.
			int iMaxFileAge = Integer.parseInt(sDecodeMaxAgeMinutes) * 60;
			//Only create the sweeper turning it on when the age is greater than the frequency.
			if (iMaxFileAge > 59)
			{
				dsTempDirectorySweeper = new DirectorySweeper(sTempPath, TMP_SWEEP_FREQ, iMaxFileAge, false, sTempFileExtension, null);
			}
			
			// Sweep for the abandoned .cfg files every 12 hours for files older than 24 hours.
			dsTempDirectoryCFGSweeper = new DirectorySweeper(sTempPath, 720 * TMP_SWEEP_FREQ, ONE_DAY, false, "CFG", null);
			// 720 × 60 s is 43200 s (12 hours) between sweeps, with a maximum age of ONE_DAY
			// (86400 s). A frequency of -1, the default, disables expired-lock checks. The value
			// is in minutes and converted to seconds for the sweeper.
			long lLockSweeperFrequency = getConfigSettingLong("unlockExpired.frequencyMinutes", -1);
			
			if (lLockSweeperFrequency > -1)
			{
				recordLockSweeper = new RecordLockSweeper(lLockSweeperFrequency * 60);
			}
			else
			{
				SystemLog.getInstance().postMessage("LiveConnect is not configured to check for expired locks. (unlockExpired.frequencyMinutes)", 0);
			}
			Thread tUploadFileFixer = new Thread(new UploadedFilePermissionFixer(0));
			tUploadFileFixer.start();	
			
			loadKeys();
			// Names are uppercased and split on commas without trimming. "A, B" yields "A" and "
			// B". An empty value leaves the list null.
			String sHeaders = getConfigSetting("API.HEADERS", "AUTHORIZATION").toUpperCase(); 			
			SystemLog.getInstance().post("API calls are expected to use at least one of these headers: " + sHeaders, 4);
			
			if (!sHeaders.isEmpty())
			{
				lstApiHeaderFields = Arrays.asList(sHeaders.split(","));			
			}
		}
		catch (Throwable t)
		{
			SystemLog.getInstance().printStackTrace(t);
			t.printStackTrace();
		}
	}
	
	/**
	 * Log error message to both stderr and stdout, then exit with failure
	 */
	private void logErrorAndExit(String errorMsg) {
		System.err.println(errorMsg);
		System.out.println(errorMsg);
		System.exit(1);
	}
	
	/**
	 * Flush and close System.out and System.err streams before exit
	 */
	private void flushAndCloseSystemPrintStreams() {
		try {
			System.err.flush();
			System.err.close();
			System.out.flush();
			System.out.close();
		} catch (Throwable t) {
			// Ignore - we're shutting down
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadKeys()
	{
		hmServerKeys = new HashMap();
		hmClientKeys = new HashMap();
		
		String sKeyNames = getConfigSetting("key.names", "");
		// key.names is pipe-separated, and empty entries are skipped. Example: for "x", this reads
		// serverKey.x.pem with the passphrase in key.x.phrase, then clientKey_pub.x.pem.
		String[] saKeyNames = sKeyNames.split("\\|");
		String sKeyFileName;
		PKCS8EncodedKeySpec serverKey;
		X509EncodedKeySpec clientKey = null;
		
		for (int i = 0; i < saKeyNames.length; i++)
		{
			try
			{
				if (saKeyNames[i].length() > 0)
				{
					serverKey = null;
					clientKey = null;				
					sKeyFileName = "serverKey." + saKeyNames[i] + ".pem";
					serverKey = (PKCS8EncodedKeySpec) SecurityUtil.readKey(sKeyFileName, SecurityUtil.KEY_PATTERN, Utility.decryptProperty(propSettings, "key." + saKeyNames[i] + ".phrase"));
					
					// only load client key if there is a corresponding private key
					if (serverKey != null)
					{
						sKeyFileName = "clientKey_pub." + saKeyNames[i] + ".pem";
						clientKey = (X509EncodedKeySpec) SecurityUtil.readKey(sKeyFileName, SecurityUtil.PUB_KEY_PATTERN, null);
						
						if (clientKey != null)
						{
							// A name is registered only when both its private and public key were
							// read, so the two maps always hold the same names.
							hmServerKeys.put(saKeyNames[i], serverKey);
							hmClientKeys.put(saKeyNames[i], clientKey);
						}
					}
					
					if (serverKey == null || clientKey == null)
					{
						SystemLog.getInstance().postMessage("** Attempted to load keys for " + saKeyNames[i] + " but could not find them.", 0);
					}
				}
			}
			catch(Exception e)
			{
				SystemLog.getInstance().postMessage("There was a problem reading keys " + saKeyNames[i] + ": " + e.getMessage(), 0);
				SystemLog.getInstance().postMessage("Stack trace:", 0);
				SystemLog.getInstance().printStackTrace(e);
				e.printStackTrace();
			}
			
			
		}
	
		if (hmClientKeys != null && hmClientKeys.size() > 0)
		{
			// sKeyNameArray is set only when at least one pair loaded. Otherwise it keeps its
			// previous value, null at first.
			sKeyNameArray = getKeyArray(hmClientKeys);
			SystemLog.getInstance().postMessage("LiveConnect is configured to support encrypted communications, supporting " + hmClientKeys.size() + " key(s)", 0);
		}
		else
		{
			SystemLog.getInstance().postMessage(" ** LiveConnect is NOT configured to support encrypted communications. No keys are available.", 0);
		}
	}
	
	private String[] getKeyArray(HashMap hmHashMap)
	{
		// HashMap key order is unspecified, so the array order is not stable.
		Object[] oArray = hmHashMap.keySet().toArray();
		String[] sArray = new String[oArray.length];
		
		for (int i = 0; i < oArray.length; i++)
		{
			sArray[i] = (String) oArray[i];
			SystemLog.getInstance().postMessage(" ** Adding to keys array: " + sArray[i], 5);
		}
		
		return sArray;
	}
	
	private static void loadTmpOverrideProperties()
	{
		// The stamp is set before reading, so a failed read is also not retried for 60 s.
		lLastTmpPropertiesLoadedStamp = new Date().getTime();
		FileInputStream fisTmpConfig = null;
		
		try
		{
			fisTmpConfig = new FileInputStream(getTmpOverrideSettingsFile());
			//clear all existing temp editing properties to reflect the latest settings
			propTmpSettings.clear();
			// Cleared only after the file opened. If it cannot be opened, the previous overrides
			// stay in effect.
			propTmpSettings.load(fisTmpConfig);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fisTmpConfig.close();
			}
			catch (Exception e)
			{
				
			}
		}
			
	
	}
	
	/**
	 * Returns a java.io.File representing the tmp override settings file.
	 * Creates the file path if it doesn't exist.
	 * 
	 * @return File
	 * @throws java.io.IOException
	 */
	public static File getTmpOverrideSettingsFile() throws IOException 
	{	
		// Needs sTempPath already set, with a trailing slash, for the default path tmpDir +
		// LC_Override.cfg. A missing file is created empty and made writable for all users.
		String sFullPath = propSettings.getProperty("tmpOverrideSettings", getTempDirPath() + "LC_Override.cfg");
		File fOverrideConfig = new File(sFullPath);
		
		if (!fOverrideConfig.exists()) 
		{
			fOverrideConfig.createNewFile();	
		}
		
		fOverrideConfig.setWritable(true, false);
		return fOverrideConfig;
	}
	
	public void start()
	{
		if (dsTempDirectorySweeper != null)
		{
			SystemLog.getInstance().postMessage("Starting the .lct directory sweeper... Path is: " + sTempPath, 2);
			dsTempDirectorySweeper.start();
		}
		
		if (dsTempDirectoryCFGSweeper != null)
		{
			SystemLog.getInstance().postMessage("Starting the .CFG directory sweeper... Path is: " + sTempPath, 2);
			dsTempDirectoryCFGSweeper.start();
		}
		
		SystemLog.getInstance().postMessage("Using work path:  " + getDBCWorkPath(), 2);
		SystemLog.getInstance().postMessage("Max process count is:  " + iMaxProcessCount, 2);
		
		try
		{
			ssIncomming = openServerSocket();
			Socket csClientSocket;
			
			if (recordLockSweeper != null)
			{
				Thread rlsThread = new Thread(recordLockSweeper);
				rlsThread.start();
			}
						
			// Measured after the sweepers, admin server, service manager, mail server, file fixer
			// and lock sweeper threads have started. The baseline counts them, so
			// getBusyThresholdCount() measures only request threads above it.
			iStartupThreadCount = Thread.activeCount();
			SystemLog.getInstance().postMessage("Startup Thread Count is: " + iStartupThreadCount, 2);
			SystemLog.getInstance().logMemoryUsage();
			
			do
			{	
				// Check for fatal error condition 
				if (shouldExitWithError()) {
					// The flag is checked only at the top of each loop pass. accept() blocks, so
					// the exit starts after the next connection arrives or accept fails.
					SystemLog.getInstance().postMessage("*** EXITING DUE TO FATAL ERROR *** " + getExitErrorMessage(), 0);
					System.err.println("*** EXITING DUE TO FATAL ERROR *** " + getExitErrorMessage());
					
					// Pause service first
					pauseService(-1); // Use default pause duration (1 year)
					
					// Get delay from config (default 30 seconds)
					int waitSeconds = getConfigSettingInt("errorExit.waitSeconds", 30);
					// The service is already paused, and its kill thread fires after 30 s. New
					// connections get the SHUTDOWN reply while this sleep lets running requests
					// finish. Example: errorExit.waitSeconds 30 means 30000 ms.
					try {
						SystemLog.getInstance().postMessage("Waiting " + waitSeconds + " seconds before shutdown to allow current requests to complete...", 0);
						System.err.println("Waiting " + waitSeconds + " seconds before shutdown to allow current requests to complete...");
						Thread.sleep(waitSeconds * 1000);
					} catch (InterruptedException e) {
						// If interrupted, proceed with shutdown immediately
						SystemLog.getInstance().postMessage("Shutdown wait interrupted, proceeding with immediate exit", 1);
					}
					
					try {
						// Clean shutdown of server socket
						if (ssIncomming != null) {
							ssIncomming.close();
						}
					} catch (IOException e) {
						SystemLog.getInstance().postMessage("Error closing server socket during shutdown: " + e.getMessage(), 1);
					}
					
					System.exit(1);
				}
				
				try
				{
					String strMessage = "Waiting for connection on port " + iPort;
					SystemLog.getInstance().postMessage(strMessage, 2);

					try
					{
						csClientSocket = ssIncomming.accept();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						continue;
					}

					try
					{
						strMessage = "Connection accepted from: " + csClientSocket.getInetAddress().getHostAddress() + ":" + csClientSocket.getPort();
						SystemLog.getInstance().postMessage(strMessage, 2);

						if (isPausedStatus())
						{
							// The paused reply runs on its own thread, so the accept loop does not
							// wait on a slow client.
							returnShutdownResponse(csClientSocket);
						}
						else
						{
							//place client into a new thread
							//this will return to loop when thread is started.
							SessionCreatorManager.getInstance().startSession(csClientSocket);
						}
					}
					catch (Exception e)
					{
						//if an exception occurs, close the client socket!
						try
						{
							csClientSocket.close();
						}
						catch (Throwable t)
						{
							//do nothing!
						}
						
						e.printStackTrace();
						continue;
					}
				}
				catch (Exception e)
				{	
					//just print it
					e.printStackTrace();
				}		

			} 
			while(true);
		}
		catch(Exception e)
		{
			SystemLog.getInstance().printStackTrace(e);
			logErrorAndExit("** Cannot listen on port " + iPort + ": " + e.getMessage() + "  Cannot continue!");
		}
	}
	
	public static String getDBCWorkPath()
	{
		return sDBCWorkPath;
	}	
	
	public static String getTempDirPath()
	{
		return sTempPath;
	}
	
	public static String getTempFileExtension()
	{
		return sTempFileExtension;
	}
	
	public static int getBusyThresholdCount()
	{
		// Example: process.maxCount 10 and 4 threads at startup give a threshold of 14 active
		// threads.
		return iMaxProcessCount + iStartupThreadCount;
	}
	
	public static void main(String[] args)
	{
		
        // -v or -? only prints the version and returns before any configuration is read or any
        // thread is started.
        for (int i = 0; i < args.length; i++)
        {
        	if (args[i].startsWith("-v") || args[i].startsWith("-?"))
            {
            	System.out.println("liveconnect version " + VERSION);
            	return;
            }            
        }
          
		LiveConnect lc = new LiveConnect(args);
		lc.start();
	}
	
	protected void shutdown()
	{
		String msg = "*** Java process shutting down ***"; 
		System.err.println(new Date() + msg);
		SystemLog.getInstance().postMessage(msg, 1);
	}
	
	/**
	 * Log that we were too busy and check to see if we need to go into a paused state.
	 */
	public synchronized static void logTooBusyAndCheckForPause()
	{
		long lBusyCountShutdownThreshold = getConfigSettingLong("pause.busyCountThreshold", 50);
		long lBusyCountCheckLoadThreshold = getConfigSettingLong("pause.busyCountCheckLoadThreshold", 5);
		long lNow = new Date().getTime();
		
		//have we been busy so long that we need to reset the timer?
		if (lNow - lFirstBusyStamp > 60000)
		{
			// A window lasts 60 s from its first busy report. Because lFirstBusyStamp starts at 0,
			// the first call always opens a new window with count 1.
			SystemLog.getInstance().postMessage("Resetting Busy Count", 1);
			lBusyExceptionCount = 1;
			lFirstBusyStamp = lNow;
		}
		else
		{
			lBusyExceptionCount++;
			double dAverageLoad = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
			
			// Within one window, more than pause.busyCountThreshold reports (default 50) pause at
			// once. More than pause.busyCountCheckLoadThreshold (default 5) pause only if the load
			// average beats getHighLoadThreshold().
			if (lBusyExceptionCount > lBusyCountShutdownThreshold)
			{
				String sMsg = "Pausing LiveConnect: Busy Count reached " + lBusyCountShutdownThreshold + " per minute. Server load is " + dAverageLoad;
				sMsg += "\nTotal Busy Count is a combination of exceeding thread count and needing to place request threads in wait state.";
				//way too busy! go into a full shutdown mode
				SystemLog.getInstance().postMessage(sMsg, 1);
				pauseService(sMsg);
				
			}
			else if (lBusyExceptionCount > lBusyCountCheckLoadThreshold)
			{
				String sMsg = "Evaluating server load to determine whether to pause LiveConnect: Busy Count greater than " + lBusyCountCheckLoadThreshold + " per minute. Server load is " + dAverageLoad;
				sMsg += "\nTotal Busy Count is a combination of exceeding thread count and needing to place request threads in wait state.";
				//really busy. Check the server load to see if we need to go into pause mode.
				SystemLog.getInstance().postMessage(sMsg, 1);
				
				//operating system might return -1 if it is not yet evaluatable.
				if (dAverageLoad > getHighLoadThreshold())
				{
					//we agree. Go into a shutdown.
					pauseService(sMsg);
				}
			}
		}
	}
	
	/**
	 * Resume after a Pause
	 */
	public static void resumeService() 
	{
		//reset - this will cause us to spring back into operation
		lPauseUntilTime = new Date().getTime();
	}
	
	/**
	 * Pause LiveConnect for up to X seconds
	 * 
	 * Processes are shut down after 30 seconds and the paused status
	 * is checked every 5 seconds; no alerts are sent.
	 *  
	 * @param  iPauseForSeconds  How long to pause, in seconds? 
	 * <br>(If not positive, then 1 year is used)
	 */
	public static void pauseService(int iPauseForSeconds) 
	{
		// ONE_YEAR is 31,536,000 s. This variant sends no alerts, kills processes after 30 s and
		// sets a 5 s check frequency, which keeps per-connection status logging quiet.
		long lPauseFor = ONE_YEAR;
		
		if (iPauseForSeconds > 0)
		{
			lPauseFor = iPauseForSeconds;
		}
		//set to check frequently so that the service can get turned back on quickly
		pauseService("", lPauseFor, 30, 5, false, false);
	}
		
	/**
	 * Pause, but use default parameters
	 * @param strAlertMessage
	 */
	static void pauseService(String strAlertMessage)
	{
		long lPauseMinutes = getConfigSettingLong("pause.highLoadPauseMinutes", 5);
		// Example: pause.highLoadPauseMinutes 5 gives a 300 s pause. Processes are killed after
		// 120 s, status is logged every 30 s, and alerts with top output are sent.
		pauseService(strAlertMessage, lPauseMinutes * 60, 120, 30, true, true);
	}
	
	
	/**
	 * Pause new service requests
	 * 
	 * @param strAlertMessage
	 * @param lPauseSeconds
	 * @param lShutdownProcesesInSeconds
	 * @param lPauseCheckFrequencySeconds
	 * @param boolIncludeTop
	 * @param boolSendAlerts
	 */
	static void pauseService(String strAlertMessage, long lPauseSeconds, long lShutdownProcesesInSeconds, long lPauseCheckFrequencySeconds, boolean boolIncludeTop, boolean boolSendAlerts) 
	{	
		long lNow = new Date().getTime();
		long lNewPauseUntilTime = lNow + (lPauseSeconds*1000);
		
		//do not override an existing pause command unless the new pause will expire before
		//the current pause expiration.
		if (!isPaused || lNewPauseUntilTime < lPauseUntilTime)
		{
			// A pause is taken only when none is active or the new one ends sooner. So a one-year
			// pause never replaces a shorter running one, but a shorter pause cuts a one-year
			// pause short.
			lPauseStatusCheckFrequencySeconds = lPauseCheckFrequencySeconds;
			lPauseUntilTime = lNewPauseUntilTime;
			
			//the pause must be equal to or less than the time till pause expiration.
			if (lShutdownProcesesInSeconds > lPauseSeconds)
			{
				lShutdownProcesesInSeconds = lPauseSeconds;
			}
			
			// Pausing this long would leave the kill thread firing exactly at expiry. The extra
			// 5000 ms makes sure it fires while still paused. Example: pauseService(10) clamps its
			// 30 s kill delay to 10 s, so the pause ends at now + 15 s.
			if (lShutdownProcesesInSeconds == lPauseSeconds)
			{
				//make it a little extra to ensure the thread fires first!
				lPauseUntilTime += 5000;
			}
			
			isPaused = true;
			
			float fPauseMinutes = (float)lPauseSeconds / 60;
			StringBuffer sbMsg = new StringBuffer("\n** Pausing LiveConnect ");
			
			// Only pauses under 300 minutes state their length. Example: 300 s shows "5.0
			// minutes", while a one-year pause shows no length.
			if (fPauseMinutes < 300)
			{
				sbMsg.append(" " + fPauseMinutes + " minutes.");
			}
			
			sbMsg.append(" ** \n\n");
			
			if (strAlertMessage != null)
			{
				sbMsg.insert(0, "\n");
				sbMsg.insert(0, strAlertMessage);
			}
			
			if (boolIncludeTop)
			{
				sbMsg.append("Top 10 LiveConnect Processes:\n========================\n");
				sbMsg.append(SystemLog.getSystemTop(10, System.getProperty("user.name")));
				sbMsg.append("\n========================================================\n\n");
				sbMsg.append("Top 10 Processes:\n========================\n");
				sbMsg.append(SystemLog.getSystemTop(10, null));
			}
			else
			{
				// No resume alert follows a pause that had no top output or no alerts. The flag
				// goes back to true when the pause ends.
				boolSendAlertAfterPauseStatus = false;
			}
			
			SystemLog.getInstance().postMessage(sbMsg.toString(), 1);
			
			if (boolSendAlerts)
			{
				Utility.sendAlert(sbMsg.toString(), null, true, null,null);
			}
			else
			{
				boolSendAlertAfterPauseStatus = false;
			}
			
			//set up a thread to kill all processes in lShutdownProcesesInSeconds seconds from now
			if (lShutdownProcesesInSeconds != -1)
			{			
				// Only -1 skips the kill thread. The shown callers always pass a positive delay.
				final long lKillProcessInSeconds = lShutdownProcesesInSeconds;
				
				Thread t = new Thread()
				{
					public void run()
					{
						try
						{
							SystemLog.getInstance().postMessage("Will shutdown all processes in " + ((float)lKillProcessInSeconds/60) + " minutes.", 1);
							// Seconds are converted to ms. Example: 120 s sleeps 120000 ms.
							Thread.sleep(lKillProcessInSeconds * 1000);
						}
						catch(InterruptedException e)
						{
							//Just get out. Nothing to do here.
							return;
						}
						finally
						{
							// A resume before the delay ends the pause, and the processes are kept.
							if (isPaused && lPauseUntilTime > new Date().getTime())
							{
								DBCProcessPool.getInstance().emergencyShutdown();
							}
						}
					}
				};
				
				t.start();
			}
		}
	}
	
	/**
	 * If the system load is higher than this, then we must be taxed a lot.
	 * Factors in server core counts to determine the High Load Threshold.
	 * 
	 * @return
	 */
	public static double getHighLoadThreshold() 
	{
		double dLoadThreshold = 99;
		double dCPU_Count = Runtime.getRuntime().availableProcessors();
		String s = getConfigSetting("pause.highLoadFactor");
		double dLoadFactor = 0;
		
		if (s != null)
		{
			try
			{
				dLoadFactor = Double.parseDouble(s);
			}
			catch(NumberFormatException e)
			{
				
			}
		}
		
		if (dLoadFactor == 0)
		{
			//use default calculation
						
			if (dCPU_Count < 9)
			{
				dLoadFactor = 1;
			}
			else
			{
				dLoadFactor = .5;
			}
		}
		
		// Example: 8 CPUs with the default factor 1 give 8. 16 CPUs with factor 0.5 also give 8,
		// and 24 CPUs give 12. A factor of 0 or a non-number falls back to these defaults.
		dLoadThreshold = dCPU_Count * dLoadFactor;
		
		return dLoadThreshold;
	}
	
	/**
	 * Check paused status.  If the timeout expired, then we will come out of paused status.
	 * 
	 * @return
	 * @throws IOException
	 */
	private boolean isPausedStatus() throws IOException
	{
		if (isPaused)
		{
			// resumeService() sets lPauseUntilTime to now, so the first check after it ends the
			// pause.
			boolean isStillPaused = lPauseUntilTime > new Date().getTime();
			
			if (!isStillPaused)
			{
				testBreak = false;
				
				if (boolSendAlertAfterPauseStatus)
				{
					StringBuffer sbMsg = new StringBuffer("LiveConnect is coming out of paused status. \n\n");
					sbMsg.append("Top 10 Processes:\n========================\n");
					sbMsg.append(SystemLog.getSystemTop(10, null));
					SystemLog.getInstance().postMessage(sbMsg.toString(), 1);
					Utility.sendAlert(sbMsg.toString(), null, true, null, null);
				}
				
				boolSendAlertAfterPauseStatus = true;
				lPauseUntilTime = 0;
				//assure the socket is closed
				
				try
				{
					// On resume, the listening socket is closed and a new one is bound on iPort.
					// accept() continues on ssIncomming.
					ssIncomming.close();
				}
				catch (IOException ig)
				{
					
				}
				
				//reopen the socket
				ssIncomming = openServerSocket();
			}
			
			isPaused = isStillPaused;
		}
		
		// Logged on every accepted connection whenever the last pause set a frequency above 20 s.
		// The initial value is 30 s.
		if (lPauseStatusCheckFrequencySeconds > 20)
		{
			SystemLog.getInstance().postMessage("LiveConnect paused status:" + isPaused, 1);
		}
		
		return isPaused;
	}
	
	private ServerSocket openServerSocket() throws IOException
	{
		return new ServerSocket(iPort);
	}
	
	public static String getConfigSetting(String key)
	{
		return getConfigSetting(key, null);
	}
	
	public static String getConfigSetting(String key, String defaultValue)
	{
		String retVal = null;
		long lNow = new Date().getTime();
		
		// The override file is reread at most once per minute. A key present in it wins over
		// liveconnect.cfg, and the default is used only when neither has the key.
		if (lNow - lLastTmpPropertiesLoadedStamp > 60000)
		{
			//refresh the temp override attributes
			loadTmpOverrideProperties();	
		}
		
		//first, let's see if the value has been overriden.
		if (propTmpSettings != null && propTmpSettings.containsKey(key))
		{
			retVal = propTmpSettings.getProperty(key);
		}
		
		if (retVal == null)
		{		
			if (propSettings != null)
			{
				//return the passed default value if the property is null.
				retVal = propSettings.getProperty(key, defaultValue);
			}
			else
			{
				retVal = defaultValue;
			}
		}	
		
		return retVal;
	}
	
	/**
	 * Get a long config setting.  The default value is returned if not found or not a number.
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getConfigSettingLong(String key, long defaultValue)
	{
		return getConfigSettingLong(key, 0, defaultValue, false);
	}
	
	public static long getConfigSettingLong(String key, long minValue, long defaultValue, boolean applyMinValue)
	{
		long retVal = defaultValue;
		// The default is passed as text so that a missing key parses to the default. A non-numeric
		// value also leaves the default. minValue applies only when applyMinValue is true.
		String s = getConfigSetting(key, "" + defaultValue);
		
		try
		{
			retVal = Long.parseLong(s);
		}
		catch(Exception e)
		{
			
		}
		
		if (applyMinValue)
		{
			if (retVal < minValue)
			{
				retVal = minValue;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Get an int config setting.  The default value is returned if not found or not a number.
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getConfigSettingInt(String key, int defaultValue)
	{
		return getConfigSettingInt(key, 0, defaultValue, false);
	}
	
	public static int getConfigSettingInt(String key, int minValue, int defaultValue, boolean applyMinValue)
	{
		int retVal = defaultValue;
		String s = getConfigSetting(key, "" + defaultValue);
		
		try
		{
			retVal = Integer.parseInt(s);
		}
		catch(Exception e)
		{
			
		}
		
		if (applyMinValue)
		{
			if (retVal < minValue)
			{
				retVal = minValue;
			}
		}
		
		return retVal;
	}
	
	private void processArgs(String[] strsParams)
	{
		StringBuffer sbAllParams = new StringBuffer();
		
		//put all of the parameters into one string with the expectation that
		//each param will be one word without spaces.
		for (int i = 0; i < strsParams.length; i++)
		{
			if (strsParams[i].startsWith("-"))
			{
				strsParams[i] = strsParams[i].replaceFirst("-", "@param_start@");
			}
			
			sbAllParams.append(strsParams[i]);
			sbAllParams.append(" ");
		}
		
		// Each leading "-" becomes a marker, the args are joined with spaces and then split on the
		// marker. Example: "-cfg /x/lc.cfg" gives "cfg /x/lc.cfg ", with the value "/x/lc.cfg".
		String[] paramsByOption = sbAllParams.toString().split("@param_start@");
		
		for (int i = 0; i < paramsByOption.length; i++)
		{
			if (paramsByOption[i].length() == 0)
				continue;
			
			System.out.println("Arg type is " + paramsByOption[i]);
			int iValueOffset = paramsByOption[i].indexOf(' ');
			String sValue = null;
			
			if (iValueOffset != -1)
			{
				//get the value following the option name
				sValue = paramsByOption[i].substring(iValueOffset).trim();
			}
			
			//let's check for cfg parameter
			if (paramsByOption[i].startsWith("cfg"))
			{
				// Any option starting with "cfg" matches. The file is used only if it exists;
				// otherwise liveconnect.cfg is kept without a message.
				if (sValue != null && sValue.length() > 0)
				{
					File fTest = new File(sValue);
					
					if (fTest.exists())
					{
						sConfigFileName = sValue;
						System.out.println("Using configuration file: " + sConfigFileName + " specified on command line.");
					}
				}
			}
			else
			{
				System.out.println("Unknown option: -" + paramsByOption[i]);
			}
		}		
	}
	
	/**
	 * Return a SHUTDOWN response to the client.
	 * 
	 * @param socClient
	 * @throws IOException 
	 */
	private void returnShutdownResponse(Socket socClient) throws IOException 
	{
		SystemLog.getInstance().postMessage("Returning SHUTDOWN response.", 3);
		ShutdownResponseThread srt = new  ShutdownResponseThread(socClient, lTimeout);
		Thread t = new Thread(srt);
		t.start();		
	}
	
	/**
	 * What port are we listening on?
	 * 
	 * @return
	 */
	public static int getPort()
	{
		return iPort;
	}
	
	/**
	 * Report back how many threads (processes) were running at startup
	 * so that concurrent thread processing shutdown can be realized. 
	 * 
	 * @return
	 */
	public static int getStartupThreadCount()
	{
		return iStartupThreadCount;
	}
	
	public static List<String> getApiHeaderFieldNames()
	{
		return lstApiHeaderFields;
	}
	
	public static long getBusyExceptionCount() 
	{
		return lBusyExceptionCount;
	}
	
	public static ServerSocket getServerSocket()
	{
		return ssIncomming;
	}
	
	public static boolean getIsMailEnabled()
	{
		return isMailEnabled;
	}
	
	/**
	 * Signal fatal error exit condition - individual requests should continue
	 * until the error response is communicated to web server
	 */
	protected static void signalErrorExit(String errorMessage) {
		// The message is written before the volatile flag. Any thread that sees the flag set
		// therefore also sees this message.
		exitErrorMessage = (errorMessage != null) ? errorMessage : "Fatal error signaled by DBCProcess";
		SystemLog.getInstance().postMessage("*** FATAL ERROR SIGNALED *** " + exitErrorMessage, 0);
		shouldExitWithError = true;
	}
	
	/**
	 * Check if we should exit due to fatal error
	 */
	public static boolean shouldExitWithError() {
		return shouldExitWithError;
	}
	
	/**
	 * Get the error message that triggered exit
	 */
	public static String getExitErrorMessage() {
		return exitErrorMessage;
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
			flushAndCloseSystemPrintStreams();
		} catch (Throwable t) {
			// Ignore - we're finalizing
		}
	}
}
