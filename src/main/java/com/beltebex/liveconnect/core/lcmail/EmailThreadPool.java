/*
 * Keeps EmailThread objects in per-host lists keyed by host id, with a null id stored under the
 * empty string, plus a map of per-host connection limits. Callers add threads, count them, trim a
 * host's list or stop everything, and every method that changes a list is synchronized on the
 * pool. The constructor starts a Timer whose ThreadCleaner task calls cleanThreads at once and
 * then every five minutes, dropping threads whose status is STOPPED. Both maps are wrapped with
 * Collections.synchronizedMap, which also covers setMaxConnections, the only public method not
 * synchronized on the pool.
 */
package com.beltebex.liveconnect.core.lcmail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages threads for each SMTP host.
 */
public class EmailThreadPool extends BaseMailClass {
		/**
		 * List of EmailThread objects, keyed by SMTP host.
		 */
		private Map<String, LinkedList<EmailThread>> mEmailThreadsByHostId;
		/**
		 * List of thread limits, keyed by SMTP host.
		 */
		private Map<String, Integer> mMaxConnectionsByHostId;
		/**
		 * Every 5 minutes (in milliseconds)...
		 */
		private static final long CLEANER_CHECK_INTERVAL_MS = 300000 ;
		
		/**
		 * Control object for managing this thread pool.
		 */
		ThreadCleaner cleaner;
		
	public EmailThreadPool() {
		mEmailThreadsByHostId = Collections.synchronizedMap(
				new HashMap<String, LinkedList<EmailThread>>());
		mMaxConnectionsByHostId = Collections.synchronizedMap(
				new HashMap<String, Integer>());
		startThreadCleaner(60.0);
	}
	
	/**
	 * Adds an EmailThead to the pool ready to send email.
	 * @param emThread
	 */
	public synchronized void add(EmailThread emThread) {

		String sHost = emThread.getHostId();
		LinkedList<EmailThread> llHostIdEmailThreads = getHostIdThreads(sHost);
		if (llHostIdEmailThreads == null) {
			llHostIdEmailThreads = new LinkedList<EmailThread>();
			// A null host is stored under the empty string, so getHostIdThreads, which maps null
			// to "", finds this same list later.
			mEmailThreadsByHostId.put(sHost == null ? "" : sHost, llHostIdEmailThreads);
		}
		// push adds at the front, so the list runs newest to oldest; remove(String,int) takes from
		// the end and so stops the oldest threads first.
		llHostIdEmailThreads.push(emThread);
	}
	
	/**
	 * Returns the list of threads for the given host.
	 * @param sHostname
	 * @return
	 */
	private LinkedList<EmailThread> getHostIdThreads(String sHostname) {
		if (sHostname == null) {
			sHostname = "";
		}
		LinkedList<EmailThread> llHostThreads = mEmailThreadsByHostId.get(sHostname);
		return llHostThreads;
	}
	
	public synchronized void remove(EmailThread emThread) {
		
		
		String sHostId = emThread.getHostId();
		LinkedList<EmailThread> llHostIdEmailThreads = getHostIdThreads(sHostId);
		if (llHostIdEmailThreads != null) {
			String sMsg =  "Removed EmailThread for " + sHostId;
			// A thread that is not in the list changes only which message is logged.
			boolean didRemove = llHostIdEmailThreads.remove(emThread);
			if (!didRemove) {
				sMsg = "Failed to removed EmailThread for " + sHostId; 
			}
			postLog(sMsg, 4);
		}
	}

	public synchronized int size() {
		int size = 0;
		Iterator<String> iterKeys = mEmailThreadsByHostId.keySet().iterator();
		while (iterKeys.hasNext()) {
			LinkedList<EmailThread> llHostIdThreads = getHostIdThreads(iterKeys.next());
			// Lists are created in add and never taken out of the map, so no null check is needed
			// here; a host emptied by stopAll counts as 0.
			size += llHostIdThreads.size();
		}
		return size;
	}
	
	/**
	 * Return the number of threads running for the given hostId.
	 * @param sHostname
	 * @return
	 */
	public synchronized int size(String sHostname) {
		int size = 0;
		int iRunningCount = 0;
		
		
		// Counts only threads whose status is RUNNNING, not every thread in the list; an unknown
		// host or an empty list gives 0.
		LinkedList<EmailThread> llHostThreads = getHostIdThreads(sHostname);
		if (llHostThreads != null) {
			size = llHostThreads.size();
			if (size > 0) {
				EmailThread emt = null;
				for (Iterator<EmailThread> iterEmThread = llHostThreads.iterator();iterEmThread.hasNext();) {
					emt = iterEmThread.next();
					if (emt.getStatus() == EmailThread.RunStatus.RUNNNING) {
						iRunningCount++;
					}
				}
			}
		}
		return iRunningCount;
	}
	public synchronized void stopAll() {
		LinkedList<EmailThread>  llHostThreads;
		EmailThread emThread = null;
		for(Iterator<String> iterKeys = mEmailThreadsByHostId.keySet().iterator();iterKeys.hasNext();) {
			llHostThreads = getHostIdThreads(iterKeys.next());
			for (Iterator<EmailThread> iterThread = llHostThreads.iterator();iterThread.hasNext();) {
				emThread = iterThread.next();
				emThread.stop();
				// Removing through the iterator avoids a ConcurrentModificationException; the host
				// key stays in the map with an empty list.
				iterThread.remove();
			}
		}
	}

	public synchronized void cleanThreads() {
		LinkedList<EmailThread>  llHostThreads;
		for(Iterator<String> iterKeys = mEmailThreadsByHostId.keySet().iterator();iterKeys.hasNext();) {
			llHostThreads = getHostIdThreads(iterKeys.next());
			
			EmailThread emThread = null;
			// Walking from the last index down keeps the indices still to be visited valid after a
			// removal: with three threads, removing index 2 leaves 0 and 1 where they were.
			for (int i = llHostThreads.size() - 1; i > -1; i--) {
				emThread = llHostThreads.get(i);
				postLog("[cleanThreads] Thread:  " + emThread + " has status: " +
						emThread.getStatus(),
						6);
				if (emThread.getStatus() == EmailThread.RunStatus.STOPPED) {
						llHostThreads.remove(emThread);
						postLog("[cleanThreads] Removed stopped thread from pool  " +
								emThread.toString(true), 
								3);
				}
			}
		}
	}
	
	/**
	 * Set the maximum number of connections for an SMTP server.
	 * @param sHostId
	 * @param iMaxConnections
	 */
	public void setMaxConnections(String sHostId, 
			int iMaxConnections) {
		mMaxConnectionsByHostId.put( sHostId, new Integer(iMaxConnections));
	}
	
	/**
	 * Stops and removes excess EmailThread objects from the pool for the given host.
	 * @param sHostId
	 * @param iExcessThreadCount
	 */
	public synchronized void remove(String sHostId,int iExcessThreadCount) {
		try {
			LinkedList<EmailThread> llHostThreads = mEmailThreadsByHostId.get(sHostId);
			EmailThread emt = null;
			// Trims only when the list holds strictly more threads than the count, so at least one
			// remains: with 3 threads a count of 3 removes nothing, while a count of 2 stops the
			// two oldest. A null host finds nothing, because null ids are stored under "".
			if (llHostThreads != null && llHostThreads.size() > iExcessThreadCount) {
				for (int i = 0; i < iExcessThreadCount; i++) {
					
					emt = llHostThreads.getLast();
					emt.stop();
					llHostThreads.remove(emt);
					postLog(
							"[remove] Removed EmailThread: " + emt,
							7);
				}
			}
		} catch (Exception e) {
			EmailUtil.logException("[remove] Exception while removing threads for " + sHostId
		+ ": " + e.getMessage(), sLogPrefix, e);
		}
	}
	
	private void startThreadCleaner(double dMaxIdleSeconds) {
		long lMaxIdleTime = (long)(dMaxIdleSeconds * 1000);
		cleaner = new ThreadCleaner(lMaxIdleTime, this);
		Timer timer = new Timer();
		
		
		
		// No initial delay, then a run every 300000 ms on the Timer's own thread.
		timer.schedule(cleaner, 0, CLEANER_CHECK_INTERVAL_MS);
		
	}
	
	
	private class ThreadCleaner extends TimerTask {
		private EmailThreadPool emThreadPool;
		public ThreadCleaner(long maxIdleTime,
				EmailThreadPool poolIn) {
			emThreadPool = poolIn;
		}
		
		@Override
		public void run() {
			postLog("[ThreadCleaner] Looking for idle EmailThreads.", 7);
			emThreadPool.cleanThreads();
			
			postLog("[ThreadCleaner] Done looking for idle EmailThreads.", 7);
			
			System.gc();
			// notify needs the pool's monitor; after each sweep it wakes one thread, if any,
			// waiting on the pool.
			synchronized(emThreadPool) {
				emThreadPool.notify();
			} 
		}	
			
	}
	
}
