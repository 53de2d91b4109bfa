package com.beltebex.liveconnect.core.lctest;

import com.swc.fpjava.fpstringformat;
import com.swc.fpjava.mail.Mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * As a simple stress test, this class starts a configurable number of threads of
 * LCTester class.  It also writes to a log file, and uses the Mailer class 
 * for reporting exceptions.
 */
public class LCTestManager extends Thread {

	private int iTesterCount = 1;
	private String sStopFileName = "stoptest";
	private ArrayList alTesters;
	private DateFormat dfLogDate = new SimpleDateFormat("yyyyMMdd");
	private LCTestOutputWriter towTestLog;
	private static Properties propSettings = new Properties();
	public static long lLastAlertSent;

	/**
	 * 
	 * @param propTestSettings 
	 * 		See actual defaults in the "writeDefaultProperties" method.  At any rate
	 * 		the propTestSettings set should include entries for: 
	 * 		"mail.toAddress", "mail.fromAddress", 
	 *      "mail.fromName", "mail.host", 
	 *      "logPath", 
	 *      "maxResponseLogFileLengthMB", "maxResponseLogLength", 
	 *      "numberOfTesters", "requestsFileName", "stopFileName", 
	 *      "useCommonSessionID", "newProcess",
	 *      "serverPort", "serverName"
	 */
	public LCTestManager(Properties propTestSettings) { 
		// Static so that the static alert helpers can read the mail settings. Only this
		// constructor assigns it, so each new manager replaces the settings for the whole class.
		propSettings = propTestSettings;

		alTesters = new ArrayList();
		// A non-numeric value throws NumberFormatException out of the constructor. Zero or less
		// starts no testers, so run() sends the "all testers have halted" alert on its first poll
		// and ends.
		iTesterCount = Integer.parseInt(propSettings.getProperty("numberOfTesters", "1"));
		sStopFileName = propSettings.getProperty("stopFileName", "stoptest");
		
		// The log path is prefixed with no separator added, so it must end in one, as the sample
		// "./logs/" does.
		String sLogPath = propSettings.getProperty("logPath", "./");
		// The day suffix is taken once, at construction. A run that crosses midnight keeps writing
		// to the files of the day it started.
		String sLogNameSuffix = dfLogDate.format(new Date());
		try {			
			String sErrorFile = sLogPath + "LCTestError_" + sLogNameSuffix + ".log";
			// One stderr file per day, appended to if it already exists
			System.setErr(new PrintStream(new FileOutputStream(sErrorFile, new File(sErrorFile).exists())));
			String sSystemFile = sLogPath + "LCTestSystem_" + sLogNameSuffix + ".log";
			// One stdout file per day, appended to if it already exists
			System.setOut(new PrintStream(new FileOutputStream(sSystemFile, new File(sSystemFile).exists())));
			
			String sOutputFile = sLogPath + "LCTestOutput_" + sLogNameSuffix + ".csv";
			// Keep log of every test ran. Will roll after hitting a certain file size
			towTestLog = new LCTestOutputWriter(sOutputFile, propTestSettings);
			
			log("Starting Tests");
		} catch (Throwable e){
			reportException(e);
		}
	}

	@Override
	public void run(){
		// Starts the testers, polls once a second for the stop file or for every tester having
		// ended, then stops and joins each tester and exits the JVM.
		LCTester lcTester = null;
		// Start the testers
		for (int i=0; i<iTesterCount; i++){
			// First create LCTester
			lcTester = new LCTester("LCTester_" + i, towTestLog, propSettings);
			// Then start tester
			lcTester.start();
			// 		and put it in the list
			alTesters.add(lcTester);
		}
		// Go until stoptest file is found:
		File stopFile = new File(sStopFileName);
		// A relative stop file name is resolved against the working directory, not against
		// logPath.
		while (!stopFile.exists()){
			try {
				Iterator i = alTesters.iterator();
				int iRunningCount = 0;
				LCTester tester = null;
				while (i.hasNext()){
					tester = (LCTester) i.next();
					if (tester.isAlive()){
						iRunningCount++;
					}
				}
				// Every tester ended on its own. This alert bypasses the one-per-minute throttle,
				// and the loop exits to the normal shutdown path.
				if (iRunningCount == 0){
					sendAlert("Ending test since all testers have halter.  Then have probably crashed.", null, true);
					break;
				}
				
				// Any exception here, including an interrupt of this sleep, is swallowed and
				// polling continues.
				sleep(1000);
			} catch (Throwable e){}
			stopFile = new File(sStopFileName);
		}
		
		// Stop the testers (in case they are still running):
		try {
			Iterator i = alTesters.iterator();
			while (i.hasNext()){
				lcTester = (LCTester) i.next();
				// signalStop only sets a flag. join() waits until the tester checks it, which can
				// be after its current request or after a whole PAUSE sleep.
				lcTester.signalStop("TestManager is ending tests at " + new Date());
				lcTester.join();
			}
		} catch (Throwable e){
			reportException(e);
		}
		log("*** TESTING IS COMPLETE ****");
		// Ends the JVM with status 5, including any thread still running.
		System.exit(5);
	}
	
	
	/**
	 * "clientLogLevel" and "useCommonSessionID" are not written, so a tester given this sample
	 * uses 2 and false.
	 */
	private static void writeDefaultProperties(){

		Properties props = new Properties();
		props.setProperty("mail.toAddress", "alerts@mail.example");
		props.setProperty("mail.fromAddress", "root");
		props.setProperty("mail.fromName", "LC Test Server");
		props.setProperty("mail.host", "127.0.0.1");
		props.setProperty("logPath", "./logs/");
		props.setProperty("maxResponseLogFileLengthMB", "30");
		props.setProperty("maxResponseLogLength", "300");
		props.setProperty("numberOfTesters", "1");
		props.setProperty("requestsFileName", "requests.txt");
		props.setProperty("stopFileName", "stoptest");
		props.setProperty("newProcess", "true");
		props.setProperty("serverPort", "15002");
		props.setProperty("serverName", "127.0.0.1");
		
		try {
			// The sample goes to the working directory, not to logPath.
			props.store(new FileOutputStream("LCTestManager_sample.txt"), "This SAMPLE file was created by LCTestManager");
		} catch (Throwable e){
			reportException(e);
		}
	}
	
	private static void makeSamplePropertiesFile(){
		// Runs before any manager exists, so this goes to the console's stdout. main exits with
		// status 1 afterwards.
		log("Writing sample Properties file...");
		writeDefaultProperties();
	}
	
	
	private static void displayHelp(){
		String sHelp = "\n\n";
		sHelp += "===============================\n";
		sHelp += "LCTestManager is intended for stress testing LiveConnect.  It will start up\n";
		sHelp += "a specified number of threads which will fire commands at a specified server.  It\n";
		sHelp += "will rotate the results file when it reaches the specified file size, and \n";
		sHelp += "maintain only ONE rolled file.  So the maximum amount of disk space is approximately\n";
		sHelp += "twice the value of the max log size in MB.  You may specify a fractional log size\n";
		sHelp += "for testing.\n\n";
		sHelp += "When an exception occures it will e-mail an alert to a specified email address.\n\n";
		sHelp += "To STOP the testing: Place a file named 'stoptest' in the same directory as \nthe jars.\n\n";
		sHelp += "Usage: \n\n";
		sHelp += "java -cp .:liveconnect.jar:json-org.jar:commons-io.jar:swc-c2-main.jar:mail.jar com.beltebex.liveconnect.core.lctest.LCTestManager LCTestManager.cfg \n";
		sHelp += "\nWhere 'LCTestManager.cfg' is a properties file with the testing configuration.\n\n";
		sHelp += "To generate a sample properties file, run with 'makeprop' as the \nargument instead of the name of a properties file.\n";
		sHelp += "===============================\n";
		System.out.println(sHelp);
	}

	
	/**
	 * This is used for catching & reporting all exceptions which occure during the tests by the threads.
	 * What is done is the exception is written to stderr, and then an e-mail is fired out
	 * with the exception info.
	 * 
	 * @param excException
	 */
	static void reportException(Throwable excException){
		
		// Goes to the daily error file once a manager has been constructed, otherwise to the
		// console.
		err("Recording Exception: " + excException.toString());
		excException.printStackTrace();
		
		// Send email with alert about the exception:
		sendAlert(null, excException, false);
	}
	
	/**
	 * Sends an email alert about the exception or message.
	 */
	private static void sendAlert(String strMsg, Throwable excException, boolean ignoreThrottle){
		Date dtSentDate = new Date();
		
		// Don't let it do more than one alert per minute:
		if (dtSentDate.getTime() - lLastAlertSent > 1000 * 60 || ignoreThrottle){
			lLastAlertSent = dtSentDate.getTime();	
			String strFromAddress = null, strFromName = null, strToAddresses = null, strApplicationName = null;
			String strSubject = null;
			String strMailHost = null;
			
			strFromAddress		= propSettings.getProperty("mail.fromAddress");
			strFromName			= propSettings.getProperty("mail.fromName");
			strToAddresses 		= propSettings.getProperty("mail.toAddress", "");
			strApplicationName 	= "LiveConnect Test Manager";
			strMailHost			= propSettings.getProperty("mail.host");
			if (strMailHost == null || strMailHost.length() == 0){
				strMailHost = "127.0.0.1";	
			}
			strSubject = "* Alert From " + strFromName + " : " + dtSentDate.toString();
			
			StringBuffer sbBody = new StringBuffer();
			
			sbBody.append("FROM: ");
			sbBody.append(strFromName);
			sbBody.append("\n\n");
			sbBody.append("Application: ");
			sbBody.append(strApplicationName);
			sbBody.append("\n\n");
			
			if (excException != null){
				sbBody.append("The following exception was thrown:\n\n");			
				
								
				sbBody.append("Exception Type: ");
				sbBody.append(excException.toString());
				sbBody.append("\n\n");
				if (strMsg != null){
					sbBody.append("Additional Note: ");
					sbBody.append(strMsg);
					sbBody.append("\n\n");	
				}
				sbBody.append("Stack Trace:\n\n");
				sbBody.append(fpstringformat.getStackTrace(excException));
			} else {
				// With no exception, the body is only the header lines and the message.
				sbBody.append(strMsg);
			}
			
			Mailer mailer = new Mailer(strMailHost);
			// "mail.toAddress" may list several recipients separated by ',' or ';'. Each one gets
			// its own mail, and StringTokenizer skips empty entries such as ",,".
			StringTokenizer st1 = new StringTokenizer(strToAddresses, ",;");
			while (st1.hasMoreTokens()){
				String strRecipient = st1.nextToken();
				boolean ok = mailer.sendMail(strRecipient, strFromAddress, strSubject, sbBody.toString());
				if (ok) {
					log("Email successfully sent to " + strRecipient);
				} else {
					log("Email FAILED to " + strRecipient + ", " + strFromAddress + ", " + strSubject + ", " + sbBody.toString());
				}
			}
		} else {
			log("** Throttled exception alert to one per minute ***");	
		}		
	}
	
	private static void log(String sContent){
		String sLogMsg = new Date() + " LC Test Manager: " + sContent;
		System.out.println(sLogMsg);
		
	}
	
	
	private static void err(String sContent){
		String sLogMsg = new Date() + " LC Test Manager: " + sContent;
		System.err.println(sLogMsg);
		
	}
	

	public static void main(String[] args) {

		// With no arguments only the help is shown and no test starts.
		if (args.length == 0){
			displayHelp();
		} else {
			Properties propSettings = new Properties();
			String sPropFileName = "LCTestManager.cfg";
			// An empty first argument keeps the default "LCTestManager.cfg".
			if (args.length > 0 && args[0].length() > 0) {
				sPropFileName = args[0];
				// "makeprop" is matched case-insensitively and exits without starting a test.
				if (sPropFileName.equalsIgnoreCase("makeprop")){
					makeSamplePropertiesFile();
					System.exit(1);	
				}
			}
			try {
				// A load failure is reported and startup continues with whatever was loaded, so
				// the getProperty defaults apply.
				FileInputStream fisSettings = new FileInputStream(sPropFileName);
				propSettings.load(fisSettings);
				fisSettings.close();
			} catch (Throwable e){
				reportException(e);
			}
			LCTestManager testManager = new LCTestManager(propSettings);
			testManager.start();
		}
	}
}
