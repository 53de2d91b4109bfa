package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.util.Date;

/** 
 * Class to run in the background and periodically make uploaded files writable.
 * The directories to process are read from the "fixPermissions" temporary setting;
 * files in them owned by the same user as the LiveConnect jar are made writable by everyone.
 */
public class UploadedFilePermissionFixer implements Runnable {

	/**
	 * Used when the requested interval is outside 5 to 1380 minutes.
	 */
	public static final long DEFAULT_WAIT_MINUTES = 15;
	/**
	 * Specs are appended directly, so this path must end with "/", e.g.
	 * "/ppro/docimages/20180108".
	 */
	private static final String BASE_PATH = "/ppro/docimages/";
	
	private UserPrincipal upLCFileOwner;
	private long lWaitMinutes;
	private long lFixedFileCount = 0;
	private String[] saDirectorySpecs;
	
	/**
	 * Prepares for periodic background execution.
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public UploadedFilePermissionFixer(long lWaitMinutesBetweenRuns) throws URISyntaxException, IOException {
		// The owner of the jar (or class directory) LiveConnect loads from is the reference user.
		// It is read once, here.
		String sLCJarPath = LiveConnect.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		this.upLCFileOwner = Files.getOwner((new File(sLCJarPath)).toPath());

		// Check between 5 minutes and 23 hours.
		if (lWaitMinutesBetweenRuns >= 5 && lWaitMinutesBetweenRuns <= 1380) {
			this.lWaitMinutes = lWaitMinutesBetweenRuns;
		}
		else {
			this.lWaitMinutes = DEFAULT_WAIT_MINUTES;
		}
	}
	
	@Override
	public void run() {
		// The loop never exits. An interrupted sleep is printed and the loop carries on.
		while (true) {
			this.saDirectorySpecs = this.getDirectorySpecs();
			if (this.saDirectorySpecs != null && this.saDirectorySpecs.length > 0) {
				Date now; 
				try {
					// Sets the number of "fixed" files to 0 before starting the run (see makeDayWritable).
					this.lFixedFileCount = 0;
					this.makeFilesWritable(this.saDirectorySpecs);
					
					System.out.println(new Date() + ": [UploadedFilePermissionFixer] Fixed " + this.lFixedFileCount + " files.");
				} 
				catch (IOException e) {
					now = new Date();
					System.err.println(now);
					e.printStackTrace();
					System.out.println(now);
					e.printStackTrace(System.out);
				} 
				finally {
					// Specs are cleared after each run, even after an IOException, so a spec is
					// attempted only once.
					this.resetDirectorySpecs();
				}
			}

			try {
				// Minutes to milliseconds, e.g. 15 * 60 * 1000 = 900,000.
				Thread.sleep(this.lWaitMinutes * 60 * 1000);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void makeFilesWritable(String[] saSpecs) throws IOException {
		for(String spec : saSpecs) {
			System.out.println(new Date() + ": [makeFilesWritable] Processing: " + spec);
			// Length picks the granularity. Other lengths are skipped silently, and digits are not
			// checked.
			if (spec.length() == 4) {
				this.makeYearWritable(spec);
			}
			else if (spec.length() == 6) {
				this.makeMonthWritable(spec);
			}
			else if (spec.length() == 8){
				this.makeDayWritable(spec);
			}
		}
		
	}

	/**
	 * Makes the files in that day's directory writable by everyone.
	 * @param spec "yyyyMMdd" (i.e. Jan 8, 2018 = "20180108")
	 * @throws IOException 
	 */
	private void makeDayWritable(String spec) throws IOException {
		File fDirToFix = new File(BASE_PATH + spec);
		if (fDirToFix.isDirectory()) {
			System.out.println(new Date() + ": [makeDayWritable] Processing: " + fDirToFix);
			UserPrincipal upFileOwner = null;
			File[] files = fDirToFix.listFiles();
			// Only direct children are handled; subdirectories are not descended. A directory
			// that cannot be listed gives null and is skipped.
			for(File f : (files == null ? new File[0] : files)) {
				upFileOwner = Files.getOwner(f.toPath());
				// If owned by the same user (liveconnect), make it writable by everyone.
				if (upFileOwner.equals(this.upLCFileOwner)) {
					f.setWritable(true,false);
					this.lFixedFileCount++;
				}
			}
			// Pause 1 second between directories.
			try {
				// The pause happens only for directories that exist. A year spec can probe up to
				// 372 day directories.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// squelch
			}
		}
	}

	/**
	 * Make the specified month directory, and underlying files writable.
	 * @param spec "yyyyMM" (i.e. January 2018 = "201801")
	 * @throws IOException 
	 */
	private void makeMonthWritable(String spec) throws IOException {
		if (spec.length() == 6) {
			String sDay = null;
			// Just go through all possible days, regardless of how many days the month actually has.
			for(int i = 1;i<32;i++) {
				if (i<10) {
					sDay = spec + "0" + i;
				}
				else {
					sDay = spec + i;
				}
				
				this.makeDayWritable(sDay);
			}
		}
		else {
			System.err.println("[makeMonthWritable] Invalid month specification: " + spec);
		}
		
	}
	
	/**
	 * Make the specified year directory, and underlying files writable.
	 * @param spec "yyyy" (i.e. 2018)
	 * @throws IOException 
	 */
	private void makeYearWritable(String spec) throws IOException {
		if (spec.length() == 4) {
			String sMonth = null;
			for(int i = 1;i<13;i++) {
				if (i<10) {
					sMonth = spec + "0" + i;
				}
				else {
					sMonth = spec + i;
				}
				
				this.makeMonthWritable(sMonth);
			}
		}
		else {
			System.err.println("[makeYearWritable] Invalid year specification: " + spec);
		}
		
	}

	/**
	 * Returns an array of date specifications.  Returns null if nothing should be fixed.
	 * @return
	 */
	private String[] getDirectorySpecs() {
		String[] saSpecs = null;
		if (LiveConnect.propTmpSettings != null) {
			String sDirsToFix = LiveConnect.propTmpSettings.getProperty("fixPermissions");
			if (sDirsToFix != null && sDirsToFix.length() > 0) {
				System.out.println(new Date() + ": [getDirectorySpecs] fixPermissions: " + sDirsToFix);
				// Pipe-separated list, e.g. "2018|201802|20180305".
				saSpecs = sDirsToFix.split("\\|");
			}
		}
		
		return saSpecs;
	}
	
	/**
	 * Resets the date specifications in the temporary override file.
	 */
	private void resetDirectorySpecs() {
		try {
			File tmpPropsFile = LiveConnect.getTmpOverrideSettingsFile();
			
			// If the file does not exist, the in-memory setting remains and the next run repeats
			// the same specs.
			if (tmpPropsFile.exists() && LiveConnect.propTmpSettings != null) {
				// Remove the previous list of directories to fix.
				LiveConnect.propTmpSettings.remove("fixPermissions");
				
				FileOutputStream fos = new FileOutputStream(tmpPropsFile);
				// Rewrites the whole file, keeping all other keys.
				LiveConnect.propTmpSettings.store(fos,"Updated by UploadedFilePermissionFixer: " + new Date());
				fos.flush();
				fos.close();
			}
		} 
		catch (Exception e) {
			String msg = new Date() + "Exception trying to reset directory specs:";
			System.out.println(msg);
			e.printStackTrace(System.out);
			System.err.println(msg);
			e.printStackTrace();
		}
		
	}
}
