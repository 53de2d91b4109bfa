package com.beltebex.liveconnect;

import com.beltebex.liveconnect.core.Utility;
import com.swc.fpjava.al.ObjectCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SessionCreatorManager extends LCBaseClass{

	public static final long DEFAULT_SOCKET_TIMEOUT_MS = 15000;
	public static final int DEFAULT_ATTEMPTS_BEFORE_BLOCKING = 5;
	public static final int DEFAULT_BLOCKING_ATTEMPT_TIME_THRESHOLD_SEC = 3600;  // 1 hour in seconds

	/**
	 * How often to clean up idle SessionCreationThreads.  This is in milliseconds
	 */
	private static final long CLEANER_CHECK_INTERVAL_MS = 10000; // 10 seconds
	
	public static final long IP_LIST_FRESH_FREQ = 60000; // 1 minute
	
	private Map<String, SessionCreatorThread> mSessionCreatorThreads = Collections.synchronizedMap(new HashMap<String, SessionCreatorThread>());
	private static SessionCreatorManager thisInstance; // Singleton instance.
	
	private ThreadCleaner cleaner;
	/**
	 * This will hold IP addresses and connection attempts (long date) to calculate whether an IP address seems suspicious. For each
	 * connection attempt, the date of the connection will be stored. This allows us to track all connection attempts performed within
	 * a particular timeframe (one hour, for example), instead of just the total number of attempts made.
	 * 
	 * Each ObjectCache entry is stored with a period of validity in seconds, after which it is removed automatically.
	 */
	private Map<String, ObjectCache> mSuspiciousIPs = Collections.synchronizedMap(new HashMap<String, ObjectCache>());
	
	/* Used for block and safe lists */
	private Set<String> stBlockedIPs = Collections.synchronizedSet(new HashSet<String>());
	private Set<String> stSafeIPs = Collections.synchronizedSet(new HashSet<String>());
	
	private String sBlockedIPListPath;
	private String sSafeIPListPath;
	
	private long lLastLoadedIPs;
	
	public static synchronized SessionCreatorManager getInstance(){
		if(thisInstance == null){
			thisInstance = new SessionCreatorManager();	
		}

		return thisInstance;
	}

	private SessionCreatorManager(){
		try{
			String sPort = String.valueOf(LiveConnect.getPort());
			
			String sBlockedListPath = Utility.fixPath(LiveConnect.getTmpOverrideSettingsFile().getParent());
			postLog("Path to blocked and allowed IPs is: " + sBlockedListPath, 5);
			
			sBlockedIPListPath = sBlockedListPath + "liveconnect-" + sPort + "-blocked-ips.txt";
			sSafeIPListPath = sBlockedListPath + "liveconnect-" + sPort + "-safe-ips.txt";

			loadIPLists();

		}
		catch(Exception e){
			postError("Problem loading IP Lists.", e);
		}
		
		startThreadCleaner();
	}
	
	private void loadIPLists(){
			try {
				loadSetFromFile(sBlockedIPListPath, stBlockedIPs);
				loadSetFromFile(sSafeIPListPath, stSafeIPs);
				lLastLoadedIPs = new Date().getTime();
			} catch (Exception e) {
				postError("Problem loading blocked and safe IPs.", e);
			}
	}
	
	/**
	 * Will create and start a SessionCreatorThread for the passed in Socket object.
	 * 
	 * If the Thread cannot be started for some reason, the error will be logged but not propagated.
	 * 
	 * @param clientSocket - Client Socket to be used for this new session.
	 */
	public synchronized void startSession(Socket clientSocket){
		long lThreadStartTime = new Date().getTime();

		try{
			
			String sRequestIP = clientSocket.getInetAddress().getHostAddress();
			if( !isBlocked(sRequestIP) ){
				SessionCreatorThread sct = new SessionCreatorThread(clientSocket, lThreadStartTime, getNetworkTimeout());
				put(lThreadStartTime, sct);
				Thread t = new Thread(sct);
				t.start();
			}
			else{
				// Close the socket and concisely log this.
				try{clientSocket.close();}catch(Exception e){}
				postLog("Blocked request from: " + sRequestIP, 2);
			}
		}catch(Exception e){
			
			remove(lThreadStartTime);

			postError("Exception while creating and starting SessionCreatorThread", e);
		}
	
		/*
		 * Short pause of 10 ms after each session start.
		 */
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {}

	}
	
	private long getNetworkTimeout(){
		return LiveConnect.getConfigSettingLong("networkTimeout", 5, DEFAULT_SOCKET_TIMEOUT_MS, true);
	}
	
	/**
	 * Checks whether a given IP is in the blocked IPs list, but NOT in the safe IPs list.
	 */
	private boolean isBlocked(String sIPAddress){
		boolean isBlocked = false;

		if( getBlockedIPs().contains(sIPAddress) && !(getSafeIPs().contains(sIPAddress)) ){
			isBlocked = true;
		}
		
		return isBlocked;
	}
	
	public void put(long threadStartTime, SessionCreatorThread sessionCreatorThread){
		mSessionCreatorThreads.put(String.valueOf(threadStartTime), sessionCreatorThread);
	}
	
	public SessionCreatorThread remove(long threadStartTime){
		return mSessionCreatorThreads.remove(String.valueOf(threadStartTime));
	}

	public SessionCreatorThread get(long threadStartTime){
		return mSessionCreatorThreads.get(String.valueOf(threadStartTime));
	}
		
	public int getThreadCount(){
		return mSessionCreatorThreads.size();
	}
	
	private Set<String> getBlockedIPs(){
		long lNow = new Date().getTime();
		if( lNow - lLastLoadedIPs > getIPListRefreshFrequency() ){
			loadIPLists();
		}
		
		return stBlockedIPs;
	}
	
	private Set<String> getSafeIPs(){
		long lNow = new Date().getTime();
		if( lNow - lLastLoadedIPs > getIPListRefreshFrequency() ){
			loadIPLists();
		}
		
		return stSafeIPs;
	}	

	private long getIPListRefreshFrequency(){
		return LiveConnect.getConfigSettingLong("ipBlockedListRefresh", 10000, IP_LIST_FRESH_FREQ, true);
	}

	private int getSuspiciousAttempsBeforeBlock(){
		int retval = LiveConnect.getConfigSettingInt("blockingAttemptThreshold", 1, DEFAULT_ATTEMPTS_BEFORE_BLOCKING, true);
		postLog("getSuspiciousAttempsBeforeBlock(): " + retval, 10); // Log this only while debugging. DO NOT enable in general operations as this
																	  // can be called at a very high frequency. 
		return retval;
	}
	
	private int getBlockActivityTimePeriod(){
		int retval = LiveConnect.getConfigSettingInt("blockingAttemptTimeThresholdSec", 60, DEFAULT_BLOCKING_ATTEMPT_TIME_THRESHOLD_SEC, true);
		postLog("getSuspiciousAttempsBeforeBlock(): " + retval, 10); // Log this only while debugging. DO NOT enable in general operations as this
		  		                                                         // can be called at a very high frequency. 
		return retval;
	}	

	private synchronized void updateSuspiciousIPs(String sIPAddress){

		// Get the ObjectCache for this IP address.
		ObjectCache ocObjectCache = mSuspiciousIPs.get(sIPAddress);
		if(ocObjectCache == null){
			ocObjectCache = new ObjectCache();
			mSuspiciousIPs.put(sIPAddress, ocObjectCache);
		}

		/*
		 * Add the current timestamp to the activity logs.
		 */
		Long lNowObject = new Long(new Date().getTime());
		ocObjectCache.put(lNowObject, lNowObject, getBlockActivityTimePeriod());
		
		
		/*
		 *  Block the IP if necessary. If the IP was in the Safe IP List, it is not blocked.
		 */
		int iAttempts = ocObjectCache.getKeys().size();
		postLog("There have been " + iAttempts + " malicious attempts from " + sIPAddress, 4);
		if( iAttempts >= getSuspiciousAttempsBeforeBlock()){
			
			Set<String> safeIPSet = getSafeIPs();
			if( !safeIPSet.contains(sIPAddress) ){
				stBlockedIPs.add(sIPAddress);
				writeFileFromSet(sBlockedIPListPath, stBlockedIPs);

				postLog("IP Address " + sIPAddress + " is now being blocked.", 1);
			}
		}
	}
	
	/**
	 * Closes the sockets of all SessionCreationThread objects that have been sitting in the Map for too long and that are on
	 * READING_REQUEST status, and counts each of them as a suspicious attempt from its IP address. This is to prevent malicious
	 * attempts to create too many SessionCreationThread objects by opening socket connections that never finish sending data.
	 */
	private void cleanThreads(){
		// A copy, because each closed socket ends its thread, which removes itself from the map.
		// The copy is taken under the map's lock.
		Iterator<String> iterKeys;
		synchronized(mSessionCreatorThreads){
			iterKeys = new ArrayList<String>(mSessionCreatorThreads.keySet()).iterator();
		}

		/*
		 * The default value is the Socket Timeout added by 1 second.
		 */
		long lSessionCreationTimeout = LiveConnect.getConfigSettingLong("sessionCreationTimout", getNetworkTimeout() + 1000, SessionCreatorManager.DEFAULT_SOCKET_TIMEOUT_MS + 1000, true);
		long lNow = new Date().getTime();
		while(iterKeys.hasNext()){

			long lSessionThreadStartTime = Long.parseLong(iterKeys.next());
			long lExpirationTime = lSessionThreadStartTime + lSessionCreationTimeout;
			
			if( lNow >= lExpirationTime ){
				SessionCreatorThread sct = get(lSessionThreadStartTime);
				// The thread may have finished and left the map since the copy was taken.
				if( sct == null ){
					continue;
				}
				SessionCreatorThread.ThreadStatus status = sct.getStatus();

				postLog("[cleanThreads] Found an expired SessionCreatorThread: " + lSessionThreadStartTime + " Status: " + status, 2);
				
				if( status == SessionCreatorThread.ThreadStatus.READING_REQUEST ){
					postLog("[cleanThreads] Closing socket on expired SessionCreatorThread: " + lSessionThreadStartTime, 2);
					sct.closeSocket();
					
					updateSuspiciousIPs(sct.getIPAddress());
				}
			}
		}
	}

    private void startThreadCleaner(){
		this.cleaner = new ThreadCleaner();
		Timer timer = new Timer();
		timer.schedule(cleaner, 0, CLEANER_CHECK_INTERVAL_MS);
    }
	
	private Set<String> loadSetFromFile(String sFilePath, Set<String> targetSet) throws IOException {
		
		BufferedReader br = null;
		File file = null;
		
		try {
			file = new File(sFilePath);
			if(!file.exists()){
				file.createNewFile();
			}
			file.setWritable(true, false);

			Path path = Paths.get(sFilePath);
			br = Files.newBufferedReader(path);
			
			targetSet.clear();
			
			String sEntry = br.readLine();
			while (sEntry != null) {
				targetSet.add(sEntry);
				sEntry = br.readLine();
			}
			
		} catch (Exception e) {
			postError("Exception in loadSetFromFile.", e);
		} finally {
			try {br.close();} catch (Exception e) {}
		}
	
		return targetSet;
	}
	
	private synchronized void writeFileFromSet(String sFilePath, Set<String> contentSet){
		File file = null;
		PrintWriter pw = null;

		try{
			file = new File(sFilePath);
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
			
			Iterator<String> iterator = contentSet.iterator();

			while(iterator.hasNext()){
				String sLine = iterator.next();
				pw.println(sLine);
			}

		} catch (FileNotFoundException e) {
			postError("There was a problem writing set to file.", e);
		} finally {
			try {
				pw.flush();
				pw.close();
				file.setWritable(true, false);
			} catch (Exception e) {}
		}
	}	
	
	private class ThreadCleaner extends TimerTask{

		public ThreadCleaner(){}
		
		@Override
		public void run() {
			postLog("[ThreadCleaner] Looking for idle Session Creation Threads.", 7);
			/*
			 *  Synch this up with the IP List refresh frequency.
			 */
			getBlockedIPs(); // Side effect: reloads the blocked and safe IP lists if they are due for a refresh.

			/*
			 *  Clean the session creation threads.
			 */
			SessionCreatorManager scManager = SessionCreatorManager.getInstance();
			scManager.cleanThreads();

			postLog("[ThreadCleaner] Done looking for Session Creation Threads.", 7);

			/*
			 *  Do garbage collection cleanup.
			 */
			System.gc();

			/*
			 * Wake up a thread waiting on the manager, if any.
			 */
			synchronized(scManager){
				scManager.notify();
			}
		}
	}

}
