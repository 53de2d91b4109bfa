/*
 * Appends timestamped, comma-separated log lines to one file through an auto-flushing PrintStream
 * opened in the constructor. A message is written only when its level is at or below the logger's
 * level. If the file name is empty or the file cannot be opened, the stream stays null and every
 * call silently does nothing. The error and exception methods route through the same log path at
 * level 1, and finalize closes the stream.
 */
package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleClientLogger implements ClientLogger{

	//--------------------------------------------------------------------------------------------------
	// Class Constants
	//--------------------------------------------------------------------------------------------------
	public static int DEFAULT_MAX_LOG_ENTRY = 1000;
	public static int DEFAULT_LOG_LEVEL = 5;

	//--------------------------------------------------------------------------------------------------
	// Attributes
	//--------------------------------------------------------------------------------------------------
	public int iLogLevel = -1; //default to off

	private PrintStream psLog;
	private SimpleDateFormat sdfLogEntry;

	//--------------------------------------------------------------------------------------------------
	// Method Definitions
	//--------------------------------------------------------------------------------------------------
	public SimpleClientLogger(String strLogFileName){
		this(strLogFileName, DEFAULT_LOG_LEVEL);
	}

	public SimpleClientLogger(String strLogFileName, int iLogLevel){

		// A negative level argument leaves the logger at -1, so nothing is logged.
		if ( iLogLevel > -1 ) {
			this.iLogLevel = iLogLevel;
		}

		if(strLogFileName != null && strLogFileName.length() > 0){

			try{

				File fLogFile = new File(strLogFileName);

				if(!fLogFile.exists()){
					// The absolute form has a parent even for a bare file name.
					fLogFile.getAbsoluteFile().getParentFile().mkdirs();
				}

				// Opens in append mode, so entries accumulate across runs, and with auto-flush so
				// each println reaches the file at once.
				FileOutputStream fout = new FileOutputStream(fLogFile, true);
				this.psLog = new PrintStream(fout, true);
				this.sdfLogEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Written at level 3, so this line appears only when the logger level is 3 or
				// more.
				this.log("LiveConnect Version " + LiveConnect.VERSION, null, 3);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void log(String sMsg){
		this.log(sMsg, null);
	}

	@Override
	public void log(String sMsg, String sSessionId) {
		this.log(sMsg, sSessionId, 1);
	}

	@Override
	public void log(String sMsg, String sSessionId, int iMsgLogLevel){

        try{
        	// Messages with a higher level number than the logger's level are dropped; for
        	// example, at level 5 a level 3 message is written and a level 7 one is not.
        	if( ( this.psLog != null ) && ( iMsgLogLevel <= this.iLogLevel ) ) {

        		StringBuffer sb = new StringBuffer();

        		sb.append(this.sdfLogEntry.format(new Date()));
        		sb.append(", ");

        		if(sSessionId != null){
        			sb.append(sSessionId);
        		}

        		sb.append(", ");

        		// Longer messages keep their first 1000 characters after an "(Entry Truncated)"
        		// marker.
        		if(sMsg.length() > SimpleClientLogger.DEFAULT_MAX_LOG_ENTRY){
        			sb.append("(Entry Truncated) ");
        			sb.append(sMsg.substring(0, SimpleClientLogger.DEFAULT_MAX_LOG_ENTRY));
        		} else{
        			sb.append(sMsg);
        		}

                this.psLog.println(sb.toString());
        	}
        } catch(Throwable t){}
	}

	@Override
	protected void finalize() throws Throwable{

		try{

			this.psLog.flush();
			this.psLog.close();
		} catch (Throwable e){}

		super.finalize();
	}

	@Override
	public void logError(String sMsg) {
		this.log(sMsg);
	}

	@Override
	public void logError(String sMsg, String sSessionId) {
		this.log(sMsg, sSessionId);
	}

	@Override
	public void reportException(Throwable t) {
    	this.log(t.getMessage());
		if (this.psLog != null) {
			t.printStackTrace(this.psLog);
		}
	}
}
