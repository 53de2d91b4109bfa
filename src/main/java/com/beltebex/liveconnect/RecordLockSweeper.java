package com.beltebex.liveconnect;

import com.beltebex.liveconnect.core.Client;
import com.beltebex.liveconnect.core.Utility;
import com.swc.fpjava.WorkName;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** This class implements a recurring thread to attempt to clean up any expired LockMan locks in all systems. */
public class RecordLockSweeper implements Runnable 
{
	// Every 60 seconds would seem sufficient.
	private static final long MIN_FREQUENCY_SECONDS = 60;
	private HashSet<String> stUnsupportedSystems;
	private HashSet<String> stInitializedSystems;
	private long lFrequencySeconds;
	private String sSessionId;
	private Client lcClient;
	
	private static final String CMD_UNLOCK_EXPIRED = "{\"appId\":\"LOCKMAN\", \"command\":\"unlockExpired\"}";

	public RecordLockSweeper(long frequencySeconds)
	{
		setFrequencySeconds(frequencySeconds);
		sSessionId = "LM_" + WorkName.getWorkName(8);
		stUnsupportedSystems = new HashSet<String>();
		stInitializedSystems = new HashSet<String>();
		writeLog("Created a RecordLockSweeper to run every " + lFrequencySeconds + " seconds");
	}
	
	private void writeLog(String msg)
	{
		SystemLog.getInstance().postMessage(this.getClass().getName() + ": " + msg, 1);
	}
	
	@Override
	public void run() 
	{
		String strSystem = "";
	
		try
		{
			Thread.sleep(5000); // Give things a chance to startup
			JSONObject jsonUnlockExpired = new JSONObject(CMD_UNLOCK_EXPIRED);
			JSONObject jsonResponse;
			Set<String> stActiveSystems = null;
			JSONObject jsonLcOptions = null;
			while(true)
			{
				writeLog("Starting a sweep for expired locks...");
				stActiveSystems = DBCProcessPool.getInstance().getLockmanSystems();
				writeLog("stActiveSystems: " + stActiveSystems.toString());

				for(Iterator<String> iter = stActiveSystems.iterator(); iter.hasNext();)
				{
					String system = iter.next();
					strSystem = (system.length() > 0 ? system : "Production System"); // For prettier logging

					if(stUnsupportedSystems.contains(system))
					{
						writeLog("Skipping unsupported system: " + strSystem);
						continue; // This system is not supported
					}
					else
					{
						try
						{
							lcClient = new Client("127.0.0.1", LiveConnect.getPort(), sSessionId);
							// Set the System
							jsonUnlockExpired.remove("lc_options");
							if(system.length() > 0)
							{
								jsonLcOptions = new JSONObject();
								jsonLcOptions.put("setsys", system);
								jsonUnlockExpired.put("lc_options", jsonLcOptions);
							}
							writeLog("RecordLockSweeper running for system: " + strSystem);
							jsonResponse = lcClient.processRequest(jsonUnlockExpired, false);
						}
						catch(Throwable t) // Keep going in the case of emergency.
						{
							String s = "RecordLockSweeper encountered and Exception in system: " + strSystem
									+ ".  Treating as a ERROR";
							writeLog(s + ". See error log for more details.");
							writeLog(t.getMessage());
							System.err.println((new Date()) + ": " + s);
							t.printStackTrace();
							Utility.sendAlert(s, t, null, null);
							jsonResponse = new JSONObject("{\"response\":\"ERROR\"}");
						}
						
						lcClient = null;
						String strReason = null;
						if(jsonResponse.getString("response").equalsIgnoreCase("PASS"))
						{
							// Great!  It ran or it didn't have to run.
						}
						else
						{
							if(!stInitializedSystems.contains(system))
							{
								// This system doesn't support what we're trying to do.
								stUnsupportedSystems.add(system); // Mark it as unsupported
								strReason = "RecordLockSweeper is adding " + strSystem + " to the list of unsupported systems.";
							}
							else
							{
								// Something must be wrong
								strReason = " ** There was a problem running unlockExpired in system: " + strSystem + " **";
							}
							writeLog(strReason);
							Utility.sendAlert(strReason, null, true, null, null);
						}
					}
					stInitializedSystems.add(system);
				}
				writeLog("Waiting for next run.");
				updateFrequecy();
				if(lFrequencySeconds < MIN_FREQUENCY_SECONDS)
				{
					// Shutdown!
					break;
				}
				Thread.sleep(lFrequencySeconds * 1000);
			}
		}
		catch(Exception e)
		{
			String s = "RecordLockSweeper encountered and Exception in system: " + strSystem
					+ ".  * RecordLockSweeper is no longer running! *";
			writeLog(s + ". See error log for more details.");
			writeLog(e.getMessage());
			System.err.println((new Date()) + ": " + s);
			e.printStackTrace();
			Utility.sendAlert(s, e, true, null, null);
		}
	}

	/** Updates the frequency based on the latest settings from the LiveConnect.cfg file */
	private void updateFrequecy()
	{
		long lMinutes = LiveConnect.getConfigSettingLong("unlockExpired.frequencyMinutes", -1);
		setFrequencySeconds(lMinutes * 60);
	}

	/** Sets the frequency, ensuring the value is not below the minimum allowable */
	private void setFrequencySeconds(long lSeconds)
	{
		if (lSeconds < 0)
			lFrequencySeconds = -1;
		else if (lSeconds < MIN_FREQUENCY_SECONDS)
			lFrequencySeconds = MIN_FREQUENCY_SECONDS;
		else
			lFrequencySeconds = lSeconds;
	}
}
