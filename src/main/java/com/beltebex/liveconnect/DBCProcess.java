package com.beltebex.liveconnect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * All DBC processes will either extend the CoreDBCProcess
 * or this base DBCProcess directly if they are lock managers.
 */
abstract public class DBCProcess
{
    protected static String LOG_PREFIX = "DBCProcess";

    protected Process procDBC;

    protected long lLastRequestTimeStamp = 0;  // The last time this process was used.
    protected long lCreateTimeStamp = 0;  // The time this process was created

    protected String strSystemName = "";

    public DBCProcess()
    {
        recordTimeStamp();
        // Creation time is copied from the first timestamp, so a new process starts with zero age
        // and zero idle time.
        lCreateTimeStamp = lLastRequestTimeStamp;
    }


    /**
     * Returns the PID as a string, or "" when none is found, which is what getConfirmedProcessId
     * compares against.
     */
    abstract protected String findProcessId(int iMaxWaitInSeconds) throws IOException;

    /**
     * getConfirmedProcessId
     * Fetches the PID of this process and confirms it with a second lookup.
     * If the first two values disagree, a third lookup decides; if no two
     * values agree, an empty PID is returned.
     * Note the delay factor can make this call quite expensive
     */
    protected String getConfirmedProcessId(int intitialRetryCount) throws IOException
    {
        String sProcessID = "";

        sProcessID = findProcessId(intitialRetryCount);



        // Short pause so the confirming lookup is not taken back to back with the first; an
        // interrupt only cuts the pause short.
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        // Confirming lookups always use 10, not the caller's count.
        String sConfirmPID1 = findProcessId(10);

        if(!sProcessID.equals(sConfirmPID1)) {
            postLog("PID confirmation failed: First Value: " + sProcessID + " Confirmation Value: " + sConfirmPID1 + ". Getting third value.", 1);

            // Fetch a third PID and see if we have consensus.
            try { Thread.sleep(100); } catch (InterruptedException e) {}
            String sConfirmPID2 = findProcessId(10);

            postLog("PID Triple Check: First Value: " + sProcessID + " Confirmation Value: " + sConfirmPID1 + " Third Value: " + sConfirmPID2, 1);

            // If the third value lines up with any of the previous 2 values, run with it.
            if(sConfirmPID2.equals(sProcessID))
            {
                // Continue with the first PID returned.  Log just for the record
                postLog("PID Triple Check: Using First Value: " + sProcessID, 1);
            } else if(sConfirmPID2.equals(sConfirmPID1)) {
                // Use the confirmation PID if it matches the third.
                sProcessID = sConfirmPID1;
                postLog("PID Triple Check: Using Confirmation Value: " + sConfirmPID1, 1);
            } else {
                // No values match up!  Treat the PID as not found.
                sProcessID = "";
                postLog("PID Triple Check: No consensus. Treating as PID not found.", 1);
            }
        }

        return sProcessID;
    }


    abstract public ArrayList execCommand(String command) throws DBCProcessException;

    abstract public void endProcess();

    protected void recordTimeStamp()
    {
        lLastRequestTimeStamp = new Date().getTime();
    }

    public long getLastExecutedTime()
    {
        return lLastRequestTimeStamp;
    }

    public long getCreatedTime() { return lCreateTimeStamp; }

    public boolean isOlderThan(long lAge)
    {
        long now = new Date().getTime();
        // Age counts from creation, not last use; lAge is in milliseconds and equal age is not
        // "older".
        return (now - lCreateTimeStamp) > lAge;
    }

    public boolean isRunning()
    {
        return isRunning(true);
    }

    public boolean isRunning(boolean logResults)
    {
        boolean running = false;
        try {
            // With no Process attached, running stays false.
            if(procDBC != null) {
                procDBC.exitValue();
            }
        } catch(IllegalThreadStateException e) {
            // exitValue() throws while the process has not yet terminated
            running = true;
        }

        if (logResults)  {
            postLog("isRunning() is returning " + running);
        }
        return running;
    }

    protected void postLog(String strMessage)
    {
        postLog(strMessage, 0);
    }

    protected void postLog(String strMessage, int logLevel)
    {
        // Every message gets the class prefix; the single-argument form logs at level 0.
        SystemLog.getInstance().postMessage(LOG_PREFIX + " [" + strMessage + "]", logLevel);
    }

    public String getSystemName() {
        return strSystemName;
    }

    /**
     * Signal a fatal error that requires immediate termination of LiveConnect
     * @param errorMessage The error message to log and report
     */
    protected void signalFatalError(String errorMessage) {
        String fullMessage = LOG_PREFIX + " Fatal Error: " + errorMessage;
        postLog("Signaling fatal error to LiveConnect: " + errorMessage, 0);
        LiveConnect.signalErrorExit(fullMessage);
    }

    /**
     * Signal a fatal error that requires immediate termination of LiveConnect
     * This is a convenience method that uses a default error message
     */
    protected void signalFatalError() {
        signalFatalError("Unrecoverable error in DBC process");
    }

}
