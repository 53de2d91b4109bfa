package com.beltebex.liveconnect.core.lctest;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Writes the test output.  It will roll the output file
 * if it exceeds a certain size.
 */
public class LCTestOutputWriter {

	private String sHeaderRow = "Timestamp,Tester ID,System,Wait Time (sec),Command,Response";
	/**
	 * "hh" with "a" is a 12-hour clock with an AM/PM marker.
	 */
	private DateFormat dfLogEntry = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");		// Format of how time stamp is written at head of log entry
	private File fOutputFile;
	private int iWriteCount = 0;
	/**
	 * The count is checked before it is incremented, so the file size is tested once iWriteCount
	 * reaches 501, and then every 501 writes.
	 */
	private int iSizeTestInterval = 500;
	private long lMaxFileSize;
	private boolean isRolling = false;
	private boolean isCheckingForRoll = false;
	

	public LCTestOutputWriter(String sFileName, Properties propTestSettings){
		fOutputFile = new File(sFileName);
		
		// The header is appended if the file exists, so restarting on the same day adds another
		// header row mid-file.
		write(sHeaderRow, true);
		
		// Get max file length in MB
		String sFileSize = propTestSettings.getProperty("maxResponseLogFileLengthMB", "30");
		// Fractional MB is accepted: "0.5" gives 524288 bytes, and the default "30" gives
		// 31457280.
		lMaxFileSize = (long)(Double.parseDouble(sFileSize) * 1024 * 1024); 
	}

	
	/**
	 * Writes content to the file.  This is thread safe as it sinchronizes on the object
	 * and checks a flag for rolling the file size.  Will NOT write the content if the 
	 * file is rolling, and will not test if it needs rolling if test has been made 
	 * for rolling already.<br><br>
	 * The file size is only checked every so many writes. This minimizes the 
	 * amount of time that this method spends in the wait mode.
	 * @param sContent
	 */
	public synchronized void write(String sContent){
		write(sContent, false);
	}

	
	public synchronized void write(String sContent, boolean isHeader){
		// Don't allow write if file is rolling, and only allow one file rolling request at a time: 
		while (isCheckingForRoll || isRolling){
			try {
				wait();
			} catch (Throwable e){
			}
		}
		try {
			PrintWriter pwOut = new PrintWriter(new FileWriter(fOutputFile, fOutputFile.exists()));
			if (!isHeader){
				pwOut.print("[");
				pwOut.print(dfLogEntry.format(new Date()));
				pwOut.print("], ");
			}
			pwOut.println(sContent);
			pwOut.flush();
			pwOut.close();
			
			if (iWriteCount > iSizeTestInterval){
				// The roll runs inside the synchronized write, so other writers block on this
				// object until it finishes.
				if (isRollNeeded()){
					rollFile();
				}
				iWriteCount = 0;
			}
			iWriteCount++;
		} catch (Throwable e){
			LCTestManager.reportException(e);
		}
	}

	private void rollFile(){
		isRolling = true;
		try {
			String sCurrentFileName = fOutputFile.getCanonicalPath();
			// The rolled name is the full path plus "-1.csv", e.g. "LCTestOutput_x.csv-1.csv".
			// Only one rolled file is kept.
			String sRollFileName = sCurrentFileName + "-1.csv";
			File fRollFile = new File(sRollFileName);
			String sTempFileName = sCurrentFileName + "-tmp.csv";
			File fTempFile = new File(sTempFileName);
			// Move the previous rolled file aside to a temp file, roll the current file,
			// then delete the temp file:
			if (fRollFile.exists()){
				FileUtils.moveFile(fRollFile, fTempFile);
			}
			FileUtils.moveFile(fOutputFile, fRollFile);
			// Deleting the temp file discards the older rolled file, which bounds disk use to
			// about twice the maximum size.
			FileUtils.deleteQuietly(fTempFile);

			// The fresh output file starts with the header row.
			writeHeader();
		} catch (Throwable e){
			LCTestManager.reportException(e);
		}
		isRolling = false;
		// Wakes writers waiting in write().
		notifyAll();
	}
	
	

	private boolean isRollNeeded(){
		// This ensures that if multiple threads ask at the same time, only one of them (first one) will test it.
		isCheckingForRoll = true;
		boolean rollNeeded = fOutputFile.length() > lMaxFileSize; 
		isCheckingForRoll = false;
		notifyAll();
		return rollNeeded;
	}
	

	private synchronized void writeHeader(){
		try {
			PrintWriter pwOut = new PrintWriter(new FileWriter(fOutputFile, fOutputFile.exists()));
			pwOut.println(sHeaderRow);
			pwOut.flush();
			pwOut.close();
		} catch (Throwable e){
			LCTestManager.reportException(e);
		}
	}
}
