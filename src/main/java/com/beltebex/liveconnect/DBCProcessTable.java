package com.beltebex.liveconnect;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is a singleton and specifically tracks system-specific instances of
 * DBCProcess.
 * <p>
 * This should not be confused with DBCProcessPool which is the table of DBC
 * processes - those that have not yet been assigned to a system.
 * <p>
 * It maintains a thread-safe map of {@link DBCProcess} matching them to a
 * unique string.
 * <p>
 * A background thread is also maintained to automatically terminate idle
 * {@link DBCProcess}. The life span of an idle process is controlled by the
 * setting <i>process.maxIdleHours</i>. See the <i>LiveConnect.cfg</i> file for
 * more details.
 * <p>
 * It simply passes method calls through to an underlying HashMap.
 * 
 */
public class DBCProcessTable
{
	private Map mapProcesses;
	private static DBCProcessTable thisInstance;
	private static String LOG_PREFIX = "DBCProcessTable";
	private static final long MIN_PERIOD_VALUE = 300000;

	/** Default private constructor for a thread-safe HashMap */
	private DBCProcessTable()
	{
		postLog("Singelton Created");
		mapProcesses = Collections.synchronizedMap(new HashMap());

		double dMaxIdleHrs = 0;
		String sMaxIdleProp = LiveConnect.propSettings.getProperty("process.maxIdleHours", "0");

		try
		{ // If we have 0, don't start the background task.
			dMaxIdleHrs = Double.parseDouble(sMaxIdleProp);
			if (dMaxIdleHrs > 0)
			{
				postLog("Processes will  expire after sitting idle for " + dMaxIdleHrs + " hours.");
				startProcessCleaner(dMaxIdleHrs);
			}
			else
				postLog("Processes will not expire.");
		}
		catch (Exception e)
		{
			// If the value is invalid, don't start anything - leave it up to
			// admin to fix.
			postLog("Couldn't parse process.maxIdleHours property value.  Processes will not expire.");
		}
	}

	/** Starts the background thread to kill idle processes */
	private void startProcessCleaner(double dMaxIdleHrs)
	{
		long lMaxIdleTime = ((long) (dMaxIdleHrs * 60 * 60 * 1000));
		long lPeriod = (lMaxIdleTime / 10);
		if (lPeriod < MIN_PERIOD_VALUE)
			lPeriod = MIN_PERIOD_VALUE;

		ProcessCleaner cleaner = new ProcessCleaner(lMaxIdleTime);
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(cleaner, lPeriod, lPeriod);
	}

	/** Returns true if a process matching the given String exists */
	public synchronized boolean hasProcess(String key)
	{
		postLog("[hasProcess] for " + key + " is " + mapProcesses.containsKey(key));
		return mapProcesses.containsKey(key);
	}

	/** Returns the {@link DBCProcess} matching the given key, where applicable */
	public synchronized DBCProcess getProcess(String key)
	{
		return (DBCProcess) mapProcesses.get(key);
	}

	/** Inserts a {@link DBCProcess} into the table and returns the old object */
	public synchronized Object addProcess(String key, Object process)
	{
		postLog("Process added ID=" + key);
		return mapProcesses.put(key, process);
	}

	/** Logs the given String */
	private synchronized void postLog(String strMessage)
	{
		SystemLog log = SystemLog.getInstance();
		log.postMessage(LOG_PREFIX + " [" + strMessage + "]",
			0);
	}

	/** Removes a given {@link DBCProcess} from the table */
	public synchronized void removeProcess(String key)
	{
		postLog("Process removed ID=" + key);
		mapProcesses.remove(key);
	}

	/** Static accessor to get the singleton instance of the table */
	public static DBCProcessTable getInstance()
	{
		if (thisInstance == null)
			thisInstance = new DBCProcessTable();

		return thisInstance;
	}

	/** Returns the size of the underlying HashMap */
	public synchronized int getProcessCount()
	{
		return mapProcesses.values().size();
	}

	/** Builds a comma-separated list of {@link DBCProcess} keys */
	public synchronized String buildKeyList()
	{
		StringBuffer sbKeyList = new StringBuffer();
		for (Iterator iter = mapProcesses.keySet().iterator(); iter.hasNext();)
		{
			String strKey = (String) iter.next();
			sbKeyList.append(strKey);
			if (iter.hasNext())
				sbKeyList.append(",");
		}
		return sbKeyList.toString();
	}

	/** Just passes through to underlying HashMap */
	public synchronized Set keySet()
	{
		return mapProcesses.keySet();
	}

	/**
	 * Call to forcibly shutdown all processes. Clears the map, and calls the
	 * shutdown method on each process.
	 */
	public synchronized void emergencyShutdown()
	{
		postLog("Emergency Shutdown Inititated");
		DBCProcess dbcp;
		for (Iterator iter = mapProcesses.values().iterator(); iter.hasNext();)
		{
			dbcp = (DBCProcess) iter.next();
			dbcp.endProcess();
		}
		mapProcesses.clear();
	}

	/**
	 * Defines a background thread to kill any processes which have been idle for
	 * longer than a specified time.
	 * <p>
	 * Expired processes are removed from the table, then <i>endProcess</i> is
	 * called on each of them.
	 */
	private class ProcessCleaner extends TimerTask
	{
		// Default to 15 minutes
		private static final long MIN_IDLE_VALUE = 900000;
		private long lMaxIdelTime = MIN_IDLE_VALUE;

		public ProcessCleaner(long maxIdleTime)
		{
			if (maxIdleTime > MIN_IDLE_VALUE)
				lMaxIdelTime = maxIdleTime;
		}

		public void run()
		{
			DBCProcessTable processTable = DBCProcessTable.getInstance();
			Object objKeyArray[] = processTable.keySet().toArray(); // avoid concurrent modification
			long lNow = (new Date()).getTime();
			DBCProcess process = null;
			long lIdleTime = 0;
			String sKey = null;
			int j = objKeyArray.length;
			for (int i = 0; i < j; i++)
			{
				sKey = (String) objKeyArray[i];
				process = processTable.getProcess(sKey);
				if (process != null)
				{
					lIdleTime = lNow - process.getLastExecutedTime();

					if (lIdleTime > lMaxIdelTime)
					{
						postLog("[ProcessCleaner] DBCProcess key " + sKey + " has expired and is being shutdown.");
						processTable.removeProcess(sKey);
						process.endProcess();
					}
				}
			}

			// clear some memory if possible
			System.gc();

			// Add an entry for memory watching
			SystemLog.getInstance().logMemoryUsage();
		}
	}

}
